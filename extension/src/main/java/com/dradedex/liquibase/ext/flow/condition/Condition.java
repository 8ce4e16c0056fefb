package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.flow.condition.operator.ConditionOperator;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;

import lombok.Getter;

import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.SimpleValueResolver;
import org.mvel2.integration.impl.SimpleVariableResolverFactory;

/**
 * The Condition class represents a logical condition consisting of a left operand, an operator, and a right operand.
 * It provides methods for parsing conditions from strings, evaluating conditions, and other utility operations.
 */
@Getter
public class Condition {

    public static final String FLOW_STRING_UTIL = FlowStringUtil.class.getSimpleName();

    public static final String FLOW_FILE_UTIL = FlowFileUtil.class.getSimpleName();

    public static final String CONDITION_VARIABLES = "conditionVariables";

    private final String leftOperand;

    private final ConditionOperator operator;

    private final String rightOperand;

    private final String rawConditionText;

    private final String originalConditionText;

    private final String expandedConditionWithoutQuotes;

    private final Map<String, Object> variables = new LinkedHashMap<>();

    private final ParserContext parserContext;

    private static final List<Method> stringUtilMethods = new ArrayList<>();

    private static final List<Method> flowUtilMethods = new ArrayList<>();

    private static final OperatorFactory operatorFactory = Scope.getCurrentScope().getSingleton(OperatorFactory.class);

    static {
        stringUtilMethods.addAll(Arrays.asList(FlowStringUtil.class.getMethods()));
        flowUtilMethods.addAll(Arrays.asList(FlowFileUtil.class.getMethods()));
    }

    /**
     * Constructs a Condition instance from the provided parameters.
     *
     * @param leftOperand        The left operand of the condition.
     * @param operator           The operator used in the condition.
     * @param rightOperand       The right operand of the condition.
     * @param rawConditionText   The original text of the condition.
     */
    public Condition(String leftOperand, ConditionOperator operator, String rightOperand, String rawConditionText) {
        this.leftOperand = leftOperand;
        this.operator = operator;
        this.rightOperand = rightOperand;
        this.rawConditionText = rawConditionText;
        this.originalConditionText = rawConditionText;
        this.expandedConditionWithoutQuotes = null;
        this.parserContext = new ParserContext();
    }

    /**
     * Constructs a Condition instance by parsing the provided condition text.
     *
     * @param rawConditionText           The raw text of the condition.
     * @param originalConditionText      The original text of the condition.
     * @param variables                  The variables used in the condition.
     * @param expandedConditionWithoutQuotes   The expanded text of the condition without quotes.
     */
    public Condition(String rawConditionText, String originalConditionText, Map<String, Object> variables, String expandedConditionWithoutQuotes) {
        this.leftOperand = null;
        this.operator = null;
        this.rightOperand = null;
        this.rawConditionText = rawConditionText;
        this.originalConditionText = originalConditionText;
        this.expandedConditionWithoutQuotes = expandedConditionWithoutQuotes;
        this.variables.putAll(variables);
        this.parserContext = new ParserContext();
        parserContext.addImport(FlowStringUtil.class);
        parserContext.addImport(FlowFileUtil.class);
    }

    /**
     * Creates a Condition instance from the provided condition text with variable expansion.
     *
     * @param condition The text representation of the condition.
     * @param variables The variables used in the condition.
     * @return The Condition instance.
     */
    public static Condition fromString(String condition, Map<String, Object> variables) {
        if (FlowStringUtil.isEmpty(condition)) {
            return null;
        }
        if (variables == null) {
            variables = Collections.emptyMap();
        } else {
            variables = FlowVariableExpander.expandVariables(variables, variables);
        }

        // handle when a variable is set to "null"
        Map<String, Object> finalVariables = variables;
        variables.forEach((k, v) -> {
            if (v != null && v.equals("null")) {
                finalVariables.put(k, null);
            }
        });
        AtomicReference<String> editedCondition = new AtomicReference<>(condition);
        AtomicReference<String> reference = new AtomicReference<>();
        Map<String, Object> expandedConditionWithoutQuoteReplacement;
        handleMethodCalls(editedCondition);

        AtomicReference<Map<String, Object>> referenceMap = new AtomicReference<>(variables);
        try {
            Scope.child("QUOTE_REPLACEMENT", true, () -> {
                String string;
                if ((string = expandVariables(editedCondition, referenceMap).get("if").toString()) != null && string.contains("${") && string.contains("}") && !string.contains(".")) {
                    throw new RuntimeException("There are unresolved variables.");
                }
                reference.set(string);
            });
        } catch (Exception e) {
            String message = String.format("Unable to create condition for expression '%s': %s", condition, e.getMessage());
            Scope.getCurrentScope().getLog(Condition.class).warning(message);
            throw new RuntimeException(message, e);
        }
        expandedConditionWithoutQuoteReplacement = expandVariables(editedCondition, referenceMap);

        return new Condition(reference.get(), condition, referenceMap.get(), expandedConditionWithoutQuoteReplacement.get("if").toString());
    }

