/*
 * Renders a report from a Mustache template and hands it to a ReportWriter taken from the current
 * Liquibase scope. generateReport asks that writer to stream the output and passes writeReportTo
 * as the callback. writeReportTo renders getReportParameters into the supplied writer and, through
 * PlaceholderReplacingWriter, swaps placeholder tokens for classpath resource contents as the text
 * passes. getReportString renders the same template into memory and replaces tokens afterwards.
 * Subclasses supply the template name, its resource root, the parameters and the report type.
 */
package com.dradedex.liquibase.ext.reports;

import com.dradedex.liquibase.ext.config.ReportConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.SafeMustacheFactory;
import liquibase.util.StreamUtil;

import lombok.Getter;

public abstract class AbstractReport {

    /**
     * Logged and sent to the UI when report generation fails and quiet mode is not explicitly
     * TRUE.
     */
    public static final String REPORT_NOT_CREATED_MESSAGE = "For users with appropriate permissions and access, " +
            "operation reports are available by setting 'LIQUIBASE_REPORT_PATH' to a dir with read/write capability. " +
            "Suppress this message and disable report generation by setting the 'LIQUIBASE_REPORT_ENABLED' to false. " +
            "Learn more at https://docs.liquibase.com/observability";

    /**
     * Scope key under which a caller can install a different ReportWriter; generateReport falls
     * back to a new FileSystemReportWriter when the key is absent.
     */
    public static final String REPORT_WRITER_SCOPE_KEY = "reportWriter";

    @Getter
    private final String name;

    @Getter
    private final String path;

