package com.raltetor.svassist.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * File, path, resource and string helpers.
 */
public class EcEclipseUtils {

	public static final IProgressMonitor NPM = new NullProgressMonitor();

	/** Extensions of VHDL source files */
	private static final String[] VHDL_EXTENSIONS = { ".vhd", ".vhdl" };

	/** Characters that make a Tcl list element need quoting */
	private static final String TCL_SPECIALS = " \t\n\r{}[]$\"\\;";

	/** Start of the running benchmark of the thread */
	private static final ThreadLocal<Long> benchmarkStart = new ThreadLocal<Long>();

	/**
	 * @return the location of the resource as an OS path, or null if it has none
	 */
	public static String getPath(IResource resource) {
		IPath location = resource.getLocation();
		if (location == null) {
			return null;
		}
		return location.toOSString();
	}

	public static IPath getPath(String path) {
		return Path.fromOSString(path);
	}

	/**
	 * Deletes the file (a folder only when it is empty).
	 */
	public static void delete(String path) {
		new File(path).delete();
	}

	/**
	 * @return the status message followed by the messages of its error children
	 */
	public static String getStatusErrorMessage(IStatus status) {
		if (status == null) {
			return null;
		}
		StringBuilder message = new StringBuilder(status.getMessage());
		for (IStatus child : status.getChildren()) {
			if (child.getSeverity() == IStatus.ERROR) {
				message.append(System.lineSeparator()).append(getStatusErrorMessage(child));
			}
		}
		return message.toString();
	}

	public static boolean isValidNonWhiteString(String string) {
		return string != null && !string.trim().isEmpty();
	}

	public static String getPathSeparator() {
		return File.separator;
	}

	public static boolean isVHDLFile(String filePath) {
		if (filePath == null) {
			return false;
		}
		String path = filePath.toLowerCase(Locale.ROOT);
		for (String extension : getAllowedVHDLExtensions()) {
			if (path.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	public static String[] getAllowedVHDLExtensions() {
		return VHDL_EXTENSIONS.clone();
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * @return the parts of the text the regular expression matches, in order
	 */
	public static Vector<String> findByRegularExpression(String text, String regex) {
		Vector<String> matches = new Vector<String>();
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			matches.add(matcher.group());
		}
		return matches;
	}

	/**
	 * Logs an error met while reading a vendor's (IP, tool) files.
	 */
	public static void logVendorError(String message, Exception exception) {
		EcLog.exception(message, exception);
	}

	/**
	 * @return the strings as Tcl list elements (quoted where needed)
	 */
	public static String[] arrayToTclList(String[] array) {
		if (array == null) {
			return null;
		}
		String[] elements = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			elements[i] = toTclListElement(array[i]);
		}
		return elements;
	}

	/**
	 * @return the strings as one Tcl list
	 */
	public static String arrayToTclListString(String[] array) {
		if (array == null) {
			return null;
		}
		return String.join(" ", arrayToTclList(array));
	}

	private static String toTclListElement(String string) {
		if (string.isEmpty()) {
			return "{}";
		}
		boolean special = false;
		int depth = 0;
		for (char c : string.toCharArray()) {
			special |= TCL_SPECIALS.indexOf(c) >= 0;
			if (c == '{') {
				depth++;
			} else if (c == '}' && --depth < 0) {
				break;
			}
		}
		if (!special) {
			return string;
		}
		if (depth == 0 && !string.endsWith("\\")) {
			return "{" + string + "}";
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : string.toCharArray()) {
			if (TCL_SPECIALS.indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c == '\n' ? 'n' : c == '\r' ? 'r' : c == '\t' ? 't' : c);
		}
		return escaped.toString();
	}

	public static boolean isAbsolute(String path) {
		return path != null && new File(path).isAbsolute();
	}

	/**
	 * @return the content of the file, or null if it cannot be read
	 */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()));
		} catch (IOException e) {
			EcLog.exception(e);
			return null;
		}
	}

	public static IResource resolvePath(String path, IProject project, IWorkspace workspace) {
		return resolvePath(path, project, workspace, null);
	}

	/**
	 * Finds the workspace resource (linked resources included) at a file-system path,
	 * preferring one of the given project.
	 * 
	 * @param hasLinksOut if not null, its first element is set to true when a resource found is linked
	 * @return the resource, or null if no workspace resource lies at the path
	 */
	public static IResource resolvePath(String path, IProject project, IWorkspace workspace, boolean[] hasLinksOut) {
		IPath location = Path.fromOSString(path);
		if (!location.isAbsolute()) {
			return null;
		}
		IWorkspaceRoot root = workspace.getRoot();
		IResource[] resources = root.findFilesForLocationURI(location.toFile().toURI());
		if (resources.length == 0) {
			resources = root.findContainersForLocationURI(location.toFile().toURI());
		}
		IResource found = null;
		for (IResource resource : resources) {
			if (hasLinksOut != null && resource.isLinked(IResource.CHECK_ANCESTORS)) {
				hasLinksOut[0] = true;
			}
			if (found == null || (resource.getProject() != null && resource.getProject().equals(project)
					&& !project.equals(found.getProject()))) {
				found = resource;
			}
		}
		return found;
	}

	/**
	 * Starts timing a benchmark of the current thread, when debug messages are logged.
	 * 
	 * @return true if the benchmark runs (then end it with endBenchmark)
	 */
	public static boolean accumulateBenchmark(String name) {
		if (!EcLog.isDebugEnabled()) {
			return false;
		}
		EcLog.debug(name);
		benchmarkStart.set(System.currentTimeMillis());
		return true;
	}

	/**
	 * Logs the time since the benchmark of the current thread started.
	 */
	public static void endBenchmark(String name) {
		Long start = benchmarkStart.get();
		benchmarkStart.remove();
		if (start != null) {
			EcLog.debug(name + " " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	/**
	 * @return the file part of an object URI (file#fragment)
	 */
	public static String getFilePathFromEObjectURI(String uri) {
		int index = uri.indexOf('#');
		if (index < 0) {
			return uri;
		}
		return uri.substring(0, index);
	}
}