    /**
     * Processes a condition string containing method calls, specifically methods from {@link #stringUtilMethods} and {@link #flowUtilMethods}.
     *<br><br>
     * Calls to these methods that are not already prefixed with their class name get the
     * {@code 'FlowStringUtil.'} or {@code 'FlowFileUtil.'} prefix added.
     *
     * @param editedCondition The atomic reference to the condition string to be processed.
     */
    private static void handleMethodCalls(AtomicReference<String> editedCondition) {
        editMethodCalls(stringUtilMethods, editedCondition, FLOW_STRING_UTIL);
        editMethodCalls(flowUtilMethods, editedCondition, FLOW_FILE_UTIL);
    }

    /**
     * Edits method calls in the given {@code editedCondition} string to reference the expected {@code simpleClassName}.
     * <ul>
     *     <li>{@code 'method()'} not preceded by {@code 'simpleClassName.'} becomes {@code 'simpleClassName.method()'}, and</li>
     *     <li>method names after a {@code '.'} are matched case-insensitively and replaced with the method's declared name.</li>
     * </ul>
     * After calling this method, {@code editedCondition} will contain the updated condition string.
     *
     * @param methods         The list of {@link Method} instances to be considered.
     * @param editedCondition The {@link AtomicReference} holding the condition string to be edited.
     * @param simpleClassName The simple class name to be used for method references.
     */
    private static void editMethodCalls(List<Method> methods, AtomicReference<String> editedCondition, String simpleClassName) {

        methods.forEach(m -> {

            if (m.getDeclaringClass() == Object.class) {
                return;
            }
            String name = m.getName();

            String c = editedCondition.get();
            Pattern pattern = Pattern.compile("(?<!" + simpleClassName + "\\.)(" + name + "[ ]*\\()", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(c);
            c = matcher.replaceAll(Matcher.quoteReplacement(simpleClassName + "." + name + "("));
            editedCondition.set(c);

            c = editedCondition.get();
            Pattern qualifiedCallPattern = Pattern.compile(".*\\.(" + name + ")[ ]*\\(", Pattern.CASE_INSENSITIVE);
            Matcher qualifiedCallMatcher = qualifiedCallPattern.matcher(c);
            while (qualifiedCallMatcher.find()) {
                c = c.replace(qualifiedCallMatcher.group(1), name);
                editedCondition.set(c);
            }
        });
    }

    /**
     * Creates an instance of a ConfigurationValueObfuscator based on the provided name.
     *
     * @param name The name used to determine the type of ConfigurationValueObfuscator to create.
     * @return An instance of ConfigurationValueObfuscator or null if the name doesn't match known patterns.
     */
    private static ConfigurationValueObfuscator<?> createObfuscator(String name) {

        if (name != null && (name.equalsIgnoreCase("password") || name.toLowerCase().contains("licensekey"))) {
            return ConfigurationValueObfuscator.STANDARD;
        }
        return null;
    }

    /**
     * Expand variables in a condition represented as an atomic reference to a string.
     *
     * @param editedCondition   The atomic reference to the condition string.
     * @param referenceMap      The atomic reference to a map containing variables.
     * @return A map containing the expanded condition.
     */
    private static Map<String, Object> expandVariables(AtomicReference<String> editedCondition, AtomicReference<Map<String, Object>> referenceMap) {
        Map<String, Object> expandedCondition = FlowVariableExpander.expandVariables(Collections.singletonMap("if", editedCondition.get()), referenceMap.get());
        AtomicReference<Map<String, Object>> refExpandedCondition = new AtomicReference<>();
        refExpandedCondition.set(expandedCondition);
        try {
            Scope.child(CONDITION_VARIABLES, referenceMap.get(), () -> refExpandedCondition.set(FlowVariableExpander.execShellCommandsToExpand(expandedCondition)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return refExpandedCondition.get();
    }

    /**
     * Creates a Condition instance from the provided condition text and variables.
     *
     * @param condition          The text representation of the condition.
     * @param variables          The variables used in the condition.
     * @return The Condition instance.
     */
    public static Condition createCondition(String condition, Map<String, Object> variables) {
        List<ConditionOperator> operators;
        if ((operators = Scope.getCurrentScope().getServiceLocator().findInstances(ConditionOperator.class)).isEmpty()) {
            throw new RuntimeException("No condition operators found.");
        }

        if (variables == null) {
            variables = Collections.emptyMap();
        }

        condition = FlowVariableExpander.expandVariables(Collections.singletonMap("if", condition), variables).get("if").toString();

        // Separate the condition into its parts
        Pattern pattern = Pattern.compile(String.format("(?<leftOperand>.+)\\s*(?<operator>%s)\\s*(?<rightOperand>.+)", operators.stream().map(ConditionOperator::getTextualRepresentation).collect(Collectors.joining("|"))));
        Matcher matcher = pattern.matcher(condition.trim());

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Condition '" + condition + "' cannot be parsed.");
        }

        String operatorText = matcher.group("operator");
        ConditionOperator operator;
        if ((operator = operatorFactory.create(operatorText)) == null) {
            throw new IllegalArgumentException("Operator '" + operatorText + "' not recognized.");
        }

        return new Condition(matcher.group("leftOperand").trim(), operator, matcher.group("rightOperand").trim(), condition);

    }

    /**
     * Handles exceptions thrown during condition expression compilation.
     *
     * @param e The exception to handle.
     * @return A string message describing the issue.
     */
    public static String handleCompileException(CompileException e) {
        String message;
        if ((message = e.getMessage()) != null) {
            String[] parts = message.split(";");
            if (parts.length > 1) {
                message = parts[0].replace("[Error: could not access: ", "");
            }
        }
        message = String.format("%nUnable to resolve MVEL property '%s'.  Evaluating with Liquibase implementation", message);
        Scope.getCurrentScope().getLog(Condition.class).fine(message);
        return message;
    }

    /**
     * Evaluate the condition using variables in the {@link #variables} map.
     *
     * @return {@code true} if the condition evaluates to {@code true}, otherwise {@code false}.
     */
    public boolean evaluate() {
        final String conditionText = getConditionText();
        boolean b;
        Condition condition;
        try {
            VariableResolverFactory resolverFactory = new FlowVariableResolverFactory(variables);
            b = (boolean) MVEL.executeExpression(MVEL.compileExpression(conditionText, parserContext), variables, resolverFactory);
        } catch (CompileException e) {
            String message;
            message = handleCompileException(e);
            try {
                condition = Condition.createCondition(this.expandedConditionWithoutQuotes, variables);
            } catch (IllegalArgumentException iae) {
                throw new RuntimeException(message, iae);
            }
            b = condition.getOperator().evaluate(condition.getLeftOperand(), condition.getRightOperand());
        }
        return b;
    }

    /**
     * Retrieves and processes the condition text.
     *
     * @return The processed condition text.
     */
    private String getConditionText() {
        String conditionText;
        if ((conditionText = getRawConditionText()) == null) {
            throw new RuntimeException("No condition available to evaluate");
        }
        // Unwrap ${...} around expressions that contain a dot, such as FlowFileUtil.y() calls
        if (conditionText.contains(".")) {
            conditionText = conditionText.replaceAll("\\$\\{(.*?\\..*?)}", "$1");
        }
        // Do one final check for unresolved variables
        if(conditionText.contains("${") && conditionText.contains("}")) {
            throw new RuntimeException(String.format("%nUnable to evaluate condition '%s'.  There are unresolved variables.", conditionText));
        }
        return conditionText.replace("'[", "[").replace("]'", "]");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Condition condition = (Condition) o;
        if (leftOperand == null && rightOperand == null) {
            return condition.leftOperand == null && condition.rightOperand == null && Objects.equals(rawConditionText, condition.rawConditionText);
        }
        if (leftOperand == null || rightOperand == null) {
            return false;
        }
        return leftOperand.equals(condition.leftOperand) &&
                operator.getClass().equals(condition.operator.getClass()) &&
                rightOperand.equals(condition.rightOperand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftOperand, operator, rightOperand);
    }

    /**
     * Represents a MVEL variable resolver for Flow variables.
     * <p>
     * The {@code FlowVariableResolver} is a custom variable resolver
     * used to retrieve values for Flow variables.
     * </p>
     */
    private static class FlowVariableResolver extends SimpleValueResolver {

        private final String name;

        /**
         * Creates a new instance of {@code FlowVariableResolver}.
         *
         * @param name The name of the Flow variable.
         */
        public FlowVariableResolver(String name) {
            super(null);
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getValue() {
            return Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getCurrentConfiguredValue(null, Condition.createObfuscator(getName()), getName()).getValue();
        }
    }

    /**
     * Represents a MVEL variable resolver factory for Flow variables.
     * <p>
     * The {@code FlowVariableResolverFactory} is a custom factory
     * used to handle and resolve both predefined and dynamically
     * generated Flow variables.
     * </p>
     */
    private static class FlowVariableResolverFactory extends SimpleVariableResolverFactory {

        /**
         * Creates a new instance of {@code FlowVariableResolverFactory}.
         *
         * @param variables A map containing predefined variables.
         */
        public FlowVariableResolverFactory(Map<String, Object> variables) {
            super(variables);
        }

        @Override
        public boolean isResolveable(String name) {
            boolean b;
            if (name != null && name.contains("${") && name.contains("}")) {
                throw new RuntimeException(String.format("%nUnable to evaluate condition '%s'.  There are unresolved variables.", name));
            }
            if (!(b = super.isResolveable(name))) {
                LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
                ConfiguredValue<?> currentConfiguredValue = liquibaseConfiguration.getCurrentConfiguredValue(null, Condition.createObfuscator(name), name);
                b = currentConfiguredValue.getValue() != null;
            }
            return b;
        }

        @Override
        public VariableResolver getVariableResolver(String name) {
            VariableResolver resolver;
            if (!super.isResolveable(name)) {
                resolver = new FlowVariableResolver(name);
            } else {
                resolver = super.getVariableResolver(name);
            }
            return resolver;
        }
    }
}
