/* Stand-in for the native engine's utilities (not served here): keeps the environment variables in
 * memory (seeded from the process environment), computes what is plain computation on paths and Tcl
 * values, and hands back the output of the last Tcl evaluation (see EcCoreNative). Vendor cache paths
 * and the preferences version are the engine's and are answered "". It is not the engine. */
package com.raltetor.svassist.core.dll;

import com.raltetor.svassist.core.jni.EcProjectNative;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EcUtilsNative {

	private static final EcUtilsNative instance = new EcUtilsNative();

	/** Environment variables, seeded from the process; tclsh runs with them (EcCoreNative) */
	static final Map<String, String> environment = Collections.synchronizedMap(new HashMap<>(System.getenv()));

	/** Output of the last Tcl evaluation (EcCoreNative) */
	static volatile String tclResult = "";

	/** $NAME or ${NAME} */
	private static final Pattern variablePattern = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

	/** Characters that need a Tcl value to be braced */
	private static final String tclSpecials = " \t\r\n{}[]$\";\\";

	public static EcUtilsNative getInstance() {
		return instance;
	}

	public String getEnvVarValue(String name) {
		String value = environment.get(name);
		return value == null ? "" : value;
	}

	public void setEnvVarValue(String name, String value) {
		environment.put(name, value);
	}

	/**
	 * @return true when both paths name the same file.
	 */
	public boolean areSameFiles(String path1, String path2) {
		if (path1 == null || path2 == null) {
			return false;
		}
		try {
			return new File(path1).getCanonicalFile().equals(new File(path2).getCanonicalFile());
		} catch (IOException e) {
			return new File(path1).getAbsoluteFile().equals(new File(path2).getAbsoluteFile());
		}
	}

	/**
	 * @return true when files can be created in the folder (or in its nearest existing parent).
	 */
	public boolean canCreateNewFiles(String path) {
		if (path == null) {
			return false;
		}
		File folder = new File(path).getAbsoluteFile();
		while (folder != null && !folder.exists()) {
			folder = folder.getParentFile();
		}
		return folder != null && folder.isDirectory() && folder.canWrite();
	}

	/**
	 * Replaces the environment variables in the path and makes it absolute against the reference
	 * path, else against the reference (an environment variable, a project name or a folder).
	 */
	public String hardenAndMakeAbsolutePath(String path, String referencePath, String referenceVariable) {
		String hardened = harden(path);
		if (hardened.isEmpty() || new File(hardened).isAbsolute()) {
			return hardened;
		}
		String base = harden(referencePath);
		if (base.isEmpty() && referenceVariable != null && !referenceVariable.isEmpty()) {
			if (environment.get(referenceVariable) != null) {
				base = environment.get(referenceVariable);
			} else if (EcProjectNative.getInstance().projectExists(referenceVariable)) {
				base = EcProjectNative.getInstance().getProjectLocation(referenceVariable);
			} else {
				base = referenceVariable;
			}
		}
		return Paths.get(base).toAbsolutePath().resolve(hardened).normalize().toString();
	}

	/**
	 * Replaces the environment variables in a path read from or written to the preferences.
	 */
	public String hardenPathFromPrefs(String path, String folder, String scope, boolean store) {
		return harden(path);
	}

	/**
	 * Writes the path with the given variable ($NAME) or relative to the reference path when it lies
	 * under one of them, else unchanged.
	 */
	public String softenUsingSpecificVariable(String path, String referencePath, String variable) {
		String value = environment.get(variable);
		if (isUnder(path, value)) {
			String rest = Paths.get(value).normalize().relativize(Paths.get(path).normalize()).toString();
			return rest.isEmpty() ? "$" + variable : "$" + variable + File.separator + rest;
		}
		if (isUnder(path, referencePath)) {
			return Paths.get(referencePath).relativize(Paths.get(path)).toString();
		}
		return path;
	}

	/**
	 * @return the environment variable naming the longest folder the path lies under, or "".
	 */
	public String getSofteningVariable(String path) {
		String result = "";
		int length = 0;
		synchronized (environment) {
			for (Map.Entry<String, String> entry : environment.entrySet()) {
				if (entry.getValue().length() > length && isUnder(path, entry.getValue())) {
					result = entry.getKey();
					length = entry.getValue().length();
				}
			}
		}
		return result;
	}

	public String getPrefsVersion() {
		return "";
	}

	public String getXilinxCachePath() {
		return "";
	}

	public String getLiberoCachePath() {
		return "";
	}

	public String convertListToTclFormat(String[] list) {
		List<String> values = new ArrayList<>();
		for (String value : list) {
			values.add(convertValueToTclFormat(value));
		}
		return String.join(" ", values);
	}

	public String convertPathToTclFormat(String filePath, String fileExtensions, String socPlatform) {
		return convertValueToTclFormat(filePath.replace('\\', '/'));
	}

	public String convertValueToTclFormat(String value) {
		if (value.isEmpty()) {
			return "{}";
		}
		for (char c : value.toCharArray()) {
			if (tclSpecials.indexOf(c) >= 0) {
				return "{" + value + "}";
			}
		}
		return value;
	}

	public String getTCLResultAsString() {
		return tclResult;
	}

	public String[] getTCLResultAsStringArray() {
		return splitTclList(tclResult);
	}

	public Object[] getTCLResultAsObjectArray() {
		String[] items = splitTclList(tclResult);
		return Arrays.copyOf(items, items.length, Object[].class);
	}

	private static String harden(String path) {
		if (path == null) {
			return "";
		}
		Matcher matcher = variablePattern.matcher(path);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			String value = environment.get(name);
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * @return true when the path is the absolute folder or lies under it.
	 */
	private static boolean isUnder(String path, String folder) {
		if (path == null || folder == null || folder.isEmpty() || !new File(folder).isAbsolute()) {
			return false;
		}
		Path folderPath = Paths.get(folder).normalize();
		return folderPath.getNameCount() > 0 && Paths.get(path).normalize().startsWith(folderPath);
	}

	/**
	 * Splits a Tcl list into its elements: braced, quoted and bare words, a backslash keeps the next
	 * character.
	 */
	private static String[] splitTclList(String list) {
		List<String> items = new ArrayList<>();
		int length = list.length();
		int i = 0;
		while (true) {
			while (i < length && Character.isWhitespace(list.charAt(i))) {
				i++;
			}
			if (i >= length) {
				break;
			}
			StringBuilder item = new StringBuilder();
			char c = list.charAt(i);
			if (c == '{') {
				int depth = 1;
				for (i++; i < length; i++) {
					c = list.charAt(i);
					if (c == '{') {
						depth++;
					} else if (c == '}' && --depth == 0) {
						i++;
						break;
					}
					item.append(c);
				}
			} else {
				char end = c == '"' ? '"' : 0;
				if (end != 0) {
					i++;
				}
				for (; i < length; i++) {
					c = list.charAt(i);
					if (end != 0 ? c == end : Character.isWhitespace(c)) {
						break;
					}
					if (c == '\\' && i + 1 < length) {
						c = list.charAt(++i);
					}
					item.append(c);
				}
				if (end != 0) {
					i++;
				}
			}
			items.add(item.toString());
		}
		return items.toArray(new String[0]);
	}
}
