/*
 * Adds failed changesets to Liquibase's update summary. getAllAdditionalChangeSetStatus turns the
 * iterator's failed changesets, and those skipped after an earlier failure, into ChangeSetStatus
 * entries. Each entry carries one rejecting filter result tagged with a marker class.
 * appendAdditionalSummaryMessages adds one line with their combined count. A null iterator
 * produces no entries and no line.
 */
package com.dradedex.liquibase.ext.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.ChangeSetStatus;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.license.LicenseServiceUtils;
import liquibase.report.ShowSummaryGenerator;
import liquibase.util.ShowSummaryUtil;

import org.apache.commons.lang3.BooleanUtils;

public class ProShowSummaryGenerator implements ShowSummaryGenerator {
    @Override
    public int getPriority() {
        // Returns -1 without a valid license and 10 with one; the caller compares these values
        // when picking a generator.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        return 10;
    }

    @Override
    public List<ChangeSetStatus> getAllAdditionalChangeSetStatus(ChangeLogIterator runChangeLogIterator) {
        if (runChangeLogIterator == null) {
            return Collections.emptyList();
        }
        final List<ChangeSetStatus> finalList = new ArrayList<>();
        // Failed changesets come before those skipped after a failure in the returned list.
        finalList.addAll(getExceptionChangesets(runChangeLogIterator));
        finalList.addAll(getSkippedDueToExceptionChangesets(runChangeLogIterator));

        return finalList;
    }

    private static List<ChangeSetStatus> getSkippedDueToExceptionChangesets(ChangeLogIterator runChangeLogIterator) {
        if (runChangeLogIterator == null) {
            return Collections.emptyList();
        }
        return runChangeLogIterator.getSkippedDueToExceptionChangeSets().stream()
                .map(changeSet -> getChangeSetStatus(changeSet, new ChangeSetFilterResult(
                        false,
                        "Update operation failed",
                        SkippedDueToExceptionChangeSetFilter.class)))
                .collect(Collectors.toList());
    }

    private static List<ChangeSetStatus> getExceptionChangesets(ChangeLogIterator runChangeLogIterator) {
        if (runChangeLogIterator == null) {
            return Collections.emptyList();
        }
        return runChangeLogIterator.getExceptionChangeSets().stream()
                .map(changeSet -> getChangeSetStatus(changeSet, new ChangeSetFilterResult(
                        false,
                        "Changeset failed to deploy" + (BooleanUtils.isFalse(changeSet.getFailOnError()) ? " failOnError:false" : ""),
                        ExceptionChangeSetFilter.class)))
                .collect(Collectors.toList());
    }

    @Override
    public void appendAdditionalSummaryMessages(StringBuilder builder, ChangeLogIterator runChangeLogIterator) {
        if (runChangeLogIterator != null) {
            // Both lists are rebuilt here and their sizes summed; %6d right-aligns the total in
            // six characters, so 3 failed plus 2 skipped prints 5 preceded by five spaces.
            String message = String.format("Failed deployment:       %6d", getExceptionChangesets(runChangeLogIterator).size() + getSkippedDueToExceptionChangesets(runChangeLogIterator).size());
            builder.append(message);
            builder.append(System.lineSeparator());
        }
    }

    private static ChangeSetStatus getChangeSetStatus(ChangeSet changeSet, ChangeSetFilterResult changeSetFilterResult) {
        final ChangeSetStatus changeSetStatus = new ChangeSetStatus(changeSet);
        // With a single result, the marker filter class is the only reason recorded for this
        // status.
        changeSetStatus.setFilterResults(Collections.singleton(changeSetFilterResult));
        return changeSetStatus;
    }

    // Marker filter for changesets that failed to deploy; not counted as skipped
    private static class ExceptionChangeSetFilter implements ShowSummaryUtil.ShouldNotCountAsSkipChangesetFilter {
        @Override
        public ChangeSetFilterResult accepts(ChangeSet changeSet) {
            // Only the class is referenced, as the filter type in each result; accepts itself
            // returns null.
            return null;
        }
    }

    // Marker filter for changesets skipped because of an earlier failure; not counted as skipped
    private static class SkippedDueToExceptionChangeSetFilter
            implements ShowSummaryUtil.ShouldNotCountAsSkipChangesetFilter {
        @Override
        public ChangeSetFilterResult accepts(ChangeSet changeSet) {
            return null;
        }
    }
}
