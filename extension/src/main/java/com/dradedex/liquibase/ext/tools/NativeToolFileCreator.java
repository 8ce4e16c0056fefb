package com.dradedex.liquibase.ext.tools;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.CommandExecutionException;
import liquibase.logging.Logger;
import liquibase.util.FilenameUtil;
import liquibase.util.StringUtil;

/**
 * Container class for storing state related to native tool files (e.g. spool,
 * sql, log) to be created.
 */
public class NativeToolFileCreator {
	
	public static final Pattern EXTENSION_PATTERN = Pattern.compile(".*(\\..*)$");
	private final ChangeSet changeSet;
	private final String tempFilenameOverride;
	private final String pathOverride;
	private final boolean overwriteFile;
	private final boolean keepFile;
	private final String integrationDisplayName;
	private final String keepTempOverwriteConfigKey;

	public NativeToolFileCreator(ChangeSet changeSet, String tempFilenameOverride, String pathOverride,
			boolean overwriteFile, boolean keepFile, String integrationDisplayName,
			String keepTempOverwriteConfigKey) {
		this.changeSet = changeSet;
		this.tempFilenameOverride = FilenameUtil.sanitizeFileName(tempFilenameOverride);
		this.pathOverride = pathOverride;
		this.overwriteFile = overwriteFile;
		this.keepFile = keepFile;
		this.integrationDisplayName = integrationDisplayName;
		this.keepTempOverwriteConfigKey = keepTempOverwriteConfigKey;

	}

	public enum FileTypeEnum {
		spool(".spool"), sql(".sql"), log(".log");
		public final String extension;
		private FileTypeEnum(String extension) {
			this.extension = extension;
		}
	}

	/**
	 * Generate a temporary file based on file type, appending the extension
	 * matching the file type to the filename.
	 * 
	 * @param fileType
	 *            spool, sql or log file type
	 * @return File
	 * @throws Exception
	 * 
	 */
	public File generateTemporaryFile(FileTypeEnum fileType) throws Exception {
		return generateTemporaryFile(fileType, true);
	}

	/**
	 * Generate a temporary file based on file type and whether to append the 
	 * extension matching the file type to an overridden filename.
	 * 
	 * @param fileType
	 *            spool, sql or log file type
	 * @param allowAppendExtension
	 *            add the extension matching the file type to the filename 
	 * @return File
	 * @throws Exception
	 * 
	 */
	public File generateTemporaryFile(FileTypeEnum fileType,boolean allowAppendExtension) throws Exception {
		Logger log = Scope.getCurrentScope().getLog(getClass());
		String tempFileName = "liquibase-" + fileType.toString() + "-" + changeSet.getId() + "-" + changeSet.getAuthor()
				+ "-";
		if (StringUtil.isNotEmpty(this.tempFilenameOverride)) {
			tempFileName = this.tempFilenameOverride;
		}
		tempFileName = FilenameUtil.sanitizeFileName(tempFileName);
		log.info("Creating temporary " + fileType + " file for '" + tempFileName + "'");

		String extension=allowAppendExtension ? fileType.extension: "";
		if (StringUtil.isEmpty(pathOverride)) {
			final String tempDirectoryPath = System.getProperty("java.io.tmpdir");
			if (StringUtil.isEmpty(this.tempFilenameOverride)) {
				return deleteFileOnExitIfNeeded(File.createTempFile(tempFileName, fileType.extension), this.keepFile);
			}
			File f = new File(tempDirectoryPath, this.tempFilenameOverride + extension);
			return deleteFileOnExitIfNeeded(safelyCreateNewFile(f, this.overwriteFile, fileType), this.keepFile);
		}
		File parentDirectory = new File(pathOverride);
		boolean wasDirectoryCreated = parentDirectory.mkdirs();

		if (!this.keepFile && wasDirectoryCreated) {
			parentDirectory.deleteOnExit();
		}
		if (StringUtil.isEmpty(this.tempFilenameOverride)) {
			SecureRandom random = new SecureRandom();
			File f = new File(pathOverride, tempFileName + random.nextLong() + fileType.extension);
			return deleteFileOnExitIfNeeded(safelyCreateNewFile(f, this.overwriteFile, fileType), this.keepFile);
		}

		File f = new File(pathOverride, this.tempFilenameOverride + extension);
		return deleteFileOnExitIfNeeded(safelyCreateNewFile(f, this.overwriteFile, fileType), this.keepFile);
	}

	/**
	 * Create a new file, replacing an existing one only when overwriting is
	 * allowed.
	 * 
	 * @param f
	 *            a File
	 * @param shouldOverwriteFile
	 *            a boolean
	 * @return a File
	 * @throws IOException, CommandExecutionException
	 */
	private File safelyCreateNewFile(File f, Boolean shouldOverwriteFile, FileTypeEnum fileType)
			throws CommandExecutionException, IOException {
		if (!f.exists()) {
			return createNewFile(f);
		} else if (f.exists() && shouldOverwriteFile == null) {
			throw new CommandExecutionException("ERROR: Specified " + this.integrationDisplayName + " "
					+ fileType.name() + " file " + f.getAbsolutePath() + " already exists, and "
					+ this.keepTempOverwriteConfigKey + "=NULL. It is unclear whether the file should be overwritten."
					+ " To run this job, either adjust file name or path, or set " + this.keepTempOverwriteConfigKey + "=TRUE.");
		} else if (f.exists() && !shouldOverwriteFile) {
			throw new CommandExecutionException("ERROR: Specified " + this.integrationDisplayName + " "
					+ fileType.name() + " file " + f.getAbsolutePath() + " already exists, and "
					+ this.keepTempOverwriteConfigKey + "=FALSE. To run this job, either adjust file name or path,"
					+ " or set " + this.keepTempOverwriteConfigKey + "=TRUE.");
		} else {
			Scope.getCurrentScope().getUI().sendMessage(
					"WARNING: Specified " + this.integrationDisplayName + " " + fileType.name() + " file " + f.getAbsolutePath()
							+ " already existed, and was overwritten.");
			if (!f.delete()) {
				throw new CommandExecutionException("Failed to create file " + f.getAbsolutePath() + " after deleting existing file.");
			}
			return createNewFile(f);
		}
	}

	private File createNewFile(File f) throws IOException, CommandExecutionException {
		if(f.createNewFile()) {
			return f;
		}
		throw new CommandExecutionException("Failed to create file " + f.getAbsolutePath() + ".");
	}

	private File deleteFileOnExitIfNeeded(File f, Boolean keepFile) {
		if (!keepFile)
			f.deleteOnExit();
		return f;
	}
}
