package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.flow.condition.Condition;
import com.dradedex.liquibase.ext.flow.condition.ExceptionThrowingCondition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a single action within a flow file stage.
 * <p>
 * An action corresponds to either a Liquibase command (for example, {@code update}, {@code diff}),
 * or a control operation such as {@code exit}. Actions may include user metadata,
 * conditional expressions, and error-handling behavior.
 * </p>
 *
 * <h3>Key Responsibilities</h3>
 * <ul>
 *   <li>Building concrete {@link Action} instances from flow file definitions.</li>
 *   <li>Validating the action configuration.</li>
 *   <li>Executing the underlying command or control operation.</li>
 * </ul>
 *
 * <h3>Implementation Notes</h3>
 * <ul>
 *   <li>Concrete subclasses must implement {@link #fromAction(Map, Map)} to build
 *       instances from YAML maps.</li>
 *   <li>Concrete subclasses must also implement {@link #execute(CommandResultsBuilder)}
 *       to perform the action's work.</li>
 * </ul>
 */
public abstract class Action {

    private Condition condition;

	/** YAML property key for conditional execution. */
	public static final String CONDITION_KEY = "if";

	public static final String EXIT_CODE = "exitCode";
	
	public static final String EXIT_MESSAGE = "exitMessage";
	
	public static final String CONTINUTE_ON_ERROR = "continueOnError";

	/** User-defined metadata associated with this action. */
	private final Map<String, Object> userMetadata = new HashMap<>();

	/** Whether execution should continue if this action fails. */
	@Getter
	@Setter
	private Boolean continueOnError = Boolean.FALSE;

	Action() {
        this.condition = new ExceptionThrowingCondition();
    }
	
	/**
	 * Returns the Liquibase command or control verb represented by this action.
	 *
	 * @return command name (for example, {@code "update"} or {@code "exit"})
	 */
	public abstract String getCommand();

	/**
	 * Returns user-defined metadata declared on the action.
	 *
	 * @return immutable metadata map
	 */
	public Map<String, Object> getUserMetadata() {
		return Collections.unmodifiableMap(userMetadata);
	}
	
	/**
	 * Adds or updates a metadata entry for this action.
	 *
	 * @param key   metadata key
	 * @param value metadata value
	 */
	public void addUserMetadata(String key, Object value) {
		this.userMetadata.put(key, value);
	}
	
	/**
	 * Returns the category of action (for example, {@code "control"}).
	 *
	 * @return type string
	 */
	public abstract String getType();

	/**
	 * Creates an {@link Action} instance from a YAML representation.
	 *
	 * @param action               action definition as provided in the flow file
	 * @param flowFileVariables    variables available from the flow file at the point of evaluation
	 * @return a concrete {@link Action} subclass initialized from the YAML definition
	 */
	public abstract Action fromAction(Map<String, Object> action, Map<String, Object> flowFileVariables);

	/**
	 * Validates the action configuration.
	 *
	 * @param fileName name of the flow file being validated
	 * @throws CommandExecutionException if the action is misconfigured
	 */
	public abstract void validate(String fileName) throws CommandExecutionException;
	
	/**
	 * Adds user metadata entries from a map to this action.
	 *
	 * @param flowFileUserMetadata metadata map
	 * @param action               target action
	 */
	protected void addUserMetadata(Map<String, Object> flowFileUserMetadata, Action action) {
		if (flowFileUserMetadata != null) {
			flowFileUserMetadata.forEach(action::addUserMetadata);
		}
	}
	
	/**
	 * Executes the action.
	 *
	 * @param resultsBuilder collector for results and metadata
	 * @throws CommandExecutionException if execution fails
	 */
	public abstract void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException;


	/**
	 * Returns the compiled if-condition associated with this action.
	 *
	 * @return condition object, or {@code null} if the definition had no condition
	 */
    public final Condition getCondition() {
        return condition;
    }

    /**
	 * Parses and sets the if-condition from the YAML definition.
	 *
	 * @param action            action definition
	 * @param flowFileVariables available variables for expansion
	 */
	public final void setCondition(Map<String, Object> action, Map<String, Object> flowFileVariables) {
		Object ifCondition;
		if ((ifCondition = action.get(CONDITION_KEY)) != null) {
			this.condition = Condition.fromString(String.valueOf(ifCondition), flowFileVariables);
		} else {
			this.condition = null;
		}
	}
	
	/**
	 * Combines user metadata from the flow file, the containing stage, and this action.
	 * <p>
	 * Precedence order: action metadata &gt; stage metadata &gt; flow file metadata.
	 * </p>
	 *
	 * @param flowFileUserMetadata metadata defined at flow file level
	 * @param stageUserMetadata    metadata defined at stage level
	 * @return merged metadata map
	 */
	public Map<String, Object> getCombinedUserMetadata(Map<String, Object> flowFileUserMetadata, Map<String, Object> stageUserMetadata) {
		Map<String, Object> combinedMetadata = new HashMap<>();
		if (flowFileUserMetadata != null) {
			combinedMetadata.putAll(flowFileUserMetadata);
		}
		if (stageUserMetadata != null) {
			combinedMetadata.putAll(stageUserMetadata);
		}
		combinedMetadata.putAll(userMetadata);
		return combinedMetadata;
	}


}
