/* Stand-in for the native engine's design checker class (not served here): keeps in memory which
 * files the Java side excludes from the checks (black boxes) and their comments. The design checker
 * program is not served, so its environment is empty. It is not the engine. */
package com.raltetor.svassist.core.dll;

import java.util.HashMap;
import java.util.Map;

public class EcDesignCheckerNative {

	private static final EcDesignCheckerNative instance = new EcDesignCheckerNative();

	/** Excluded files and their comments, by project name */
	private final Map<String, Map<String, String>> excludedFiles = new HashMap<>();

	public static EcDesignCheckerNative getInstance() {
		return instance;
	}

	/**
	 * @return an empty command line and no environment pairs: the design checker is not served here.
	 */
	public String[] designCheckerEnv(String projectName, boolean forRun) {
		return new String[] { "", "" };
	}

	public synchronized void excludePathFromCheck(String projectName, String[] files, boolean exclude) {
		excludePathFromCheckWithComment(projectName, files, exclude, "");
	}

	public synchronized void excludePathFromCheckWithComment(String projectName, String[] files, boolean exclude,
			String comment) {
		Map<String, String> projectFiles = excludedFiles.computeIfAbsent(projectName, name -> new HashMap<>());
		for (String file : files) {
			if (exclude) {
				projectFiles.put(file, comment);
			} else {
				projectFiles.remove(file);
			}
		}
	}

	/**
	 * @return the comment given when the file was excluded, or "".
	 */
	public synchronized String getExcludedFileComment(String file, String projectName) {
		Map<String, String> projectFiles = excludedFiles.get(projectName);
		if (projectFiles == null || projectFiles.get(file) == null) {
			return "";
		}
		return projectFiles.get(file);
	}
}
