/*
 * Overrides the update-testing-rollback step so that each of its three phases (an initial update,
 * a rollback and a final update) writes a report under its own name. run stores the report
 * arguments in an instance field before the base step runs, and the three phase hooks read that
 * field, so the hooks depend on run having been called first. Each hook computes a phase-numbered
 * name with getFinalName. It then runs the base phase inside a child scope that carries the report
 * name, enabled flag and path under the configuration keys of the commands that phase uses.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.command.helpers.RollbackOnErrorArgument;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateTestingRollbackCommandStep;

@CommandOverride(override = UpdateTestingRollbackCommandStep.class)
public class ProUpdateTestingRollbackCommandStep extends UpdateTestingRollbackCommandStep {

    /**
     * Evaluates to the fixed text Update-testing-rollback-report-dd-MMM-yyyy-HHmmss, because the
     * pattern is inserted as literal text. getFinalName compares the supplied name against exactly
     * this string to tell whether a custom name was given.
     */
    private static final String DEFAULT_REPORT_NAME =  String.format("Update-testing-rollback-report-%s", "dd-MMM-yyyy-HHmmss"); 
    
    // used in overridden command steps (see overrides below)
    private ReportArguments reportArguments;
    
    public ProUpdateTestingRollbackCommandStep() {
        super();
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        deps.add(RollbackOnErrorArgument.class);
        deps.add(ReportCommandArguments.class);
        return deps;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // Must be stored before super.run, because the phase hooks that super.run triggers read
        // this field.
        this.reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);
        super.run(resultsBuilder);
    }
    
    /*
     * ---- Command step overrides
     * The report settings are injected as scoped values
     * so that each of the three steps writes its own report
     */
    @Override
    protected void initialUpdate(Liquibase liquibase, String tag, Contexts contexts, LabelExpression labelExpression) throws Exception {
        // With the default name, update phases swap in the Update prefix; 1of3 marks the initial
        // update.
        String finalName = getFinalName(true, "1of3");
        // Values put into the child scope apply only while the base phase runs inside the lambda,
        // and the outer values return afterwards.
        Scope.child(getUpdateScope(reportArguments.getEnabled(), finalName, reportArguments.getPath()), () -> {
            super.initialUpdate(liquibase, tag, contexts, labelExpression);
        });
    }

    @Override
    protected void rollbackUpdate(Liquibase liquibase, int changesToRollback, Contexts contexts, LabelExpression labelExpression) throws Exception{
        String finalName = getFinalName(false, "2of3");
        // The rollback phase uses the rollbackCount keys instead of the update keys, labelled
        // 2of3.
        Scope.child(getRollbackScope(reportArguments.getEnabled(), finalName, reportArguments.getPath()), () -> {
            super.rollbackUpdate(liquibase, changesToRollback, contexts, labelExpression);
        });
    }

    @Override
    protected void finalUpdate(Liquibase liquibase, String tag, Contexts contexts, LabelExpression labelExpression) throws Exception{
        String finalName = getFinalName(true, "3of3");
        // The final update reuses the update keys, labelled 3of3.
        Scope.child(getUpdateScope(reportArguments.getEnabled(), finalName, reportArguments.getPath()), () -> {
            super.finalUpdate(liquibase, tag, contexts, labelExpression);
        });
    }
    
    /*
     * Scoped values for update and updateToTag
     */
    private Map<String,Object> getUpdateScope(Boolean reportEnabled, String reportName, String path) {
    	Map<String,Object> scope = new HashMap<>();
        // Both update and updateToTag keys are filled, so the report settings take effect
        // whichever of the two commands the base phase runs.
        scope.put("liquibase.command.update.reportName", reportName);
        scope.put("liquibase.command.update.reportEnabled", reportEnabled);
        scope.put("liquibase.command.update.reportPath", path);
        
        scope.put("liquibase.command.updateToTag.reportName", reportName);
        scope.put("liquibase.command.updateToTag.reportEnabled", reportEnabled);
        scope.put("liquibase.command.updateToTag.reportPath", path);
    	return scope;
    }
    
    /*
     * Scoped values for rollbackCount
     */
    private Map<String,Object> getRollbackScope(Boolean reportEnabled, String reportName, String path) {
        Map<String,Object> scope = new HashMap<>();
        // Only rollbackCount keys are set, so the rollback phase does not read the update report
        // settings.
        scope.put("liquibase.command.rollbackCount.reportName", reportName);
        scope.put("liquibase.command.rollbackCount.reportEnabled", reportEnabled);
        scope.put("liquibase.command.rollbackCount.reportPath", path);
        return scope;
    }

    /* 
     * Rename the report by appending 'n of m'.
     * Example: 
     * - provide a custom name MyReport.html, resulting names will be: MyReport-1of3.html, ...
     * - provide a custom name without .html, 'n of m' is appended at the end
     * - keep the default name, resulting names will be: Update-report-1of3-<dt>,
     *   Rollback-report-2of3-<dt>, Update-report-3of3-<dt>
     */
    private String getFinalName(boolean isUpdate, String currentNumberAppend) {
        String finalName = reportArguments.getName();
        // Default case traced for phase 1: the Update-testing-rollback prefix becomes Update,
        // giving Update-report-dd-MMM-yyyy-HHmmss, and the next replace inserts -1of3 after
        // report.
        if( finalName.equals(DEFAULT_REPORT_NAME) ) {
            // default/no custom naming provide
            finalName = isUpdate ?
                    reportArguments.getName().replace("Update-testing-rollback", "Update") :
                    reportArguments.getName().replace("Update-testing-rollback", "Rollback");
            // String.replace changes every occurrence of report, and the default text holds
            // exactly one.
            finalName = finalName.replace("report", String.format("report-%s", currentNumberAppend));
        } 
        else if( finalName.toLowerCase().endsWith(".html") ) {
            // custom naming
            int extensionStart = finalName.length() - ".html".length();
            // For MyReport.html, the length 13 minus 5 gives 8, so the result is MyReport, then
            // -1of3, then .html. An upper-case extension such as .HTML also matches and keeps its
            // original case, because only the test lowercases.
            finalName = finalName.substring(0, extensionStart) + String.format("-%s", currentNumberAppend) + finalName.substring(extensionStart);
        } 
        else {
            // Names without an html extension, such as audit, become audit-2of3.
            finalName = String.format("%s-%s", finalName, currentNumberAppend);
        }
        return finalName;
    }

}
