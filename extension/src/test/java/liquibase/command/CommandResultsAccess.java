package liquibase.command;

import java.io.ByteArrayOutputStream;

/**
 * Test code only: the results builder that the host hands a step, for tests that call a step's run() right
 * behind its licence check.
 */
public final class CommandResultsAccess {

    private CommandResultsAccess() {
    }

    public static CommandResultsBuilder resultsFor(CommandScope scope) {
        return new CommandResultsBuilder(scope, new ByteArrayOutputStream());
    }
}
