/*
 * Defines how report output is written: write takes a finished body, and writeStreaming lets a
 * callback produce it through a Writer.
 */
package com.dradedex.liquibase.ext.reports;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public interface ReportWriter {

	@FunctionalInterface
	public static interface ReportStreamConsumer {
		void writeTo(Writer writer) throws IOException;
	}

    void write(String filename, String header, String content, ReportType reportType) throws IOException;

    default void open(String pathToReport) throws IOException {}

    /**
     * By default the whole output is buffered in a StringWriter and then handed to write.
     */
    default void writeStreaming(String filename, String header, ReportStreamConsumer consumer, ReportType reportType) throws IOException {
        StringWriter sw = new StringWriter();
        consumer.writeTo(sw);
        this.write(filename, header, sw.toString(), reportType);
    }
}
