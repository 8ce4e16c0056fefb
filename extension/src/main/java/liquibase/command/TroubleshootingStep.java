package liquibase.command;

/**
 * Marks a command step that collects troubleshooting data at the end of a command.
 */
public interface TroubleshootingStep {
}