    protected AbstractReport(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /**
     * Failures do not propagate: any exception from writing or opening is caught, logged at info
     * level with its cause, and echoed to the UI.
     */
    public void generateReport() {
        try {
            final ReportWriter reportWriter =
                    Scope.getCurrentScope().get(REPORT_WRITER_SCOPE_KEY, new FileSystemReportWriter());
            // The writer calls back into writeReportTo with its own Writer, so the report is
            // streamed straight to the destination instead of being built as one string first.
            reportWriter.writeStreaming(getPath(), getName(), this::writeReportTo, getReportType());

            if (Boolean.TRUE.equals(ReportConfiguration.OPEN.getCurrentValue())) {
                // The path is rebuilt with getPathWithSuffix so it names the same .html file the
                // writer just produced.
                reportWriter.open(FileSystemReportWriter.getPathWithSuffix(getPath(), getName()));
            }
        } catch (Exception reportGenerationException) {
            // Only an explicit TRUE selects the short notice; null or FALSE falls to the longer
            // guidance message.
            if (Boolean.TRUE.equals(ReportConfiguration.QUIET.getCurrentValue())) {
                String message = "Could not generate report! Check your logs for more details.";
                Scope.getCurrentScope().getLog(getClass()).info(message, reportGenerationException);
                Scope.getCurrentScope().getUI().sendMessage(String.format("INFO: %s", message));
            } else {
                Scope.getCurrentScope().getLog(getClass()).info(REPORT_NOT_CREATED_MESSAGE, reportGenerationException);
                Scope.getCurrentScope().getUI().sendMessage(String.format("INFO: %s", REPORT_NOT_CREATED_MESSAGE));
            }
        }
    }

    public void writeReportTo(Writer writer) throws IOException {
        // Resources are read before rendering starts; when none is found the map is empty and the
        // caller's writer is used unwrapped.
        final Map<String, String> placeholderReplacements = loadPlaceholderReplacements();
        final Writer target = placeholderReplacements.isEmpty()
                ? writer
                : new PlaceholderReplacingWriter(writer, placeholderReplacements);
        // Only the report's own template is in the allowed set, so the factory refuses to load any
        // other template name under the resource root.
        final Set<String> allowedTemplates = new HashSet<>();
        allowedTemplates.add(getTemplateName());
        // The final flush makes the placeholder writer emit any text it is still holding back;
        // without it the tail of the report could stay in its buffer.
        new SafeMustacheFactory(allowedTemplates, getTemplateResourceRoot())
                .compile(getTemplateName())
                .execute(target, getReportParameters())
                .flush();
    }

    /**
     * Returns a map of literal placeholder tokens to classpath resource paths.
     * Every occurrence of a key in the rendered report HTML will be replaced with the contents
     * of the file at the corresponding resource path. If a resource cannot be found the
     * placeholder is left untouched.
     * <p>
     * Override this method to add placeholders to any report type.
     */
    protected Map<String, String> getPlaceholderMappings() {
        final Map<String, String> mappings = new LinkedHashMap<>();
        mappings.put(
                "/* custom styling placeholder 6dd1d8be-a0e8-4074-977f-cea8a2497156 */",
                "liquibase/html/shared-drift-update-styling.css");
        mappings.put(
                "// custom script placeholder 55394330-f5e0-40b3-a840-8862c7e1683b",
                "liquibase/html/shared-drift-update-script.js");
        mappings.put(
                "<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->",
                "liquibase/html/liquibase-header-img-snippet.html");
        return mappings;
    }

    /**
     * Pre-loads all placeholder replacements into memory as a map of literal token → content string,
     * so that {@link PlaceholderReplacingWriter} can replace them in a single streaming pass.
     */
    private Map<String, String> loadPlaceholderReplacements() throws IOException {
        // Keys keep the order of getPlaceholderMappings, which decides which token wins when two
        // could start at the same position.
        final Map<String, String> replacements = new LinkedHashMap<>();
        final ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        for (final Map.Entry<String, String> entry : getPlaceholderMappings().entrySet()) {
            // A missing resource yields a null stream; its token is then left out of the map and
            // passes through the output unchanged.
            try (InputStream stream = classloader.getResourceAsStream(entry.getValue())) {
                if (stream != null) {
                    replacements.put(entry.getKey(), StreamUtil.readStreamAsString(stream, StandardCharsets.UTF_8.toString()));
                }
            }
        }
        return replacements;
    }

    /**
     * Renders into memory; unlike writeReportTo, this path replaces only the three fixed tokens in
     * replacePlaceholders and does not consult getPlaceholderMappings, so overrides of that method
     * do not affect it.
     */
    public String getReportString() throws IOException {
        final Set<String> allowedTemplates = new HashSet<>();
        allowedTemplates.add(getTemplateName());
        Mustache mustache = new SafeMustacheFactory(allowedTemplates, getTemplateResourceRoot()).compile(getTemplateName());
        StringWriter writer = new StringWriter();
        mustache.execute(writer, getReportParameters()).flush();

        if (writer.toString() != null) {
            return replacePlaceholders(writer.toString());
        }

        return null;
    }

    private String replacePlaceholders(String html) throws IOException {
        // Each token is checked with contains first, so its resource is only read when the token
        // actually appears in the rendered HTML.
        if (html.contains("/* custom styling placeholder 6dd1d8be-a0e8-4074-977f-cea8a2497156 */")) {
            html = replacePlaceholder(
                    html,
                    "/* custom styling placeholder 6dd1d8be-a0e8-4074-977f-cea8a2497156 */",
                    "liquibase/html/shared-drift-update-styling.css");
        }

        if (html.contains("// custom script placeholder 55394330-f5e0-40b3-a840-8862c7e1683b")) {
            html = replacePlaceholder(
                    html,
                    "// custom script placeholder 55394330-f5e0-40b3-a840-8862c7e1683b",
                    "liquibase/html/shared-drift-update-script.js");
        }

        if (html.contains("<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->")) {
            html = replacePlaceholder(
                    html,
                    "<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->",
                    "liquibase/html/liquibase-header-img-snippet.html");
        }

        return html;
    }

    private String replacePlaceholder(String html, String placeholderText, String replacementFilepath) throws IOException {
        InputStream footerStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(replacementFilepath);
        // String.replace substitutes every occurrence of the token with the full resource text.
        return html.replace(placeholderText, StreamUtil.readStreamAsString(footerStream, StandardCharsets.UTF_8.toString()));
    }

    /**
     * Context object passed to Mustache; template tags resolve against it.
     */
    protected abstract Object getReportParameters();

    protected abstract String getTemplateName();

    /**
     * Classpath root under which getTemplateName is resolved.
     */
    protected abstract String getTemplateResourceRoot();

    public abstract String getReportTypeName();

    public abstract ReportType getReportType();
}
