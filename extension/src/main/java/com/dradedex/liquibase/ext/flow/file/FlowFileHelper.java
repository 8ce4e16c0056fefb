/*
 * Turns flow YAML into FlowFile objects and writes bundled default flow files to disk. The
 * path-based load reads the text and parses it with one shared FlowFileYaml instance into a
 * FlowFileDTO. It then builds the FlowFile in this order: globals, included-file variables, user
 * metadata, the stages in file order, and the end stage, each expanded against the variables
 * merged so far. Include aliases are resolved to resources a second time for the returned
 * FlowFileLoad. Actions are looked up by type in a map built once, from the service locator, when
 * the class initializes.
 */
package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.exception.ProStrictFileNotFound;
import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.condition.Condition;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.CollectionUtil;
import liquibase.util.StreamUtil;
import liquibase.util.StringUtil;

import org.yaml.snakeyaml.Yaml;

public class FlowFileHelper {

    private FlowFileHelper() {
    }

    /**
     * Every load call shares this instance, so the skip-missing-properties flag set by the latest
     * call stays in force until the next call changes it.
     */
    private static final FlowFileYaml flowFileYaml = new FlowFileYaml();


    /**
     * Absolute paths are resolved through the PathHandlerFactory and relative ones through
     * ResourceUtil. A missing absolute file yields a null stream and so a FileNotFoundException.
     * Any non-IO failure, such as empty contents, is wrapped in an IOException, and the finally
     * block closes the stream whenever one was opened.
     */
    public static FlowFileLoad load(String yamlFilePath, boolean skipMissingProperties,
        Map<String, Object> inheritedVariables) throws IOException {


        try {
            FlowFileLoad loadDTO = new FlowFileLoad();
            PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);


            InputStream inputStream = null;

            if (ResourceUtil.isAbsolute(yamlFilePath)) {
                loadDTO.resource = pathHandlerFactory.getResource(yamlFilePath);
                inputStream = loadDTO.resource.exists() ? loadDTO.resource.openInputStream() : null;
            } else {
                loadDTO.resource = ResourceUtil.getResource(yamlFilePath);
                inputStream = ResourceUtil.getResourceInputStream(loadDTO.resource);

            }

            try {
                if (inputStream == null) {
                    throw new FileNotFoundException(yamlFilePath + " does not exist.");
                }

                flowFileYaml.setSkipMissingProperties(skipMissingProperties);
                String contents;
                // The whole stream is read once, and empty text is rejected before any parsing
                // happens.
                if (StringUtil.isEmpty( contents = StreamUtil.readStreamAsString(inputStream) )) {
                    throw new CommandExecutionException(String.format("Flow file %s contents are empty", yamlFilePath));
                }

                FlowFileDTO dto = getFlowFileDTO(contents);
                loadDTO.flowFile = load(dto, inheritedVariables);
                loadDTO.flowFile.setDto(dto);
                // This must run after the FlowFile exists, because include paths are expanded
                // against its merged variables.
                addIncludeFiles(loadDTO, dto, loadDTO.flowFile);
                loadDTO.globalVariables = dto.getGlobalVariables();
               return loadDTO;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static FlowFileDTO getFlowFileDTO(String contents) {
        return flowFileYaml.load(contents);
    }

    /**
     * Records one Resource per include alias in loadDTO.includes, which is created lazily and
     * stays null when nothing is added. A missing file fails here only when the PRO_STRICT setting
     * is TRUE; otherwise the not-found resource is recorded as it is.
     */
    private static void addIncludeFiles(FlowFileLoad loadDTO, FlowFileDTO dto, FlowFile flowFile)
        throws IOException {
        if  (dto.getInclude() == null) {
            return;
        }

        LinkedHashMap<String, String> expandedIncludeFileNames;
        if ( (expandedIncludeFileNames = expandIncludeFileNames(dto, flowFile)) == null) {
            return;
        }

        for (Map.Entry<String, String> include : dto.getInclude().entrySet()) {
            String alias = include.getKey();
            String filePath;
            Resource resource;
            // The lookup uses the path after variable expansion, not the raw path from the YAML.
            if ( (resource = ResourceUtil.getResource(filePath = expandedIncludeFileNames.get(include.getKey()
                ))) instanceof ResourceAccessor.NotFoundResource
                && Boolean.TRUE.equals(ExtendedLiquibaseCommandLineConfiguration.PRO_STRICT.getCurrentValue())) {
                throw new ProStrictFileNotFound(filePath);
            }

            if (loadDTO.includes == null) {
                loadDTO.includes = new LinkedHashMap<>();
            }

            loadDTO.includes.put(alias, resource);
        }

    }

    /**
     * Applies the same absolute/relative split as load, but only returns the Resource, without
     * checking that it exists or opening it.
     */
    public static Resource determineResource(String s) throws IOException {
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);

        Resource resource;

        if (ResourceUtil.isAbsolute(s)) {
           resource =  pathHandlerFactory.getResource(s);
        } else {
            resource = ResourceUtil.getResource(s);
        }

        return resource;
    }

    /**
     * Always resolves through ResourceUtil, with no absolute-path branch, and rethrows an
     * IOException unchecked.
     */
    public static boolean exists(String yamlFilePath) {
        try {
            return ResourceUtil.getResource(yamlFilePath).exists();
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e.getMessage(), e);
        }
    }

