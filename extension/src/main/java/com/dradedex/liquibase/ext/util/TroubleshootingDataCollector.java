package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.config.TroubleshootingConfiguration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.report.RuntimeInfo;
import liquibase.util.LiquibaseUtil;
import liquibase.util.StringUtil;

/**
 * Collects troubleshooting information and exports it as a ZIP bundle containing:
 * <ul>
 *   <li>troubleshooting-data.txt - Core diagnostic information</li>
 *   <li>Liquibase log file (if configured and exists)</li>
 *   <li>Files from the configured additional files directory (if any)</li>
 * </ul>
 * <p>
 * Security features:
 * <ul>
 *   <li>Path traversal protection for the output path</li>
 *   <li>File size limits to prevent memory/disk issues</li>
 *   <li>Bundle size limits to prevent excessive archives</li>
 * </ul>
 */
public class TroubleshootingDataCollector {

    private static final String SEPARATOR = "================================================================================";
    private static final String OBFUSCATED_VALUE = "*****";

    /**
     * Cache for compiled sensitive patterns.
     * Reload if the configuration value changes.
     */
    private static volatile List<Pattern> cachedSensitivePatterns = null;
    private static volatile String cachedPatternsConfig = null;

    /**
     * Gets the canonical path of a file, throwing an IOException if it cannot be resolved.
     * Canonical paths are essential for reliable duplicate detection.
     *
     * @param file the file to get the canonical path for
     * @return the canonical path string
     * @throws IOException if the canonical path cannot be resolved
     */
    private static String getCanonicalPathOrThrow(File file) throws IOException {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IOException("Failed to resolve canonical path for file: " + file.getAbsolutePath() +
                        ". Canonical path resolution is required for reliable duplicate detection.", e);
        }
    }

    /**
     * Gets the maximum file size in bytes that can be added to a bundle.
     * Reads from configuration, with a default of 100MB. Configured value is in MB.
     */
    private static long getMaxFileSizeBytes() {
        Long value = TroubleshootingConfiguration.MAX_FILE_SIZE_MB.getCurrentValue();
        long maxSizeMB = value != null ? value : 100L;
        return maxSizeMB * 1024 * 1024;
    }

    /**
     * Gets the maximum total bundle size in bytes.
     * Reads from configuration, with a default of 500MB. Configured value is in MB.
     */
    private static long getMaxBundleSizeBytes() {
        Long value = TroubleshootingConfiguration.MAX_BUNDLE_SIZE_MB.getCurrentValue();
        long maxSizeMB = value != null ? value : 500L;
        return maxSizeMB * 1024 * 1024;
    }

    /**
     * Validates that the output path is within the current working directory (security).
     * Prevents writing files outside the project directory using path traversal attacks.
     * This validation is applied to both relative and absolute paths to prevent directory traversal.
     *
     * @param outputPath the output file path to validate
     * @throws IOException if the path is outside the current working directory or cannot be written
     */
    private static void validateOutputPath(String outputPath) throws IOException {
        if (outputPath == null || outputPath.trim().isEmpty()) {
            return; // null means auto-generate in current dir, which is safe
        }

        File outputFile = new File(outputPath);

        // Get canonical paths to resolve .. and symlinks
        File canonicalFile = outputFile.getCanonicalFile();
        File currentDir = new File(System.getProperty("user.dir")).getCanonicalFile();
        Path currentDirPath = currentDir.toPath().normalize();

        // Check if the (potentially relative) path, resolved to absolute, is within current working directory
        // This prevents path traversal attacks via .. and symlinks for both relative and absolute paths
        Path outputFilePath = canonicalFile.toPath().normalize();
        if (!outputFilePath.startsWith(currentDirPath)) {
            String pathType = outputFile.isAbsolute() ? "Absolute" : "Relative";
            throw new IOException(pathType + " output path resolves outside of current working directory: " +
                        outputPath + " (resolved to: " + canonicalFile.getAbsolutePath() + "). " +
                        "Troubleshooting files must be written within the current directory: " +
                        currentDir.getAbsolutePath());
        }

        // Check if parent directory exists or can be created
        File parent = canonicalFile.getParentFile();
        if (parent != null) {
            if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
                throw new IOException("Cannot create output directory: " + parent.getAbsolutePath());
            }
            // Verify we can write to it
            if (!parent.canWrite()) {
                throw new IOException("Cannot write to output directory: " + parent.getAbsolutePath());
            }
        }

        // Check if output file already exists and is writable (if it exists)
        if (canonicalFile.exists() && !canonicalFile.canWrite()) {
            throw new IOException("Cannot overwrite existing file: " + canonicalFile.getAbsolutePath());
        }
    }

    /**
     * Collects troubleshooting data and writes it to a ZIP bundle containing:
     * <ul>
     *   <li>troubleshooting-data.txt - Core diagnostic information</li>
     *   <li>Liquibase log file (if configured and exists)</li>
     * </ul>
     *
     * @param commandScope the command scope, if available, used for the command name and description
     * @throws IOException if there's an issue writing the file
     */
    public static void collectAndWriteData(CommandScope commandScope) throws IOException {
        // Validate output path first (security) - check configured value before defaulting
        String configuredOutputFile = TroubleshootingConfiguration.TROUBLESHOOTING_OUTPUT_FILE.getCurrentValue();
        validateOutputPath(configuredOutputFile);

        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmssX").format(new Date());

        // Determine base filename (without extension) based on configured output file or timestamp
        String baseFileName;
        if (configuredOutputFile == null || configuredOutputFile.trim().isEmpty()) {
            // Use timestamp-based name for generated files
            baseFileName = "liquibase-troubleshooting-" + timestamp;
        } else {
            // If a file extension is specified, remove it (we'll create .txt and .zip versions)
            if (configuredOutputFile.endsWith(".txt") || configuredOutputFile.endsWith(".zip")) {
                baseFileName = configuredOutputFile.substring(0, configuredOutputFile.lastIndexOf('.'));
            } else {
                baseFileName = configuredOutputFile;
            }
        }

        // Create the temporary text file for data collection
        String textFileName = baseFileName + "-data.txt";
        writeTroubleshootingDataFile(textFileName, commandScope);

        // Create the ZIP bundle
        String outputZipFileName = baseFileName + ".zip";
        try {
            createZipBundle(outputZipFileName, textFileName);
        } finally {
            // Clean up the temporary text file
            try {
                Files.deleteIfExists(Paths.get(textFileName));
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(
                        "Could not delete temporary file " + textFileName + ": " + e.getMessage());
            }
        }

        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).info(
                "Troubleshooting bundle created: " + outputZipFileName);
    }

    /**
     * Writes the main troubleshooting data file with all diagnostic information.
     *
     * @param outputFile the file to write to
     * @param commandScope the command scope to pull the command name and description from
     * @throws IOException if there's an issue writing the file
     */
    private static void writeTroubleshootingDataFile(String outputFile, CommandScope commandScope) throws IOException {
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8)))) {
            writer.println("LIQUIBASE TROUBLESHOOTING DATA");
            writer.println(SEPARATOR);
            writer.println("Generated: " + new Date());
            writer.println(SEPARATOR);
            writer.println();

            writeVersionAndEnvironment(writer);
            writeCommandInformation(writer, commandScope);
            writeLiquibaseConfiguration(writer);
            writeSystemProperties(writer);
            writeEnvironmentVariables(writer);
            writeLogConfiguration(writer);

            writer.flush();
        }
    }

    /**
     * Creates a ZIP bundle containing the troubleshooting data and log file (if it exists).
     * Also includes any files from the configured additional files directory.
     * Tracks canonical paths to prevent duplicate files in the bundle.
     * Respects file size and bundle size limits to prevent excessive resource usage.
     *
     * @param zipFileName the output ZIP file name
     * @param dataFileName the troubleshooting data file to include
     * @throws IOException if there's an issue creating the ZIP
     */
    private static void createZipBundle(String zipFileName, String dataFileName) throws IOException {
        // Track files already added to prevent duplicates (using canonical paths)
        Set<String> addedFiles = new HashSet<>();

        try (FileOutputStream fos = new FileOutputStream(zipFileName);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            long totalBundleSize = 0;

            // Add the troubleshooting data file (required)
            long dataFileSize = addFileToZip(zos, dataFileName, "troubleshooting-data.txt");
            totalBundleSize += dataFileSize;
            addedFiles.add(getCanonicalPathOrThrow(new File(dataFileName)));

            // Add the log file if configured and it exists
            if (TroubleshootingConfiguration.INCLUDE_LOG_FILE.getCurrentValue()) {
                String logFile = LiquibaseCommandLineConfiguration.LOG_FILE.getCurrentValue();
                if (logFile != null && !logFile.trim().isEmpty()) {
                    File logFileObj = new File(logFile);
                    if (logFileObj.exists() && logFileObj.isFile()) {
                        // Get canonical path for duplicate detection
                        String canonicalPath = null;
                        try {
                            canonicalPath = getCanonicalPathOrThrow(logFileObj);
                        } catch (IOException e) {
                            String warning = "Skipping log file - cannot resolve canonical path: " + e.getMessage();
                            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(warning, e);
                            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warning);
                        }

                        if (canonicalPath != null) {
                            // Check if bundle size limit would be exceeded
                            if (totalBundleSize + logFileObj.length() > getMaxBundleSizeBytes()) {
                                String warning = "Skipping log file - would exceed bundle size limit of " +
                                            getMaxBundleSizeBytes() / 1024 / 1024 + "MB: " + logFile;
                                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(warning);
                                Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warning);
                            } else {
                                // Get filename for zip entry
                                String fileName = logFileObj.getName();
                                try {
                                    long logFileSize = addFileToZip(zos, logFile, fileName);
                                    totalBundleSize += logFileSize;
                                    addedFiles.add(canonicalPath);
                                    String fineMessage = "Added log file to troubleshooting bundle: " + logFile;
                                    Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(fineMessage);
                                    Scope.getCurrentScope().getUI().sendMessage(fineMessage);
                                } catch (IOException e) {
                                    String warning = "Skipping log file - " + e.getMessage();
                                    Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(warning);
                                    Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warning);
                                }
                            }
                        }
                    } else {
                        // Log file doesn't exist; just fine level, not our problem
                        String sendMessage =  "Log file not found or not accessible: " + logFile ;
                        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(sendMessage);
                        Scope.getCurrentScope().getUI().sendMessage(sendMessage);
                    }
                } else {
                    // No log file configured
                    String sendMessage = "No log file configured to include in troubleshooting bundle";
                    Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(sendMessage);
                    Scope.getCurrentScope().getUI().sendMessage(sendMessage);
                }
            }

            // Add files from additional files directory (if configured)
            addAdditionalFilesFromDirectory(zos, addedFiles, totalBundleSize);

            zos.finish();
        }
    }

    /**
     * Adds files from the configured additional files directory to the ZIP bundle.
     * All files in the directory (non-recursive) are added to an 'additional-files' folder in the bundle.
     * Only top-level files are included; subdirectories are skipped.
     *
     * @param zos the ZIP output stream
     * @param addedFiles set of canonical file paths already added (for duplicate detection)
     * @param currentBundleSize the current total bundle size in bytes
     * @return the updated total bundle size
     */
    private static long addAdditionalFilesFromDirectory(ZipOutputStream zos, Set<String> addedFiles, long currentBundleSize) {
        long totalBundleSize = currentBundleSize;

        try {
            String additionalFilesDir = TroubleshootingConfiguration.ADDITIONAL_FILES_DIRECTORY.getCurrentValue();
            if (additionalFilesDir == null || additionalFilesDir.trim().isEmpty()) {
                return totalBundleSize; // no additional files directory configured
            }

            File dir = new File(additionalFilesDir);
            if (!dir.exists() || !dir.isDirectory()) {
                String warning = "Additional files directory not found or not a directory: " + additionalFilesDir;
                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(warning);
                Scope.getCurrentScope().getUI().sendMessage(warning);
                return totalBundleSize;
            }

            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                String message = "No files found in additional files directory: " + additionalFilesDir;
                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(message);
                Scope.getCurrentScope().getUI().sendMessage(message);
                return totalBundleSize;
            }

            int addedCount = 0;
            int skippedCount = 0;

            for (File file : files) {
                // Skip directories; only add top-level files
                if (!file.isFile()) {
                    continue;
                }

                try {
                    // Get canonical path for duplicate detection
                    String canonicalPath = getCanonicalPathOrThrow(file);

                    // Check for duplicates
                    if (addedFiles.contains(canonicalPath)) {
                        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(
                                "Skipping duplicate file: " + file.getName());
                        skippedCount++;
                        continue;
                    }

                    // Check if adding this file would exceed the bundle size limit
                    if (totalBundleSize + file.length() > getMaxBundleSizeBytes()) {
                        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                                "Skipping file - would exceed bundle size limit: " + file.getName());
                        skippedCount++;
                        continue;
                    }

                    // Add to ZIP with folder prefix
                    String entryName = "additional-files/" + file.getName();
                    long fileSize = addFileToZip(zos, file.getAbsolutePath(), entryName);
                    totalBundleSize += fileSize;
                    addedFiles.add(canonicalPath);
                    addedCount++;

                } catch (IOException e) {
                    Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                            "Failed to add file to bundle: " + file.getName() + " - " + e.getMessage());
                }
            }

            if (addedCount > 0 || skippedCount > 0) {
                String summary = "Added " + addedCount + " additional file(s) from directory: " + additionalFilesDir;
                if (skippedCount > 0) {
                    summary += " (skipped " + skippedCount + " files due to size limits)";
                }
                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(summary);
                Scope.getCurrentScope().getUI().sendMessage(summary);
            }

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                    "Failed to add additional files from directory: " + e.getMessage(), e);
        }

        return totalBundleSize;
    }

    /**
     * Adds a file to the ZIP archive with the specified entry name.
     *
     * @param zos the ZIP output stream
     * @param filePath the path to the file to add
     * @param entryName the name of the entry in the ZIP
     * @return the size of the file in bytes
     * @throws IOException if there's an issue reading the file or adding it to the ZIP
     */
    private static long addFileToZip(ZipOutputStream zos, String filePath, String entryName) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IOException("File not found: " + filePath);
        }

        // Check file size limit
        long fileSize = file.length();
        long maxSize = getMaxFileSizeBytes();
        if (fileSize > maxSize) {
            String warning = "Skipping file - exceeds maximum file size of " +
                        maxSize / 1024 / 1024 + "MB: " + filePath +
                        " (size: " + fileSize / 1024 / 1024 + "MB)";
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(warning);
            throw new IOException(warning);
        }

        ZipEntry zipEntry = new ZipEntry(entryName);
        zos.putNextEntry(zipEntry);

        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
        }

        zos.closeEntry();
        return fileSize;
    }

    /**
     * Writes Liquibase version and environment information.
     */
    private static void writeVersionAndEnvironment(PrintWriter writer) {
        writer.println("## LIQUIBASE VERSION AND ENVIRONMENT");
        writer.println(SEPARATOR);

        RuntimeInfo runtimeInfo = new RuntimeInfo();
        writer.println("Liquibase Version: " + runtimeInfo.getLiquibaseVersion());
        writer.println("Build Info: " + LiquibaseUtil.getBuildVersionInfo());
        writer.println();

        writer.println("Operating System: " + runtimeInfo.getOs());
        writer.println("OS Version: " + System.getProperty("os.version"));
        writer.println("OS Architecture: " + System.getProperty("os.arch"));
        writer.println();

        writer.println("Java Version: " + runtimeInfo.getJavaVersion());
        writer.println("Java Vendor: " + System.getProperty("java.vendor"));
        writer.println("Java Home: " + System.getProperty("java.home"));
        writer.println();

        writer.println("System Username: " + runtimeInfo.getSystemUsername());
        writer.println("Hostname: " + runtimeInfo.getHostname());
        writer.println("Working Directory: " + System.getProperty("user.dir"));
        writer.println();
    }

    /**
     * Obfuscates sensitive values in CLI arguments.
     *
     * @param arguments the command line arguments to obfuscate
     * @param compiledPatterns pre-compiled regex patterns used to identify sensitive data
     * @return an obfuscated version of the arguments
     */
    private static String[] obfuscateCliArguments(String[] arguments, List<Pattern> compiledPatterns) {
        if (arguments == null || arguments.length == 0 || compiledPatterns.isEmpty()) {
            return arguments;
        }

        String[] obfuscated = new String[arguments.length];

        for (int i = 0; i < arguments.length; i++) {
            String arg = arguments[i];

            if (arg == null) {
                obfuscated[i] = null;
                continue;
            }

            // Handle key=value format (e.g., --password=secret or password=encoded)
            if (arg.contains("=")) {
                String[] parts = arg.split("=", 2);
                if (parts.length == 2) {
                    String key = parts[0];
                    String value = parts[1];

                    // Check if the key is sensitive using pre-compiled patterns
                    if (isSensitiveProperty(key, compiledPatterns)) {
                        obfuscated[i] = key + "=" + OBFUSCATED_VALUE;
                        continue;
                    }

                    // Check for passwords and sensitive data embedded in values such as URLs
                    // Examples: ?password=secret123, ?user=admin&password=secret456
                    String lowerValue = value.toLowerCase();
                    if (lowerValue.contains("password=") || lowerValue.contains("pwd=") ||
                                lowerValue.contains("apikey=") || lowerValue.contains("api-key=") ||
                                lowerValue.contains("api_key=") ||
                                lowerValue.contains("secret=") || lowerValue.contains("token=") ||
                                lowerValue.contains("accesskey=") || lowerValue.contains("access-key=") ||
                                lowerValue.contains("access_key=")) {
                        // Obfuscate individual parameters within the value
                        String obfuscatedValue = value
                                    .replaceAll("(?i)(password=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(pwd=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(apiKey=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(apikey=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(api-key=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(api_key=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(secret=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(token=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(accessKey=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(accesskey=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(access-key=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                                    .replaceAll("(?i)(access_key=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE);
                        obfuscated[i] = key + "=" + obfuscatedValue;
                        continue;
                    }
                }
            }

            // Handle -- or - prefix arguments (e.g., --password value or -P value)
            if (arg.startsWith("--") || arg.startsWith("-")) {
                if (!arg.contains("=") && isSensitiveProperty(arg, compiledPatterns)) {
                    // Keep the flag but obfuscate the next value if it exists (using pre-compiled patterns)
                    obfuscated[i] = arg;
                    if (i + 1 < arguments.length && arguments[i + 1] != null && !arguments[i + 1].startsWith("-")) {
                        i++;
                        obfuscated[i] = OBFUSCATED_VALUE;
                    }
                    continue;
                }
            }

            // Keep non-sensitive arguments as-is
            obfuscated[i] = arg;
        }

        return obfuscated;
    }

    /**
     * Writes command execution information including full CLI command and command details.
     */
    private static void writeCommandInformation(PrintWriter writer, CommandScope commandScope) {
        writer.println("## COMMAND EXECUTION INFORMATION");
        writer.println(SEPARATOR);

        // Get the command arguments from the current scope
        String[] commandArguments = Scope.getCurrentScope().get("commandArguments", String[].class);
        if (commandArguments != null && commandArguments.length > 0) {
            List<Pattern> sensitivePatterns = getSensitivePatterns();
            String[] obfuscatedArgs = obfuscateCliArguments(commandArguments, sensitivePatterns);
            String fullCommand = "liquibase " + String.join(" ", obfuscatedArgs);
            writer.println("Full CLI Command: " + fullCommand);
        } else {
            writer.println("Full CLI Command: Not available (may have been executed programmatically)");
        }
        writer.println();

        // Command name and description
        if (commandScope != null && commandScope.getCommand() != null) {
            String[] commandNameArray = commandScope.getCommand().getName();
            String commandName = commandNameArray != null ? StringUtil.join(commandNameArray, " " ) : "[unknown]";
            writer.println("Command Name: " + commandName);

            String commandDescription = commandScope.getCommand().getShortDescription();
            if (commandDescription == null) {
                commandDescription = "[no description]";
            }
            writer.println("Command Description: " + commandDescription);
        } else {
            writer.println("Command Name: [not available]");
            writer.println("Command Description: [not available]");
        }
        writer.println();
    }

    /**
     * Writes Liquibase configuration with obfuscation for sensitive properties.
     */
    private static void writeLiquibaseConfiguration(PrintWriter writer) {
        writer.println("## LIQUIBASE CONFIGURATION");
        writer.println(SEPARATOR);

        SortedSet<ConfigurationDefinition<?>> definitions = Scope.getCurrentScope()
                .getSingleton(LiquibaseConfiguration.class)
                .getRegisteredDefinitions(true);

        List<Pattern> sensitivePatterns = getSensitivePatterns();

        for (ConfigurationDefinition<?> definition : definitions) {
            try {
                ConfiguredValue<?> configuredValue = definition.getCurrentConfiguredValue();
                String key = definition.getKey();
                Object value = configuredValue.getValue();

                writer.print(key + " = ");

                if (value == null) {
                    writer.println("[not set]");
                } else {
                    if (isSensitiveProperty(key, sensitivePatterns)) {
                        writer.println(OBFUSCATED_VALUE);
                    } else {
                        writer.println(value);
                    }
                }

                // Show source if value was not default
                // If value was not found, they already have that from defaults
                // If value was found, but the default value was used, no need to double up
                if (configuredValue.found() && !configuredValue.wasDefaultValueUsed()) {
                    writer.println("    Source: " + configuredValue.getProvidedValue().getSourceDescription());
                }
            } catch (Exception e) {
                writer.println("    [Error reading configuration: " + e.getMessage() + "]");
            }
        }
        writer.println();
    }

    /**
     * Writes Java system properties with obfuscation for sensitive values.
     */
    private static void writeSystemProperties(PrintWriter writer) {
        if (!TroubleshootingConfiguration.INCLUDE_SYSTEM_PROPERTIES.getCurrentValue()) {
            writer.println("## JAVA SYSTEM PROPERTIES");
            writer.println(SEPARATOR);
            writer.println("[Skipped - includeSystemProperties is disabled]");
            writer.println();
            return;
        }
        writer.println("## JAVA SYSTEM PROPERTIES");
        writer.println(SEPARATOR);

        List<Pattern> sensitivePatterns = getSensitivePatterns();
        Properties sysProps = System.getProperties();
        TreeMap<String, String> sortedProps = new TreeMap<>();

        // Get commandArguments from scope once for reuse
        String[] argvFromScope = Scope.getCurrentScope().get("commandArguments", String[].class);

        for (Map.Entry<Object, Object> entry : sysProps.entrySet()) {
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());

            // Special handling for sun.java.command - reconstruct internal args array format
            if ("sun.java.command".equals(key) && argvFromScope != null && argvFromScope.length > 0) {
                String reconstructedCommand = reconstructSunJavaCommand(value, argvFromScope, sensitivePatterns);
                sortedProps.put(key, reconstructedCommand);
            }
            // Special handling for values that look like command-line arguments
            else if (valueContainsSensitiveArgumentPatterns(value) && !isSensitiveProperty(key, sensitivePatterns)) {
                String obfuscatedValue = obfuscateCommandLineArguments(value, sensitivePatterns);
                sortedProps.put(key, obfuscatedValue);
            } else if (isSensitiveProperty(key, sensitivePatterns)) {
                sortedProps.put(key, OBFUSCATED_VALUE);
            } else {
                sortedProps.put(key, value);
            }
        }

        for (Map.Entry<String, String> entry : sortedProps.entrySet()) {
            writer.println(entry.getKey() + " = " + entry.getValue());
        }
        writer.println();
    }

    /**
     * Checks if a value contains patterns that suggest it contains sensitive command-line arguments.
     * This includes values that look like they contain command-line parameters with sensitive data.
     */
    private static boolean valueContainsSensitiveArgumentPatterns(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }

        // Look for patterns like "--param value" or "-param value" where param suggests sensitive data
        String sensitiveKeywords = "password|pwd|secret|token|key|credential|auth|apikey|api-key|api_key|access-key|access_key|accesskey";
        String pattern = "(?i).*(?:-{1,2}\\w*(?:" + sensitiveKeywords + ")\\w*\\b|\\w*(?:" + sensitiveKeywords + ")\\w*[=:]).*";

        return value.matches(pattern);
    }

    /**
     * Reconstructs the sun.java.command property using the current scope's commandArguments.
     * Format: "<main-class> <obfuscated-args>"
     */
    private static String reconstructSunJavaCommand(String originalValue, String[] argv, List<Pattern> patterns) {
        // Obfuscate the args just like we do for the "Full CLI Command" line
        String[] obfuscatedArgv = obfuscateCliArguments(argv, patterns);
        String obfuscatedArgvJoined = String.join(" ", obfuscatedArgv);

        // Extract the main class name (everything before first space)
        int firstSpace = originalValue.indexOf(' ');
        if (firstSpace > 0) {
            String mainClass = originalValue.substring(0, firstSpace);
            return mainClass + " " + obfuscatedArgvJoined;
        }

        return originalValue; // Fallback if format doesn't match
    }

    /**
     * Obfuscates command line arguments that appear within a string value.
     *
     * @param value the string value that may contain command line arguments
     * @param compiledPatterns pre-compiled regex patterns used to identify sensitive data
     * @return the value with sensitive command line arguments obfuscated
     */
    private static String obfuscateCommandLineArguments(String value, List<Pattern> compiledPatterns) {
        if (value == null || value.trim().isEmpty() || compiledPatterns.isEmpty()) {
            return value;
        }

        // Split the value into tokens and process them
        String[] tokens = value.split("\\s+");
        String[] obfuscatedTokens = obfuscateCliArguments(tokens, compiledPatterns);

        // Join back together
        return String.join(" ", obfuscatedTokens);
    }

    /**
     * Writes environment variables with obfuscation for sensitive values.
     */
    private static void writeEnvironmentVariables(PrintWriter writer) {
        if (!TroubleshootingConfiguration.INCLUDE_ENVIRONMENT_VARIABLES.getCurrentValue()) {
            writer.println("## ENVIRONMENT VARIABLES");
            writer.println(SEPARATOR);
            writer.println("[Skipped - includeEnvironmentVariables is disabled]");
            writer.println();
            return;
        }
        writer.println("## ENVIRONMENT VARIABLES");
        writer.println(SEPARATOR);

        List<Pattern> sensitivePatterns = getSensitivePatterns();
        Map<String, String> env = System.getenv();
        TreeMap<String, String> sortedEnv = new TreeMap<>(env);

        for (Map.Entry<String, String> entry : sortedEnv.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            writer.print(key + " = ");
            if (isSensitiveProperty(key, sensitivePatterns)) {
                writer.println(OBFUSCATED_VALUE);
            } else {
                writer.println(value);
            }
        }
        writer.println();
    }

    /**
     * Writes logging configuration.
     */
    private static void writeLogConfiguration(PrintWriter writer) {
        writer.println("## LOGGING CONFIGURATION");
        writer.println(SEPARATOR);

        Level logLevel = LiquibaseCommandLineConfiguration.LOG_LEVEL.getCurrentValue();
        writer.println("Log Level: " + (logLevel != null ? logLevel.getName() : "OFF"));

        String logFile = LiquibaseCommandLineConfiguration.LOG_FILE.getCurrentValue();
        writer.println("Log File: " + (logFile != null ? logFile : "[not set]"));

        String logChannels = LiquibaseCommandLineConfiguration.LOG_CHANNELS.getCurrentValue();
        writer.println("Log Channels: " + (logChannels != null ? logChannels : "[not set]"));

        writer.println();
    }

    /**
     * Gets the compiled sensitive property patterns, using cache if available.
     * Patterns are recompiled only when the configuration value changes.
     *
     * @return list of compiled wildcard -> regex patterns
     */
    private static List<Pattern> getSensitivePatterns() {
        String currentConfig = TroubleshootingConfiguration.SENSITIVE_PROPERTY_PATTERNS.getCurrentValue();

        // If the configured value is empty, use hardcoded fallback values
        if (currentConfig == null || currentConfig.trim().isEmpty()) {
            currentConfig = "*password*,*secret*,*key*,*token*,*credential*,*auth*,*api*key*,*access*key*,*username*";
        }

        if (cachedSensitivePatterns != null && currentConfig.equals(cachedPatternsConfig)) {
            return cachedSensitivePatterns;
        }

        List<Pattern> patterns = new ArrayList<>();
        String[] patternStrings = currentConfig.split(",");

        for (String patternString : patternStrings) {
            String trimmed = patternString.trim().toLowerCase();
            if (trimmed.isEmpty()) {
                continue;
            }

            try {
                Pattern compiled = compileWildcardPattern(trimmed);
                if (compiled != null) {
                    patterns.add(compiled);
                }
            } catch (Exception e) {
                // Skip invalid patterns
                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(
                            "Skipping invalid pattern: " + trimmed);
            }
        }

        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(
                    "Compiled " + patterns.size() + " sensitive property patterns for obfuscation");

        // Update cache
        cachedPatternsConfig = currentConfig;
        cachedSensitivePatterns = patterns;

        return patterns;
    }

    /**
     * Compiles a wildcard pattern where * is converted to .* and other characters are escaped.
     * Returns null if the pattern is invalid or potentially malicious.
     *
     * @param wildcardPattern the pattern using * as wildcard and . as literal dot
     * @return compiled Pattern object with case-insensitive matching, or null if invalid
     */
    private static Pattern compileWildcardPattern(String wildcardPattern) {
        if (wildcardPattern == null || wildcardPattern.isEmpty()) {
            return null;
        }

        // Validate pattern - only allow alphanumeric, *, ., _, -, and no other special characters
        if (!wildcardPattern.matches("[a-z0-9*._-]+")) {
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                        "Ignoring invalid sensitive property pattern: " + wildcardPattern);
            return null;
        }

        // Reject patterns with excessive wildcards that could cause performance issues
        if (wildcardPattern.contains("***")) {
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                        "Ignoring potentially malicious pattern with excessive wildcards: " + wildcardPattern);
            return null;
        }

        try {
            // Escape special regex characters except *
            String regex = wildcardPattern
                        .replace("\\", "\\\\")
                        .replace(".", "\\.")
                        .replace("+", "\\+")
                        .replace("?", "\\?")
                        .replace("^", "\\^")
                        .replace("$", "\\$")
                        .replace("(", "\\(")
                        .replace(")", "\\)")
                        .replace("[", "\\[")
                        .replace("]", "\\]")
                        .replace("{", "\\{")
                        .replace("}", "\\}")
                        .replace("|", "\\|")
                        .replace("*", ".*");

            // Compile with case-insensitive matching
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                        "Error compiling pattern '" + wildcardPattern + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks if a property key matches any of the sensitive patterns.
     *
     * @param propertyKey the property key to check
     * @param compiledPatterns pre-compiled patterns to match against
     * @return true if the property should be obfuscated
     */
    private static boolean isSensitiveProperty(String propertyKey, List<Pattern> compiledPatterns) {
        if (propertyKey == null || compiledPatterns.isEmpty()) {
            return false;
        }

        String lowerKey = propertyKey.toLowerCase();

        for (Pattern pattern : compiledPatterns) {
            if (pattern.matcher(lowerKey).matches()) {
                return true;
            }
        }

        return false;
    }
}
