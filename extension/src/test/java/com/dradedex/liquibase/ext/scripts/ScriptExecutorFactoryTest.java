package com.dradedex.liquibase.ext.scripts;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import liquibase.Scope;
import org.junit.jupiter.api.Test;

/**
 * The script executor factory picks, by script type or file extension, the executor of highest priority; no
 * executor ships with the program, so the test registers two of its own (test resources' services file).
 */
class ScriptExecutorFactoryTest {

    public static class Groovy implements ScriptExecutor {
        Bindings bindings;

        @Override
        public boolean supports(String type) {
            return type.equals(GROOVY) || type.endsWith(".groovy");
        }

        @Override
        public int getPriority(String type) {
            return supports(type) ? PRIORITY_DEFAULT : PRIORITY_NOT_APPLICABLE;
        }

        @Override
        public void setBindings(Bindings bindings) {
            this.bindings = bindings;
        }

        @Override
        public Object eval(Reader scriptReader) {
            return null;
        }
    }

    public static class AnyScript extends Groovy {
        @Override
        public int getPriority(String type) {
            return type.equals(PYTHON) ? PRIORITY_SPECIALIZED : PRIORITY_NOT_APPLICABLE;
        }
    }

    @Test
    void executorOfHighestPriorityForTheTypeIsPickedAndKeptWithTheNewestBindings() {
        ScriptExecutorFactory factory = Scope.getCurrentScope().getSingleton(ScriptExecutorFactory.class);
        assertTrue(factory.hasScriptExecutors());

        Bindings first = new SimpleBindings();
        Bindings second = new SimpleBindings();
        Groovy groovy = (Groovy) factory.getScriptExecutor("checks/rule.groovy", first);
        assertTrue(groovy.getClass() == Groovy.class);
        assertSame(groovy, factory.getScriptExecutor("checks/rule.groovy", second));
        assertSame(second, groovy.bindings);
        assertTrue(factory.getScriptExecutor(ScriptExecutor.PYTHON, first) instanceof AnyScript);
        assertNull(factory.getScriptExecutor("rule.rb", first));
    }
}