    /**
     * Order matters here. Globals are set before include paths are expanded, and included
     * variables are set before user metadata and stages, so each step sees the variables from the
     * steps before it.
     */
    public static FlowFile load(FlowFileDTO dto, Map<String, Object> inheritedVariables) {
        FlowFile flowFile = new FlowFile(inheritedVariables);

        // The DTO globals are copied into a new map, so adding or removing entries in the
        // FlowFile's map does not change the DTO's map.
        LinkedHashMap<String, Object> globals = new LinkedHashMap<>();
        if (dto.getGlobalVariables() != null) {
            globals.putAll(dto.getGlobalVariables());
        }
        flowFile.setGlobalVariables(globals);

        LinkedHashMap<String, String> expandedFileNamesMap = expandIncludeFileNames(dto, flowFile);
        
        // A DTO with no include section gives null here, which getAllVariables skips.
        flowFile.setIncludedVariables(getIncludedVariables(expandedFileNamesMap));
        if (dto.getUserMetadata() != null) {
        	FlowVariableExpander.expandVariables(dto.getUserMetadata(), flowFile.getAllVariables())
        		.forEach(flowFile::addUserMetadata);
        }
        if (dto.getStages() != null ) {
            for (Map.Entry<String, StageDTO> stageDTOEntry : dto.getStages().entrySet()) {
                // Each stage gets its own fresh variable map, so one stage's variables are not
                // visible to later stages.
                processStage(stageDTOEntry, flowFile);
            }
        }

        // The end stage sees only file-level variables, because no stage variables are merged for
        // it.
        flowFile.setEndStage(processStage(dto.getEndStage(), flowFile.getAllVariables()));

        return flowFile;
    }

    /**
     * Returns null when there is no include section; otherwise each path is expanded against the
     * merged variables. The cast holds because convertMap builds a LinkedHashMap.
     */
    private static LinkedHashMap<String, String> expandIncludeFileNames(FlowFileDTO dto, FlowFile flowFile) {
        if (dto.getInclude() == null) {
            return null;
        }
        return (LinkedHashMap<String, String>) convertMap(FlowVariableExpander.expandVariables(
            new LinkedHashMap<>(dto.getInclude()), flowFile.getAllVariables()));
    }

    /**
     * Keeps only entries whose value is a String, in their original key order, so any include
     * whose expanded value is not a String is dropped.
     */
    private static Map<String, String> convertMap(Map<String, Object> objectMap) {
        Map<String, String> newMap = new LinkedHashMap<>();
        for (Map.Entry<String, Object> o : objectMap.entrySet()) {
            if (o.getValue() instanceof String) {
                newMap.put(o.getKey(), (String)o.getValue());
            }
        }
        return newMap;
    }

