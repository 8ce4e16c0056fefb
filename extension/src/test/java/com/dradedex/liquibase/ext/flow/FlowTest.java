package com.dradedex.liquibase.ext.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.command.FlowCommandStep;
import com.dradedex.liquibase.ext.command.FlowValidateCommandStep;
import com.dradedex.liquibase.ext.flow.condition.Condition;
import com.dradedex.liquibase.ext.flow.condition.FlowFileUtil;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.logging.structured.mdc.customobjects.FlowFileRoot;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.Scope;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.CommandValidationException;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcKey;
import liquibase.logging.mdc.MdcManager;
import liquibase.logging.mdc.MdcManagerFactory;
import liquibase.logging.mdc.MdcObject;
import liquibase.ui.ConsoleUIService;
import org.junit.jupiter.api.Test;

/**
 * Flow commands, run right behind their licence check (AbstractFlowCommand.validate): the test calls run().
 */
class FlowTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @Test
    void flowCommandsAreRefusedByTheirLicenceCheckFromCli() {
        Cli validate = Cli.run(List.of(), "flow", "validate", "--flow-file=flow/run.flowfile.yaml");
        assertEquals(1, validate.exitCode, validate.output);
    }

    @Test
    void validateAcceptsGoodFileAndListsErrorsOfBadAndMissingFiles() throws Exception {
        CommandResultsBuilder good = run(new FlowValidateCommandStep(), "flow/run.flowfile.yaml", Map.of());
        assertEquals(Boolean.TRUE, good.getResult(FlowValidateCommandStep.VALIDATED_KEY));
        FlowFileLoad load = (FlowFileLoad) good.getResult(FlowValidateCommandStep.FLOW_FILE_LOAD_KEY);
        assertEquals(List.of("prepare", "deploy"), List.copyOf(load.flowFile.getStages().keySet()));
        assertTrue(load.includes.get("VARS").exists());
        assertEquals("people", load.flowFile.getAllVariables().get("VARS.SUFFIX"));

        String bad = assertThrows(CommandValidationException.class,
                () -> run(new FlowValidateCommandStep(), "flow/bad.flowfile.yaml", Map.of())).getMessage();
        assertTrue(bad.contains("Invalid command in stage: broken: 'liquibase' updatez: "
                + "liquibase.exception.CommandExecutionException: Unknown command 'updatez'"), bad);
        assertTrue(bad.contains("Unknown argument 'no-such-arg' for command 'update'"), bad);
        assertTrue(bad.contains("Invalid integer for 'exitCode': abc"), bad);

        String missing = assertThrows(CommandValidationException.class,
                () -> run(new FlowValidateCommandStep(), "flow/missing.yaml", Map.of())).getMessage();
        assertEquals("Error opening file 'flow/missing.yaml': flow/missing.yaml does not exist.", missing);
    }

    @Test
    void flowRunsStagesUntilExitThenEndStageAndRecordsFlowFileRoot() throws Exception {
        List<String> pg = Cli.db("PG");
        Cli.run(pg, "drop-all");
        Map<String, Object> connection = new HashMap<>();
        connection.put("liquibase.command.url", Cli.env("TEST_PG_URL"));
        connection.put("liquibase.command.username", Cli.env("TEST_PG_USER"));
        connection.put("liquibase.command.password", Cli.env("TEST_PG_PASSWORD"));
        RecordingMdcManager mdc = new RecordingMdcManager();
        MdcManagerFactory mdcFactory = Scope.getCurrentScope().getSingleton(MdcManagerFactory.class);
        mdcFactory.register(mdc);
        CommandFailedException exit;
        try {
            exit = assertThrows(CommandFailedException.class,
                    () -> run(new FlowCommandStep(), "flow/run.flowfile.yaml", connection));
        } finally {
            mdcFactory.unregister(mdc);
        }
        String out = output.toString(StandardCharsets.UTF_8);
        System.out.print(out);
        assertEquals(3, exit.getExitCode(), out);
        assertTrue(out.contains("preparing flow_people for tester"), out);
        assertTrue(out.contains("stopping before prod"), out);
        assertFalse(out.contains("never here"), out);
        assertTrue(out.contains("flow/changelog.xml"), out);
        Cli select = Cli.run(pg, "execute-sql", "--sql=SELECT count(*) FROM flow_people");
        assertEquals(0, select.exitCode, select.output);

        FlowFileRoot root = (FlowFileRoot) mdc.values.get(MdcKey.FLOW_FILE_ROOT);
        assertEquals(List.of("prepare", "deploy", "endStage"), root.getStages().getStage().values().stream()
                .map(stage -> stage.getName()).toList());
        assertEquals("shell", root.getStages().getStage().get("1").getActions().get("1").getType());
        assertEquals(1, root.getIncludedFiles().getFileCount());
        assertEquals("flow_${VARS.SUFFIX}", root.getGlobalVariables().get("TABLE"));
    }

    @Test
    void flowVariablesAreChangelogPropertiesInsideAFlow() throws Exception {
        FlowChangeLogPropertyContributor contributor = new FlowChangeLogPropertyContributor();
        assertFalse(contributor.isActive());
        Scope.child(FlowValidateCommandStep.FLOW_FILE_INHERITED_VARIABLES, Map.of("TABLE", "flow_people"), () -> {
            assertTrue(contributor.isActive());
            assertEquals("flow_people", contributor.getValue("TABLE"));
        });
    }

    @Test
    void conditionHasStringReadsAnAbsolutePathThatExistsSays() throws Exception {
        Path file = Files.createTempFile("flow-condition", ".txt");
        Files.writeString(file, "marker");
        assertTrue(FlowFileUtil.hasString("marker", file.toAbsolutePath().toString(), true));
        Files.delete(file);
    }

    @Test
    void conditionPrefixesEachUtilityCallOnceAndComparesByItsText() {
        assertTrue(Condition.fromString("isEmpty('') && !isEmpty('x') && 'x'.equals('x')", Map.of()).evaluate());
        assertNotEquals(Condition.fromString("1 == 1", Map.of()), Condition.fromString("2 == 2", Map.of()));
        assertEquals(Condition.fromString("1 == 1", Map.of()), Condition.fromString("1 == 1", Map.of()));
    }

    private CommandResultsBuilder run(liquibase.command.CommandStep step, String flowFile, Map<String, Object> scope) throws Exception {
        CommandScope commandScope = new CommandScope(step.defineCommandNames()[0])
                .addArgumentValue(FlowValidateCommandStep.FLOW_FILE_KEY, flowFile);
        Constructor<CommandResultsBuilder> constructor =
                CommandResultsBuilder.class.getDeclaredConstructor(CommandScope.class, OutputStream.class);
        constructor.setAccessible(true);
        CommandResultsBuilder results = constructor.newInstance(commandScope, output);
        ConsoleUIService ui = new ConsoleUIService();
        ui.setOutputStream(new PrintStream(output, true, StandardCharsets.UTF_8));
        Map<String, Object> values = new HashMap<>(scope);
        values.put(Scope.Attr.ui.name(), ui);
        Scope.child(values, () -> step.run(results));
        return results;
    }

    /** Test code: keeps every value put into the log context (also after its scope ends), in place of the host's no-op manager. */
    static class RecordingMdcManager implements MdcManager {
        final Map<String, Object> values = new HashMap<>();

        private MdcObject record(String key, Object value) {
            values.put(key, value);
            return new MdcObject(key, value);
        }

        public MdcObject put(String key, String value) { return record(key, value); }
        public MdcObject put(String key, String value, boolean removeWhenScopeExits) { return record(key, value); }
        public MdcObject put(String key, Map<String, Object> values) { return record(key, values); }
        public MdcObject put(String key, Map<String, Object> values, boolean removeWhenScopeExits) { return record(key, values); }
        public MdcObject put(String key, List<? extends CustomMdcObject> values) { return record(key, values); }
        public MdcObject put(String key, CustomMdcObject customMdcObject) { return record(key, customMdcObject); }
        public MdcObject put(String key, CustomMdcObject customMdcObject, boolean removeWhenScopeExits) { return record(key, customMdcObject); }
        public void remove(String key) { }
        public void clear() { values.clear(); }
        public int getPriority() { return PRIORITY_SPECIALIZED; }
        public Map<String, Object> getAll() { return values; }
    }
}
