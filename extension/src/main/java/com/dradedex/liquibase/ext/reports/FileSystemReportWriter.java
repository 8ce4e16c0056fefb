/*
 * Writes HTML reports to a location resolved through Liquibase's resource layer and can open the
 * result in a browser. Both write methods derive the target path with getPathWithSuffix and note
 * whether the file existed beforehand. They create a resource if the lookup found nothing,
 * truncate and write with the configured output encoding, then report "created" or "updated"
 * through logReportCreated. write takes the whole content as a string, while writeStreaming hands
 * a buffered writer to a callback. getPathWithSuffix is static so AbstractReport can compute the
 * same path when opening the report.
 */
package com.dradedex.liquibase.ext.reports;

import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.util.EnvironmentUtils;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

import org.apache.commons.lang3.SystemUtils;

public class FileSystemReportWriter implements ReportWriter {
    /**
     * Attempt to open a report in a browser on known platforms
     */
    @Override
    public void open(final String path) {
        // In headless mode opening is skipped before any desktop API is touched.
        if (Boolean.TRUE.equals(GlobalConfiguration.HEADLESS.getCurrentValue())) {
            Scope.getCurrentScope().getLog(ReportUtils.class).info("Not opening report, headless is set");
            return;
        }

        try {
            final Desktop d = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

            // When the desktop API or its OPEN action is unavailable nothing happens and no error
            // is raised.
            if ((d != null) && d.isSupported(Desktop.Action.OPEN)) {
                if (SystemUtils.IS_OS_LINUX) {
                    // On Linux xdg-open is launched instead of Desktop.open; reading one byte from
                    // the output of which is enough to tell whether it printed a path, meaning
                    // xdg-open exists.
                    try (InputStream is = Runtime.getRuntime().exec(new String[]{"which", "xdg-open"}).getInputStream()) {
                        if (is.read() != -1) {
                            // xdg-open was found on the path, so run it
                            Runtime.getRuntime().exec(new String[]{"xdg-open", path});
                        }
                    }
                } else {
                    d.open(new File(path));
                }

                Scope.getCurrentScope().getLog(ReportUtils.class).fine("Opened report in browser: " + path);
            }
        } catch (final Exception e) {
            // Any failure to open, including process launch errors, is logged as a warning and
            // swallowed, so the written report is unaffected.
            Scope.getCurrentScope().getLog(ReportUtils.class).warning("Could not open report in browser!", e);
        }
    }

    @Override
    public void write(final String path, final String name, final String content, final ReportType reportType)
            throws IOException {
        final String maybeRelativePath = getPathWithSuffix(path, name);
        Resource resource = ResourceUtil.getResource(maybeRelativePath);
        // Must be captured before createResourceIfNeeded replaces the resource, because it decides
        // whether the message says "created" or "updated".
        final boolean resourceCreated = !resource.exists();
        resource = createResourceIfNeeded(maybeRelativePath, resource);
        // Truncation makes a shorter report fully overwrite an older, longer file at the same
        // path.
        try (final OutputStream outputStream =
                     resource.openOutputStream(new OpenOptions().setTruncate(true)
                             .setCreateIfNeeded(true))) {
            outputStream.write(content.getBytes(
                    GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()));
        }
        final String fullyQualifiedPath = ProStringUtil.stripUriPrefix(resource.getUri());
        logReportCreated(resourceCreated, fullyQualifiedPath);
    }

    @Override
    public void writeStreaming(final String path, final String name, final ReportStreamConsumer consumer,
                               final ReportType reportType) throws IOException {
        final String maybeRelativePath = getPathWithSuffix(path, name);
        Resource resource = ResourceUtil.getResource(maybeRelativePath);
        final boolean resourceCreated = !resource.exists();
        resource = createResourceIfNeeded(maybeRelativePath, resource);
        // Charset.forName throws for an unknown encoding name, before the file is opened.
        final Charset charset =
                Charset.forName(GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
        // The 64 KiB buffer batches the callback's small writes; closing the writer flushes that
        // buffer into the stream before the file is closed.
        try (final OutputStream outputStream =
                     resource.openOutputStream(new OpenOptions().setTruncate(true)
                             .setCreateIfNeeded(true));
             final BufferedWriter writer = new BufferedWriter(
                     new OutputStreamWriter(outputStream, charset), 64 * 1024)) {
            consumer.writeTo(writer);
        }
        final String fullyQualifiedPath = ProStringUtil.stripUriPrefix(resource.getUri());
        logReportCreated(resourceCreated, fullyQualifiedPath);
    }

    private Resource createResourceIfNeeded(final String path, final Resource resource) throws IOException {
        // A NotFoundResource cannot be written to, so the path is re-resolved through
        // PathHandlerFactory to get a resource that openOutputStream can create.
        if (!(resource instanceof ResourceAccessor.NotFoundResource)) {
            return resource;
        } else {
            return Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(path);
        }
    }

    /**
     * Examples: ("reports/", "update") gives "reports/update.html" and ("reports", "x.HTML") gives
     * "reports/x.HTML". ("out/r.html", any name) returns "out/r.html", since a path ending in
     * .html in any case is taken as the file itself. Only one trailing slash is removed.
     */
    public static String getPathWithSuffix(String reportPath, String name) {
        if (reportPath.endsWith("/")) {
            reportPath = reportPath.substring(0, reportPath.length() - 1);
        }
        if (reportPath.toLowerCase().endsWith(".html")) {
            return reportPath;
        }

        String fullPath;
        if (name.toLowerCase().endsWith(".html")) {
            fullPath = String.format("%s/%s", reportPath, name);
        } else {
            fullPath = String.format("%s/%s.%s", reportPath, name, "html");
        }
        return fullPath;
    }

    private void logReportCreated(final boolean resourceCreated, final String fullyQualifiedPath) {
        // Quiet mode sends only the path to the UI and writes nothing to the log.
        if (Boolean.TRUE.equals(ReportConfiguration.QUIET.getCurrentValue())) {
            Scope.getCurrentScope().getUI().sendMessage(String.format("A report was generated at: %s", fullyQualifiedPath));
        } else {
            // Six %s slots: command name, created/updated, file path, created/updated again,
            // command name, and the CLI form of the command name.
            final String messageTemplate = "Secure %s Report %s!" + "\n* File '%s' was %s." +
                    "\n** To suppress %s reports add command arg 'liquibase %s --report-enabled=false'" +
                    "\n** To suppress all Secure Reports set liquibase.reports.enabled=false, or LIQUIBASE_REPORTS_ENABLED=false";

            final String commandName = EnvironmentUtils.findCommandName();
            final String cliCommandName = ProStringUtil.buildCLICommandName(EnvironmentUtils.findCommandName());

            final String message;
            if (resourceCreated) {
                message = String.format(messageTemplate, commandName, "created", fullyQualifiedPath, "created", commandName, cliCommandName);
            } else {
                message = String.format(messageTemplate, commandName, "updated", fullyQualifiedPath, "updated", commandName, cliCommandName);
            }

            Scope.getCurrentScope().getLog(getClass()).info(message);
            Scope.getCurrentScope().getUI().sendMessage(message);
        }
    }

}
