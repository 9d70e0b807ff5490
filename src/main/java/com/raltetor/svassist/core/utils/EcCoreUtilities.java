package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.base.BaseElement;
import com.raltetor.svassist.common.lfk.LfkFeatureRegistry;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.cdt.VerilogLanguage;
import com.raltetor.svassist.core.dll.EcCoreNative;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.EcVirtualFolder;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.io.File;
import java.util.Arrays;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.internal.utils.FileUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The Class EcCoreUtilities.
 */
public class EcCoreUtilities {

	private static final String defaultLibrary, workDirectory;
	private final static String strings[];
	private static boolean resolvePathCheck;

	static {
		String decoded[] = new String[14];
		Arrays.fill(decoded, "");
		int count = 0;
		// First block of length-prefixed entries.
		String block = "";
		int blockLength = block.length();
		char entryLength = '\b';
		int position = -1;
		int key = 105;
		boolean lastBlock = false;

		EcCoreUtilities.setMode(0x4E);

		// Decode the strings and assign them to the array.
		while (blockLength > 0) {
			position++;
			decoded[count++] = decode(key,
					toCharArrayMasked(block.substring(position, position + entryLength)));
			if ((position += entryLength) < blockLength) {
				entryLength = block.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// Second block, decoded with another key.
			block = "";
			blockLength = block.length();
			entryLength = '\u001f';
			position = -1;
			key = 6;
			lastBlock = true;
		}

		strings = decoded;
		workDirectory = strings[2];
		defaultLibrary = strings[11];
		setResolvePathCheck(true);
	}

	/**
	 * Evaluate tcl script.
	 * 
	 * @param script
	 *            the TCL script.
	 * @return the object
	 */
	public static Object evaluate(String script) {
		return EcCoreUtilities.evaluate(script, false);
	}

	/**
	 * Sets the resolve path check.
	 * 
	 * @param check
	 *            the new resolve path check
	 */
	public static void setResolvePathCheck(boolean check) {
		EcCoreUtilities.resolvePathCheck = check;
	}

	/**
	 * Looks up the given variable through the native core utilities.
	 * 
	 * @param variable
	 *            the variable
	 * @return the core env value
	 */
	public static String getCoreEnvVariable(String variable) {
		return EcCoreNative.getInstance().getCoreEnvVariable(variable);
	}

	/**
	 * Gets the installation location.
	 * 
	 * @return the installation location
	 */
	public static String getInstallationLocation() {
		return getCoreEnvVariable(strings[4]);
	}

	/**
	 * Gets the RA Installation location.
	 * 
	 * @return the RA Installation location
	 */
	public static String getRAInstallationLocation() {
		return getInstallationLocation() + "" + strings[1];
	}

	/**
	 * Construct shell commands.
	 */
	public static void constructShellCommands() {
		new TclCommand(strings[5], true).evaluate();
	}

	/**
	 * Evaluate TCL script through the native core.
	 * 
	 * @param script
	 *            script information
	 * @param executionNeeded
	 *            Script's result expectation.
	 * 
	 * @return Object
	 */
	public static Object evaluate(String script, boolean executionNeeded) {
		return EcCoreNative.getInstance().evaluateTCLMethod(script, executionNeeded);
	}

	/**
	 * Evaluate the TCL script read from the given file.
	 * 
	 * @param file
	 *            the file
	 * 
	 * @return the object
	 */
	public static Object evaluate(File file) {
		return EcCoreUtilities.evaluate(file, false);
	}

	/**
	 * Evaluate the TCL script read from the given file.
	 * 
	 * @param file
	 *            the file
	 * @param executionNeeded
	 *            Script's result expectation.
	 * @return the object, or null if the file holds no script
	 */
	public static Object evaluate(File file, boolean executionNeeded) {
		Object object = null;
		String script = EcEclipseUtils.readFile(file.getAbsolutePath());
		if (EcEclipseUtils.isValidNonWhiteString(script)) {
			object = EcCoreUtilities.evaluate(script, executionNeeded);
		}
		return object;
	}

	/**
	 * Gets the file path of a verilog resource.
	 * 
	 * @param resource
	 *            the verilog model resource
	 * @return the file path
	 */
	public static String getFilePath(ICElement resource) {
		String filePath = null;
		if (resource instanceof BaseElement) {
			filePath = ((BaseElement) resource).getFilePath();
			if (filePath != null) {
				return filePath;
			}
		}
		IResource iResource = resource.getUnderlyingResource();
		IPath iPath = null;
		if (iResource != null) {
			iPath = iResource.getRawLocation();
		}
		return (iPath != null) ? iPath.toPortableString() : "";
	}

	/**
	 * Gives Verilog allowed file extensions.
	 * 
	 * @param defaultExtns
	 *            the default extensions
	 * @return the allowed verilog extensions
	 */
	public static String[] getAllowedVerilogExtensions(String defaultExtns) {
		return EcProjectNative.getInstance().getAllowedVerilogExtensions(defaultExtns);
	}

	/**
	 * Gives VHDL allowed file extensions.
	 * 
	 * @param defaultExtns
	 *            the default extensions
	 * @return the allowed vhdl extensions
	 */
	public static String[] getAllowedVHDLExtensions(String defaultExtns) {
		return EcProjectNative.getInstance().getAllowedVHDLExtensions(defaultExtns);
	}

	/**
	 * Hardens the given path and makes it absolute, using the reference path
	 * and reference variable.
	 * 
	 * @param path
	 *            the path
	 * @param referencePath
	 *            Reference path.
	 * @param referenceVariable
	 *            Reference path variable(environment)
	 * @return the hardened absolute path
	 */
	public static String hardenAndMakeAbsolutePath(String path, String referencePath,
			String referenceVariable) {
		return EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(path, referencePath,
				referenceVariable);
	}

	/**
	 * Softens the given path using the given softening variable.
	 * 
	 * @param path
	 *            the absolute path
	 * @param referencePath
	 *            Reference path.
	 * @param softeningMode
	 *            softening path variable(environment)
	 * @return the softened path
	 */
	public static String softenUsingSpecificVariable(String path, String referencePath,
			String softeningMode) {
		return EcUtilsNative.getInstance().softenUsingSpecificVariable(path, referencePath,
				softeningMode);
	}

	/**
	 * Gets the env var value.
	 * 
	 * @param variableName
	 *            the variable name
	 * @return the value from environment
	 */
	public static String getEnvVarValue(String variableName) {
		return EcUtilsNative.getInstance().getEnvVarValue(variableName);
	}

	/**
	 * Gets the softening variable used for softening the given file path.
	 * 
	 * @param path
	 *            the file path
	 * @return the softening variable.
	 */
	public static String getSofteningVariable(String path) {
		return EcUtilsNative.getInstance().getSofteningVariable(path);
	}

	/**
	 * Returns Translation unit reference (if available) .
	 * 
	 * @param resource
	 *            the resource
	 * @return ITranslationUnit if exists or null.
	 */
	public static ITranslationUnit findTranslationUnit(IFile resource) {
		if (resource != null) {
			IProject project = resource.getProject();
			if (project != null) {
				return EcCoreUtilities.findTranslationUnit(project.getName(),
						EcEclipseUtils.getPath(resource));
			}
		}
		return null;
	}

	/**
	 * Returns Translation unit reference (if available) .
	 * 
	 * @param projectName
	 *            the project name
	 * @param filePath
	 *            the file path
	 * @return ITranslationUnit if exists or null.
	 */
	public static ITranslationUnit findTranslationUnit(String projectName, String filePath) {
		return VerilogLanguage.getTranslationUnitRefrence(projectName, filePath);
	}

	/**
	 * Returns Translation unit reference (if available) .
	 * 
	 * @param resource
	 *            the resource
	 * @return ITranslationUnit if exists or null.
	 */
	public static ITranslationUnit getTranslationUnit(IFile resource) {
		if (resource != null) {
			IProject project = resource.getProject();
			if (project != null) {
				return EcCoreUtilities.getTranslationUnit(project.getName(),
						EcEclipseUtils.getPath(resource));
			}
		}
		return null;
	}

	/**
	 * Returns Translation unit reference, looking first for an offered one and
	 * then in the project's source roots.
	 * 
	 * @param projectName
	 *            the project name
	 * @param filePath
	 *            the file path
	 * @return the translation unit, or null.
	 */
	public static ITranslationUnit getTranslationUnit(String projectName, String filePath) {
		ITranslationUnit translationUnit = null;
		if ((translationUnit = EcCoreUtilities.findTranslationUnit(projectName, filePath)) != null) {
			return translationUnit;
		}
		ICProject cproject = CoreModel.getDefault().getCModel().getCProject(projectName);
		if (EcCoreUtilities.resolvePathCheck) {
			IResource resource = EcEclipseUtils.resolvePath(filePath, cproject.getProject(),
					cproject.getProject().getWorkspace());
			if (resource == null) {
				resource = EcEclipseUtils.resolvePath(FileUtil.realPath(new Path(filePath))
						.toPortableString(), cproject.getProject(), cproject.getProject()
						.getWorkspace());
			}
			if (resource != null) {
				IPath sourcefileRelPath = resource.getProjectRelativePath();
				try {
					for (ISourceRoot sourceRoot : cproject.getSourceRoots()) {
						translationUnit = sourceRoot.getTranslationUnit(sourcefileRelPath
								.toString());
						if (translationUnit != null) {
							return translationUnit;
						}
					}
					return translationUnit;
				} catch (CModelException e) {
					EcLog.error(strings[7] + filePath);
					return translationUnit;
				}
			}
			EcLog.error(strings[3] + filePath);
			return translationUnit;
		}
		return translationUnit;
	}

	/**
	 * Returns Project reference rather than ICElement.
	 * 
	 * @param projectName
	 *            the project name
	 * @return the projectEC_node
	 */
	public static ICElement getPrjectEcNode(String projectName) {
		return CoreModel.getDefault().getCModel().getCProject(projectName);
	}

	/**
	 * Gets the ModelSim ini libraries.
	 * 
	 * @param questaInstallPath
	 *            the questa install path
	 * @return the m sim ini libraries
	 */
	public static String[] getMSimIniLibraries(String questaInstallPath) {
		return EcProjectNative.getInstance().getMSimIniLibraries(questaInstallPath);
	}

	/**
	 * Gets the questa ini libraries.
	 * 
	 * @param questaInstallPath
	 *            the questa install path
	 * @param builtWorkingDir
	 *            the built working dir
	 * @param fileName
	 *            the first flag
	 * @param isErrorReporting
	 *            the is error reporting
	 * @param flags
	 *            the flags
	 * @return the questa ini libraries
	 */
	public static String[] getQuestaIniLibraries(String questaInstallPath, String builtWorkingDir,
			boolean fileName, boolean isErrorReporting, String flags[]) {
		return EcProjectNative.getInstance().getQuestaIniLibraries(questaInstallPath,
				builtWorkingDir, fileName, isErrorReporting, flags);
	}

	/**
	 * Checks if is valid questa version.
	 * 
	 * @return true, if is valid questa version
	 */
	public static boolean isValidQuestaVersion() {
		return EcProjectNative.getInstance().isValidQuestaVersion();
	}

	/**
	 * Gets the allowed reload prompt.
	 * 
	 * @return the allowed reload prompt
	 */
	public static boolean getAllowedReloadPrompt() {
		return EcProjectNative.getInstance().getAllowedReloadPrompt();
	}

	/**
	 * Import design from questa.
	 * 
	 * @param variables
	 *            the design values.
	 */
	public static void importDesignFromQuesta(String variables[]) {
		EcProjectNative.getInstance().importDesignFromQuesta(variables);
	}

	/**
	 * Gets the TCL result as string.
	 * 
	 * @return the TCL result as string
	 */
	public static String getTCLResultAsString() {
		return EcUtilsNative.getInstance().getTCLResultAsString();
	}

	/**
	 * Gets the TCL result as string array.
	 * 
	 * @return the TCL result as string array
	 */
	public static String[] getTCLResultAsStringArray() {
		return EcUtilsNative.getInstance().getTCLResultAsStringArray();
	}

	/**
	 * Gets the TCL result as object array.
	 * 
	 * @return the TCL result as object array
	 */
	public static Object[] getTCLResultAsObjectArray() {
		return EcUtilsNative.getInstance().getTCLResultAsObjectArray();
	}

	/**
	 * Run tcl and result as string.
	 * 
	 * @param tcl
	 *            the tcl
	 * @return the string
	 */
	public static String runTCLAndResultAsString(String tcl) {
		new TclCommand(tcl, true).evaluate();
		return EcUtilsNative.getInstance().getTCLResultAsString();
	}

	/**
	 * Run tcl and result as string array.
	 * 
	 * @param tcl
	 *            the tcl
	 * @return the string[]
	 */
	public static String[] runTCLAndResultAsStringArray(String tcl) {
		new TclCommand(tcl, true).evaluate();
		return EcUtilsNative.getInstance().getTCLResultAsStringArray();
	}

	/**
	 * Run tcl and result as object array.
	 * 
	 * @param tcl
	 *            the tcl
	 * @return the object[]
	 */
	public static Object[] runTCLAndResultAsObjectArray(String tcl) {
		new TclCommand(tcl, true).evaluate();
		return EcUtilsNative.getInstance().getTCLResultAsObjectArray();
	}

	/**
	 * Check whether given element has errors.
	 * 
	 * @param element
	 *            the element
	 * @return true, if successful
	 */
	public static boolean hasErrors(Object element) {
		if (element instanceof ICProject) {
			IProject project = ((ICProject) element).getProject();
			EcProject ecProject = EcProjectManager.getProject(project);
			if (ecProject == null) {
				return false;
			}
			return ecProject.hasErrors();
		}
		if (element instanceof IResource) {
			return hasErrors((IResource) element);
		}
		if (element instanceof ITranslationUnit) {
			return hasErrors(((ITranslationUnit) element).getResource());
		}
		if (element instanceof EcVirtualFolder) {
			return ((EcVirtualFolder) element).hasErrors();
		}
		return false;
	}

	/**
	 * Checks for errors.
	 * 
	 * @param resource
	 *            the resource
	 * @return true, if successful
	 */
	public static boolean hasErrors(IResource resource) {
		int modeMask = getModeMask();
		if (resource != null) {
			try {
				IMarker markers[] = resource.findMarkers(strings[13], true, IResource.DEPTH_ZERO);
				if (markers == null) {
					return false;
				}
				int length = markers.length;
				for (int index = 0; (index >= modeMask) ? index < length : index != length; ++index) {
					IMarker marker = markers[index];
					Object attribute = marker.getAttribute(strings[9]);
					if (attribute != null) {
						if (attribute.equals(IMarker.SEVERITY_ERROR)) {
							return true;
						}
					}
				}
				return false;
			} catch (CoreException e) {
				if (resource.getLocation() != null) {
					EcLog.debug(strings[10] + resource.getLocation().toPortableString());
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Check whether given element has warnings.
	 * 
	 * @param object
	 *            the element
	 * @return true, if successful
	 */
	public static boolean hasWarnings(Object object) {
		if (hasErrors(object)) {
			return false;
		}
		if (object instanceof IResource) {
			return hasWarnings((IResource) object);
		}
		if (object instanceof ITranslationUnit) {
			return hasWarnings(((ITranslationUnit) object).getResource());
		}
		if (object instanceof EcVirtualFolder) {
			return ((EcVirtualFolder) object).hasWarnings();
		}
		return false;
	}

	/**
	 * Checks for warnings.
	 * 
	 * @param resource
	 *            the resource
	 * @return true, if successful
	 */
	public static boolean hasWarnings(IResource resource) {
		IMarker markers[] = null;
		int currentMode = getMode();
		if (resource != null) {
			try {
				markers = resource.findMarkers(strings[6], true, IResource.DEPTH_ZERO);
			} catch (CoreException e0) {
				if (resource.getLocation() != null) {
					EcLog.debug(strings[12] + resource.getLocation().toPortableString());
				}
			}
		}
		if (markers == null) {
			return false;
		}
		int length = markers.length;
		for (int index = 0; (index >= currentMode) ? index < length : index != length; ++index) {
			IMarker marker = markers[index];
			try {
				Object attribute = marker.getAttribute(strings[0]);
				if (attribute != null) {
					if (attribute.equals(IMarker.SEVERITY_WARNING)) {
						return true;
					}
				}
			} catch (CoreException e) {
				if (resource.getLocation() != null) {
					EcLog.debug(strings[8] + resource.getLocation().toPortableString());
				}
			}
		}
		return false;
	}

	/**
	 * Called when structures which can act as a Top(hierarchy) has to be
	 * found.
	 * 
	 * @param type
	 *            the type
	 * @return true, if successful
	 */
	public static boolean canBeTop(EcElementType type) {
		return ((EcElementType.MODULE == type) || (EcElementType.PROGRAM == type)
				|| (EcElementType.ENTITY == type) || (EcElementType.CONFIGURATION == type));
	}

	/**
	 * LFK: Check if given functionality is available or not.
	 * 
	 * @param feature
	 *            is name of given functionality.
	 * @return true, if it is available.
	 */
	public static boolean lfkCheckFeature(String feature) {
		LfkFeatureRegistry registry = LfkFeatureRegistry.getInstance();
		return registry.isFeatureEnabled(feature);
	}

	/** MODE Setter/Getter **/
	public static void setMode(int newMode) {
		mode = newMode;
	}

	/**
	 * Gets the mode.
	 * 
	 * @return the mode
	 */
	public static int getMode() {
		return mode;
	}

	/**
	 * Gets the mode mask: 32 when the mode is zero, else 0.
	 * 
	 * @return the mode mask
	 */
	public static int getModeMask() {
		return (getMode() == 0) ? 32 : 0;
	}

	/** Returns the given exception unchanged. **/
	private static CoreException unwrapException(CoreException ce) {
		return ce;
	}

	/** MODE **/
	private static int mode;

	/** Helpers for strings initializations. **/
	private static char[] toCharArrayMasked(String string) {
		char c[] = string.toCharArray();

		if (c.length == 1) {
			c[0] ^= 0x15;
		}

		return c;
	}

	private static String decode(int t, char c[]) {
		for (int i = 0; c.length > i; ++i) {
			int k;
			switch (i % 7) {
			case 0:
				k = 14;
				break;
			case 1:
				k = 84;
				break;
			case 2:
				k = 52;
				break;
			case 3:
				k = 117;
				break;
			case 4:
				k = 56;
				break;
			case 5:
				k = 65;
				break;
			default:
				k = 21;
				break;
			}
			c[i] ^= (t ^ k);
		}

		return new String(c).intern();
	}
}