    /**
     * Reads each include file as a YAML map and prefixes its keys with the alias, so alias db with
     * key url becomes db.url. This uses a plain Yaml parser, not FlowFileYaml.
     */
    private static LinkedHashMap<String, Object> getIncludedVariables(LinkedHashMap<String, String> includes) {
        if (includes == null) {
            return null;
        }
        LinkedHashMap<String, Object> includedVariables = new LinkedHashMap<>();
        Yaml yaml = new Yaml();

        for (Map.Entry<String, String> include: includes.entrySet()) {
            try {
                String alias = include.getKey();
                String filePath;
                if (! exists(filePath = include.getValue())) {
                    throw new FileNotFoundException( "Included file not found " + filePath);
                }

                String contents;
                try (InputStream includeStream = ResourceUtil.getResource(filePath).openInputStream()) {
                    contents = StreamUtil.readStreamAsString(includeStream);
                }
                if (StringUtil.isEmpty(contents)) {
                    throw new CommandExecutionException("Included file " + filePath + " is empty");
                }

                for (Map.Entry<String, Object> includedVariable : ((Map<String, Object>)yaml.load(contents)).entrySet()) {
                    Object value = includedVariable.getValue();
                    String key = includedVariable.getKey();
                    includedVariables.put(alias + "." + key, value);
                }

            } catch (Exception e) {
                // A failing include is reported to the UI and logged, then skipped. The remaining
                // includes are still read, and the method does not throw.
                final String errorMessage = String.format("Error during setup: %s", e.getMessage());
                Scope.getCurrentScope().getUI().sendMessage(errorMessage);
                Scope.getCurrentScope().getLog(FlowFileHelper.class)
                    .severe(errorMessage, e);
            }
        }

        return includedVariables;
    }

    public static String createDefaultFlowFile(String defaultFlowFile) throws IOException {
        return createDefaultFlowFile(defaultFlowFile, defaultFlowFile);
    }

    /**
     * Copies a flow file bundled on the classpath under liquibase/flow/ to the destination and
     * returns the destination name. An existing destination is never overwritten, and that check
     * happens before the source is opened.
     */
    public static String createDefaultFlowFile(String flowFileName, String destinationFilename) throws IOException {
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        if (pathHandlerFactory.getResource(destinationFilename).exists()) {
            throw new IOException("The specified file " + destinationFilename + " already exists.");
        }

        try (InputStream inputStream =
            FlowFileHelper.class.getClassLoader().getResourceAsStream("liquibase/flow/" + flowFileName)) {
            if (inputStream == null) {
                throw new FileNotFoundException(
                    "Flow file " + flowFileName + " provided by Liquibase cannot be located.");
            }

            String flowFileAsString = StreamUtil.readStreamAsString(inputStream);
            try (OutputStream outputStream = pathHandlerFactory.createResource(destinationFilename)) {
                // The text is written as bytes in the platform default charset.
                outputStream.write(flowFileAsString.getBytes());
            }
        }
        return destinationFilename;
    }

    /**
     * Like createDefaultFlowFile, but writes the bundled file under its own name into a
     * destination folder. The existing-file check comes after the target is resolved.
     */
    public static String createDefaultFlowFileAtPath(String flowFileName,
                                                     String destinationFilePath) throws IOException {
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);

