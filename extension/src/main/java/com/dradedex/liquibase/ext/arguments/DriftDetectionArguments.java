package com.dradedex.liquibase.ext.arguments;

import lombok.AllArgsConstructor;

/**
 * The drift severities of a diff or diff-changelog run: the exit code per kind of drift found (missing,
 * unexpected, changed objects). Drift detection is on when any severity is given. The class is also the
 * dependency key under which {@link com.dradedex.liquibase.ext.command.helpers.DriftDetectionCommandArguments}
 * provides the value.
 */
@AllArgsConstructor
public class DriftDetectionArguments {
    private final Integer severity;
    private final Integer missingSeverity;
    private final Integer unexpectedSeverity;
    private final Integer changedSeverity;

    public boolean isEnabled() {
        return severity != null || missingSeverity != null || unexpectedSeverity != null || changedSeverity != null;
    }

    public int getMissingSeverity() {
        return severityOrDefault(missingSeverity);
    }

    public int getUnexpectedSeverity() {
        return severityOrDefault(unexpectedSeverity);
    }

    public int getChangedSeverity() {
        return severityOrDefault(changedSeverity);
    }

    private int severityOrDefault(Integer kindSeverity) {
        if (kindSeverity != null) {
            return kindSeverity;
        }
        return severity != null ? severity : 0;
    }
}
