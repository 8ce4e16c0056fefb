/*
 * Builds a nested, map-based summary of a loaded flow file for Liquibase's custom MDC logging. The
 * summary holds the file's name, stripped resource path and user metadata, its numbered stages
 * with their actions and variables, an optional end stage, numbered include files, global
 * variables and nested flow files. The four-argument constructor does all the work in one pass: it
 * walks the loaded flow's stage map, then the includes, then the globals, then the nested files.
 * Each entry gets a one-based string key such as "1", "2", "3". The no-argument constructor and
 * the setters leave every field as the caller sets it, with nothing derived.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import com.dradedex.liquibase.ext.flow.file.FlowFileHelper;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.logging.mdc.CustomMdcObject;
import liquibase.resource.Resource;

public class FlowFileRoot implements CustomMdcObject {

    /**
     * Stage name given to the end stage, which is stored after all regular stages under the next
     * numeric key.
     */
    public static final String END_STAGE = "endStage";

    private Stages stages;

    private Includes includedFiles;

    private LinkedHashMap<String, Object> globalVariables;

    private FlowFilesNested flowFilesNested;

    private Map<String, Object> userMetadata;

    public FlowFileRoot() {
    }

    public FlowFileRoot(final String name, final FlowFileLoad flowFileLoad, final Map<String, Stage> flowFileStages,
        final Stage endStage) {
        this.setName(name);
        this.setPath(this.getResourcePath(flowFileLoad.resource));
        this.setUserMetadata(flowFileLoad.flowFile.getUserMetadata());
        this.stages = new Stages();
        // Shared counter for stage keys, passed on to addEndStage so the end stage takes the next
        // number; e.g. three stages get keys "1" to "3" and the end stage gets "4".
        final AtomicInteger stageCount = new AtomicInteger(1);
        flowFileStages.forEach((stageName, flowFileStage) -> {
            final FlowStage stage = this.createFlowStage(stageName, flowFileStage);
            this.stages.getStage().put(Integer.toString(stageCount.getAndIncrement()), stage);
        });
        this.addEndStage(endStage, stageCount);
        // When the load has no include map, includedFiles stays null, unlike flowFilesNested,
        // which is always created.
        if (flowFileLoad.includes != null) {
            this.includedFiles = new Includes();
            // The count is taken from the include map size, so it matches the number of entries
            // keyed from "1" upward below.
            this.includedFiles.setFileCount(flowFileLoad.includes.size());
            final AtomicInteger includeCount = new AtomicInteger(1);
            flowFileLoad.includes.forEach((includeName, resource) -> {
                final IncludeFile includeFile = new IncludeFile();
                includeFile.name = includeName;
                includeFile.path = this.getResourcePath(resource);
                this.includedFiles.getFile().put(Integer.toString(includeCount.getAndIncrement()), includeFile);
            });
        }
        if (flowFileLoad.globalVariables != null) {
            this.setGlobalVariables(flowFileLoad.globalVariables);
        }
        this.loadNestedFlowFiles(flowFileLoad);
    }

    private void loadNestedFlowFiles(final FlowFileLoad flowFileLoad) {
        // With no nested flow files the container is still created with a count of zero, so
        // getFlowFilesNested does not return null after this constructor.
        if (flowFileLoad.nestedFlowFiles == null) {
            this.flowFilesNested = new FlowFilesNested();
            this.flowFilesNested.setFileCount(0);
            return;
        }
        this.flowFilesNested = new FlowFilesNested();
        this.flowFilesNested.setFileCount(flowFileLoad.nestedFlowFiles.size());
        final AtomicInteger nestedCount = new AtomicInteger(1);
        flowFileLoad.nestedFlowFiles.forEach((nestedFileName, flowFileStages) -> {
            final NestedFile nestedFile = new NestedFile();
            nestedFile.name = nestedFileName;
            nestedFile.rootStage = flowFileStages;
            // A nested file whose resource can't be determined is still recorded, only with a null
            // path.
            try {
                nestedFile.path = this.getResourcePath(FlowFileHelper.determineResource(nestedFileName));
            } catch (final IOException e) {
                // do not add file path
            }
            this.flowFilesNested.getFile().put(Integer.toString(nestedCount.getAndIncrement()), nestedFile);
        });
    }

    /**
     * A null source stage yields a stage holding just the name, with null metadata and no actions.
     */
    private FlowStage createFlowStage(final String stageName, final Stage flowFileStage) {
        final FlowStage stage = new FlowStage();
        stage.setName(stageName);
        stage.setUserMetadata(flowFileStage != null ? flowFileStage.getUserMetadata() : null);
        if ((flowFileStage != null) && (flowFileStage.getActions() != null)) {
            this.createFlowAction(flowFileStage, stage);
        }
        return stage;
    }

    private void createFlowAction(final Stage flowFileStage, final FlowStage stage) {
        // Action keys restart at "1" for each stage; stage variables are set only when the stage
        // has actions, since this method runs only then.
        final AtomicInteger actionCount = new AtomicInteger(1);
        stage.setStageVars(flowFileStage.getVariables());
        flowFileStage.getActions().forEach(action -> {
            final FlowAction flowAction = new FlowAction();
            flowAction.setType(action.getType());
            flowAction.setCommand(action.getCommand());
            flowAction.setUserMetadata(action.getUserMetadata());
            stage.addAction(Integer.toString(actionCount.getAndIncrement()), flowAction);
        });
    }

    /**
     * Takes the shared stage counter so the end stage key follows the last regular stage; a null
     * end stage adds nothing and leaves the counter unchanged.
     */
    private void addEndStage(final Stage endStage, final AtomicInteger count) {
        if (endStage != null) {
            final FlowStage stage = this.createFlowStage(END_STAGE, endStage);
            this.stages.getStage().put(Integer.toString(count.getAndIncrement()), stage);
        }
    }

    /**
     * A null resource gives a null path; otherwise its URI is passed through
     * ProStringUtil.stripUriPrefix.
     */
    private String getResourcePath(final Resource resource) {
        if (resource != null) {
            return ProStringUtil.stripUriPrefix(resource.getUri());
        } else {
            return null;
        }
    }

    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    private String path;

    public String getPath() {
        return this.path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public Stages getStages() {
        return this.stages;
    }

    public void setStages(final Stages stages) {
        this.stages = stages;
    }

    public Includes getIncludedFiles() {
        return this.includedFiles;
    }

    public void setIncludedFiles(final Includes includedFiles) {
        this.includedFiles = includedFiles;
    }

    public Map<String, Object> getGlobalVariables() {
        return this.globalVariables;
    }

    public void setGlobalVariables(final LinkedHashMap<String, Object> globalVariables) {
        this.globalVariables = globalVariables;
    }

    public FlowFilesNested getFlowFilesNested() {
        return this.flowFilesNested;
    }

    public void setFlowFilesNested(final FlowFilesNested flowFilesNested) {
        this.flowFilesNested = flowFilesNested;
    }

    public Map<String, Object> getUserMetadata() {
        return this.userMetadata;
    }

    public void setUserMetadata(final Map<String, Object> userMetadata) {
        this.userMetadata = userMetadata;
    }
}
