/*
 * Configures a SnakeYAML parser that binds flow YAML directly onto FlowFileDTO, with stricter and
 * extended mapping rules.
 */
package com.dradedex.liquibase.ext.flow.file;

import liquibase.util.SnakeYamlUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.representer.Representer;

class FlowFileYaml extends Yaml {


    public FlowFileYaml() {
        super(new Constructor(FlowFileDTO.class, new LoaderOptions()),
            new Representer(new DumperOptions()), new DumperOptions(), new LoaderOptions());

            // Raises the input limit to Integer.MAX_VALUE code points so large flow files load,
            // and rejects duplicate keys instead of letting the last one win.
            SnakeYamlUtil.setCodePointLimitSafely(loadingConfig, Integer.MAX_VALUE);
            this.constructor.setAllowDuplicateKeys(false);

            //Allow "if" as the YAML key for the stage "condition" property
            TypeDescription stageDescription = new TypeDescription(StageDTO.class);
            stageDescription.substituteProperty("if", String.class, "getCondition", "setCondition");
            constructor.addTypeDescription(stageDescription);


            // YAML keys are bound to fields directly, not through getters and setters.
            setBeanAccess(BeanAccess.FIELD);

    }

    /**
     * Decides whether a YAML key with no matching property is ignored or raises an error during
     * loading.
     */
    public void setSkipMissingProperties(boolean skipMissingProperties) {
        representer.getPropertyUtils().setSkipMissingProperties(skipMissingProperties);
    }
}