        try (InputStream inputStream =
                     FlowFileHelper.class.getClassLoader().getResourceAsStream("liquibase/flow/" + flowFileName)) {
            if (inputStream == null) {
                throw new FileNotFoundException("Flow file " + flowFileName + " provided by Liquibase cannot be located.");
            }

            String flowFileAsString = StreamUtil.readStreamAsString(inputStream);
            Resource folder;
            Resource file;
            // When no folder resource is returned, the target is looked up by the joined path
            // string; otherwise the file name is resolved against the folder.
            if ((folder = pathHandlerFactory.getResource(destinationFilePath)) == null) {
                file = pathHandlerFactory.getResource(generateFullPath(flowFileName, destinationFilePath));
            } else {
                file = folder.resolve(flowFileName);
            }

            if (file.exists()) {
                throw new IOException("The specified file " + file.getPath() + " already exists.");
            }


            try (OutputStream outputStream = file.openOutputStream(new OpenOptions())) {
                outputStream.write(flowFileAsString.getBytes());
            }
            // The returned value is the joined path string in both branches, not the path of the
            // resolved resource.
            return generateFullPath(flowFileName, destinationFilePath);
        }
    }

    /**
     * Joins the two parts with a single slash: "flows/" and "flows" with "a.yaml" both give
     * "flows/a.yaml".
     */
    private static String generateFullPath(String defaultFlowFileName,
                                           String destinationFilePath) {
        if (destinationFilePath.endsWith("/")) {
            return destinationFilePath + defaultFlowFileName;
        }
        return destinationFilePath + "/" + defaultFlowFileName;
    }

    /**
     * Builds a Stage from its DTO, using the given variables for action generation, for
     * global-argument and metadata expansion, and for condition parsing. A null DTO gives a null
     * stage, and a missing action list is treated as empty.
     */
    private static Stage processStage(StageDTO stageDTO, LinkedHashMap<String, Object> variables) {

        if (stageDTO == null) {
            return null;
        }

        Stage newStage = new Stage();

        for (Map<String, Object> action : CollectionUtil.createIfNull(stageDTO.getActions())) {
            newStage.getActions().add(generateAction(action, variables));
        }

        newStage.setGlobalArgs(FlowVariableExpander.expandVariables(stageDTO.getGlobalArgs(), variables));

        // The condition is parsed only when it is non-empty, so a stage without one keeps the
        // Stage default.
        if (StringUtil.isNotEmpty(stageDTO.getCondition())) {
            newStage.setCondition(Condition.fromString(stageDTO.getCondition(), variables));
        }
        
        if (stageDTO.getUserMetadata() != null) {
        	FlowVariableExpander.expandVariables(stageDTO.getUserMetadata(),variables)
        		.forEach(newStage::addUserMetadata);
        }

        // Stage variables are copied as the DTO gives them, without expansion.
        newStage.getVariables().putAll(stageDTO.getStageVariables());

        return newStage;
    }

    /**
     * Adds one named stage to the FlowFile. Its stage variables are merged over the file-level
     * ones first, so the stage's conditions and arguments can reference them and override file
     * variables with the same name. A null DTO is stored as a null stage under its name.
     */
    private static void processStage(Map.Entry<String, StageDTO> stageDTOEntry, FlowFile flowFile) {
        LinkedHashMap<String, Object> variables = flowFile.getAllVariables();

        StageDTO stageDTO;
        // need to pick up stage level vars so that conditions can reference them.
        if ((stageDTO=stageDTOEntry.getValue()) != null) {
            Map<String, Object> stageVariables;
            if (variables != null && (stageVariables = stageDTO.getStageVariables()) != null ) {
                variables.putAll(stageVariables);
            }
        }

        Stage newStage = processStage(stageDTO, variables);

        String stageName = stageDTOEntry.getKey();
        flowFile.getStages().put(stageName, newStage);


    }

    private static Action generateAction(Map<String, Object> actionMap, Map<String, Object> variables) {
        String type;
        // A missing or empty type falls back to "liquibase".
        if (StringUtil.isEmpty(type = actionMap.containsKey("type") ? (String) actionMap.get("type") : "liquibase")) {
            type = "liquibase";
        }
        
        Action action;
        if ( (action = findAction(type)) == null) {
            throw new UnexpectedLiquibaseException("Unable to locate action '"+type+"'");
        }

        // Shell-command expansion applies only to the variables passed to fromAction; setCondition
        // gets the variables without it.
        Map<String, Object> expandedVariables = FlowVariableExpander.execShellCommandsToExpand(variables);
        
        Action generatedAction = action.fromAction(actionMap, expandedVariables);
        generatedAction.setCondition(actionMap, variables);
        // Only a Boolean TRUE enables continueOnError, so a string value such as "true" leaves it
        // false.
        generatedAction.setContinueOnError(Boolean.TRUE.equals(actionMap.get("continueOnError")));
        return generatedAction;
    }

    private static Action findAction(String type) {
        return findAllActions().get(type);
    }

    /**
     * Built once, when the class is initialized, from whatever scope is current at that moment.
     * Actions are keyed by getType, and two actions with the same type make Collectors.toMap
     * throw, which fails class initialization.
     */
    private static final Map<String, Action> cachedActions = Scope.getCurrentScope().getServiceLocator()
        .findInstances(Action.class).stream().collect(Collectors.toMap(Action::getType, action -> action));

    private static Map<String, Action> findAllActions() {
        return cachedActions;
    }
}
