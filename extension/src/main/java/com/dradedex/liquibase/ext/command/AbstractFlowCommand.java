/*
 * Base for flow command steps: validation requires a valid Pro license, and flow files are loaded
 * through FlowFileHelper. When the session is interactive and the flow-file argument is the
 * default value, a missing file leads to a prompt that can create a sample file and load it. In
 * headless mode, or with an explicitly given name, a missing file is not caught here. Loading can
 * return null when the user declines or chooses only to create the file, so callers must treat
 * null as a signal to stop.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.file.FlowFileHelper;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.ui.NoEmptyValueInputHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandScope;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.ResourceAccessor;
import liquibase.resource.SearchPathResourceAccessor;

public abstract class AbstractFlowCommand extends AbstractCommandStep {

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        super.validate(commandScope);
        // Host validation runs first, then the license check, which throws with the command's name
        // when no valid Pro license is present.
        LicenseServiceUtils.checkProLicenseAndThrowException(commandScope.getCommand().getName());
    }

    /**
     * Returns null only through createAndLoadFlowFile, for the answers n and 3.
     */
    FlowFileLoad loadFlowFileContents(String flowFileArg, boolean wasDefaultFlowFileArgValueUsed, boolean skipMissingProperties, Map<String, Object> inheritedVariables) throws IOException {
        // If the command is running in headless mode, do not prompt the user for guided response
        boolean isHeadless = GlobalConfiguration.HEADLESS.getCurrentConfiguredValue().getValue();
        // If the command is not headless mode and the default flow file name was used, try to load it
        // and offer to create a sample flow file when it cannot be found.
        if (!isHeadless && wasDefaultFlowFileArgValueUsed) {
            try {
                return FlowFileHelper.load(flowFileArg, skipMissingProperties, inheritedVariables);
            } catch (FileNotFoundException e) {
                // Only FileNotFoundException starts the guided creation; any other IOException
                // from the load propagates to the caller.
                return createAndLoadFlowFile(flowFileArg, skipMissingProperties, inheritedVariables);
            }
        }
        // If the command is running in headless mode, or the flow file name was NOT default, simply
        // load the flow file with the resource accessors available in scope. The user has to give
        // exactly the file name they want to use in order to be successful here.
        else {
            return FlowFileHelper.load(flowFileArg, skipMissingProperties, inheritedVariables);
        }
    }

    private FlowFileLoad createAndLoadFlowFile(String flowFile, boolean skipMissingProperties, Map<String, Object> inheritedVariables) throws IOException {
        // Prompts with 1 as the default answer; the validator accepts only 1, 2, 3 or n, ignoring
        // case, and throws IllegalArgumentException for anything else, including null.
        String choice = Scope.getCurrentScope().getUI().prompt(
                "WARNING: No flow file detected. Would you like to create and automatically use '"+flowFile+"' ?"+System.lineSeparator()+
                        "[1] Yes, create and use sample flow file in the Current Working Directory"+System.lineSeparator()+
                        "[2] Yes, create and use sample flow file at a path I will specify"+System.lineSeparator()+
                        "[3] Just create sample flow file in the CWD, do not use, and exit command"+System.lineSeparator()+
                        "[n] No, do not create sample file, and exit command."+System.lineSeparator()
                , "1", (input, type) -> {
                    if (input == null ||
                            !input.equalsIgnoreCase("1") && !input.equalsIgnoreCase("2") && !input.equalsIgnoreCase("3") && !input.equalsIgnoreCase("n")) {
                        throw new IllegalArgumentException();
                    }
                    return input;
                }, String.class);
        // equalsIgnoreCase lets N work as well as n; the digits below need only plain equals.
        if (choice.equalsIgnoreCase("n")) {
            String message = "No flow-file available. Set the 'flow-file' property with a CLI argument, "
                    + "Environment variable, or other standard method. Learn more at https://docs.liquibase.com/commands/flow/flow.html";
            Scope.getCurrentScope().getLog(FlowFileHelper.class).warning(message);
            Scope.getCurrentScope().getUI().sendMessage("WARNING: "+message);
            return null;
        }

        String finalNewFlowFilePath;
        String searchPath = null;
        // Option 3 writes the sample file from the requested name and returns null without loading
        // it, so the command stops.
        if (choice.equals("3")) {
            finalNewFlowFilePath = FlowFileHelper.createDefaultFlowFile("liquibase.flowfile.yaml", flowFile);
            String message = "Sample '"+finalNewFlowFilePath+"' file created, and ready to use. Learn more at https://docs.liquibase.com/commands/flow/flow.html";
            Scope.getCurrentScope().getLog(FlowFileHelper.class).warning(message);
            Scope.getCurrentScope().getUI().sendMessage("WARNING: "+message);
            return null;
        } else if (choice.equals("2")) {
            // Option 2 asks for a directory, with NoEmptyValueInputHandler guarding the input,
            // creates the file there, and loads it with the scope's current resource accessors
            // because searchPath stays null.
            String path = Scope.getCurrentScope().getUI().prompt(
                    "Please enter a relative or absolute, local or remote path. Do not provide a filename. To use a remote path, such as \"s3://<mybucket>\" or \"az://<mycontainer>\", please install the correct extension. Learn more about remote path options at http://docs.liquibase.com/remote-files."
                    , null, new NoEmptyValueInputHandler<>(), String.class);
            finalNewFlowFilePath = FlowFileHelper.createDefaultFlowFileAtPath("liquibase.flowfile.yaml", path);
        } else {
            // Option 1, the default, creates the file in the working directory and sets searchPath
            // so that the load below can find it there.
            searchPath = ".";
            finalNewFlowFilePath = FlowFileHelper.createDefaultFlowFile("liquibase.flowfile.yaml", flowFile);
        }

        if (searchPath == null) {
            return FlowFileHelper.load(finalNewFlowFilePath, skipMissingProperties, inheritedVariables);
        }
        // Wraps the current accessor so that '.' is added to the search path, then loads inside a
        // child scope that carries it; the outer scope is left unchanged.
        ResourceAccessor resourceAccessor = new SearchPathResourceAccessor(".", Scope.getCurrentScope().getResourceAccessor());
        try {
            return Scope.child(Collections.singletonMap(Scope.Attr.resourceAccessor.name(), resourceAccessor), () -> {
                return FlowFileHelper.load(finalNewFlowFilePath, skipMissingProperties, inheritedVariables);
            });
        } catch (Exception ex) {
            // Scope.child declares a general Exception, so any failure is rethrown as an
            // IOException to fit this method's signature.
            throw new IOException(ex);
        }
    }

}
