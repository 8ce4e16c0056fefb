/*
 * Sends Liquibase license-tracking events as JSON over HTTP POST. handleEvent reads the URL,
 * timeout and log level from LicenseTrackingArgs and copies the event's tracks into a fresh list.
 * It hands that list to trySendJson, which turns any failure into a warning so the caller never
 * sees an exception. sendJson performs the request and logs both the outgoing body and the
 * response, passing each through maskLicenseKeysInJson so keys appear only abbreviated.
 */
package com.dradedex.liquibase.ext.analytics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.license.LicenseTrack;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingArgs;
import liquibase.license.LicenseTrackingListener;
import liquibase.logging.Logger;
import liquibase.util.ExceptionUtil;

import lombok.NoArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
public class LiquibaseLicenseTrackingListener implements LicenseTrackingListener {

	/**
	 * Shared by all calls; NON_NULL inclusion drops null properties from both the logged and the
	 * sent JSON.
	 */
	private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
			.build()
			.setDefaultPropertyInclusion(JsonInclude.Value.empty().withValueInclusion(JsonInclude.Include.NON_NULL));
	/**
	 * Groups 1 and 3 keep the property name and the quotes, and group 2 captures the non-empty
	 * value between them, so only the value is rewritten.
	 */
	private static final Pattern LICENSE_KEY_JSON_PATTERN = Pattern.compile("(\"licenseKey\"\\s*:\\s*\")([^\"]+)(\")");

	@Override
	public int getPriority() {
		// The setting is read on each call: 10 while tracking is enabled, -1 otherwise.
		if (LicenseTrackingArgs.ENABLED.getCurrentValue()) {
			return 10;
		}

		return -1;
	}

	@Override
	public void handleEvent(LicenseTrackList event) {
		Logger logger = Scope.getCurrentScope().getLog(getClass());
		Level logLevel = LicenseTrackingArgs.LOG_LEVEL.getCurrentValue();
		String baseUrl = LicenseTrackingArgs.URL.getCurrentValue();
		Integer timeout = LicenseTrackingArgs.TIMEOUT.getCurrentValue();
		String normalizedBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";

		List<LicenseTrack> resolvedTracks = event.getLicenseTracks();
		// A null or empty track list sends nothing.
		if (resolvedTracks != null && !resolvedTracks.isEmpty()) {
			LicenseTrackList payload = new LicenseTrackList();
			payload.getLicenseTracks().addAll(resolvedTracks);
			trySendJson(payload,
			            normalizedBaseUrl + "v1/track",
			            logger,
			            logLevel,
			            "Sending data to Liquibase license tracking utility. ",
			            "Response from Liquibase license tracking utility: ",
			            timeout);
		}
	}

	private void trySendJson(Object requestBody, String url, Logger logger, Level logLevel,
	                         String sendingLogMessage, String responseLogMessage, int timeout) {
		try {
			// Malformed URLs and I/O or HTTP errors all land in this catch and are logged as
			// warnings rather than rethrown.
			sendJson(requestBody, new URI(url).toURL(), logger, logLevel, sendingLogMessage, responseLogMessage, timeout);
		} catch (Exception e) {
			logger.warning("Failed to send license tracking data to " + url, e);
		}
	}

	static void sendJson(Object requestBody, URL url, Logger logger, Level logLevel,
	                     String sendingLogMessage, String responseLogMessage, int timeout) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; utf-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setDoOutput(true);
			// The same millisecond timeout bounds both connecting and waiting for data.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			String prettyJson = OBJECT_MAPPER
					.writerWithDefaultPrettyPrinter()
					.writeValueAsString(requestBody);
			// The pretty-printed form is only for the log; the body written below is compact JSON
			// of the same object.
			logger.log(logLevel, sendingLogMessage + System.lineSeparator() + maskLicenseKeysInJson(prettyJson), null);

			try (OutputStream os = conn.getOutputStream()) {
				IOUtils.write(OBJECT_MAPPER.writeValueAsString(requestBody), os, StandardCharsets.UTF_8);
			}

			int responseCode = conn.getResponseCode();
			// For status 400 and above the body comes from the error stream, which may be null; a
			// null stream is logged as an empty body.
			InputStream responseStream = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String responseBody = responseStream == null ? "" : ExceptionUtil.doSilently(
					() -> IOUtils.toString(responseStream, StandardCharsets.UTF_8));
			logger.log(logLevel, responseLogMessage + responseCode + " " + maskLicenseKeysInJson(responseBody), null);
		} finally {
			conn.disconnect();
		}
	}

	static String maskLicenseKeysInJson(String json) {
		// quoteReplacement is required because a key containing "$" or "\" would otherwise be read
		// as a group reference or escape.
		return LICENSE_KEY_JSON_PATTERN.matcher(json).replaceAll(matchResult ->
				Matcher.quoteReplacement(matchResult.group(1)
						+ abbreviateLicenseKey(matchResult.group(2))
						+ matchResult.group(3)));
	}

	private static String abbreviateLicenseKey(String licenseKey) {
		// Keys longer than 20 characters keep their ends around "...", so a 30-character key
		// becomes its first 9 characters, "..." and its last 8; keys of 20 or fewer characters are
		// left whole.
		return StringUtils.abbreviateMiddle(licenseKey, "...", 20);
	}
}
