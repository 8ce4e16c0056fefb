/*
 * Holds a parsed flow file. It keeps the stages in order, an optional end stage, user metadata,
 * and three layers of variables: those inherited from a caller, the global ones, and those from
 * included files. getAllVariables merges the layers into a new map on each call. A static helper
 * logs the whole object through a reflective multi-line toString.
 */
package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.Scope;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FlowFile {

  private Map<String, Object> inheritedVariables = new HashMap<>();
  @Getter
  @Setter
  private LinkedHashMap<String, Stage> stages = new LinkedHashMap<>();
  @Getter
  @Setter
  private Stage endStage;
  @Getter
  @Setter
  private LinkedHashMap<String, Object> globalVariables = new LinkedHashMap<>();
  /**
   * This field has no getter, so its values are read only through getAllVariables, where they win
   * over both other layers.
   */
  @Setter
  private LinkedHashMap<String, Object> includedVariables = new LinkedHashMap<>();
  private final Map<String, Object> userMetadata = new HashMap<>();
  
  @Getter
  @Setter
  private FlowFileDTO dto;
  
  public FlowFile() {
    
  }

  public FlowFile(Map<String, Object> inheritedVariables) {
    this.inheritedVariables = inheritedVariables;
  }
  
  public void addUserMetadata(String key, Object value) {
    userMetadata.put(key, value);
  }
  
  /**
   * Returns a read-only view, so all changes go through addUserMetadata, where a repeated key
   * replaces the earlier value.
   */
  public Map<String, Object> getUserMetadata() {
    return Collections.unmodifiableMap(userMetadata);
  }
  
  /**
   * Later layers overwrite earlier ones and a null layer is skipped. With inherited x=1 and global
   * x=2 the result holds x=2, and an included x would win over both.
   */
  public LinkedHashMap<String, Object> getAllVariables() {
    // create new copy of inherited variables so as not to modify the original
    LinkedHashMap<String, Object> variables = (this.inheritedVariables != null) 
        ? new LinkedHashMap<>(this.inheritedVariables)
        : new LinkedHashMap<>();
    if (this.globalVariables != null) {
      variables.putAll(this.globalVariables);
    }
    if (this.includedVariables != null) {
      variables.putAll(this.includedVariables);
    }
    return variables;
  }
  
  public static void dumpFlowFile(FlowFile flowFile) throws Exception {
      // The verbose-toString setting is switched on only inside this child scope, so it applies
      // just while the dump is logged.
      Scope.child(LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getKey(), Boolean.TRUE,
          () -> Scope.getCurrentScope().getLog(FlowFile.class).info(flowFile.toString()));
  }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
