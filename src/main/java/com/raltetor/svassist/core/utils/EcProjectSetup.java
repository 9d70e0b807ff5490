/*
 * Gives static access to project setup values held by the native layer. Every method passes its
 * arguments to the EcProjectNative singleton and returns its answer unchanged, covering filesets
 * to import, their import locations and precompiled libraries, tool bin directories and defaults
 * for new projects. No state is kept here, so the calls can come in any order.
 */
package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.core.jni.EcProjectNative;

public class EcProjectSetup {

	public static String[] getDefinedFilesetNamesToImport() {
		return EcProjectNative.getInstance().getDefinedFilesetNamesToImport();
	}

	public static String getDefaultQuestaBinDir() {
		return EcProjectNative.getInstance().getDefaultQuestaBinDir();
	}

	public static void setQuestaBinDir(String rtlvisBinPath, String defaultQuestaBinPath) {
		EcProjectNative.getInstance().setQuestaBinDir(rtlvisBinPath, defaultQuestaBinPath);
	}

	public static void setVisualizerBinDir(String rtlvisBinPath, String visualizerLaunchPath) {
		EcProjectNative.getInstance().setVisualizerBinDir(rtlvisBinPath, visualizerLaunchPath);
	}

	public static String getFilesetImportLocation(String filesetName) {
		return EcProjectNative.getInstance().getFilesetImportLocation(filesetName);
	}

	public static String[] getFilesetPrecompiledLibrary(String filesetName) {
		return EcProjectNative.getInstance().getFilesetPrecompiledLibrary(filesetName);
	}

	public static void setImportFilesetInProject(String filesetName, String importLocation, String libraryLocation,
			boolean ignoreOverwrite) {
		EcProjectNative.getInstance().setImportFilesetInProject(filesetName, importLocation, libraryLocation,
				ignoreOverwrite);
	}

	/**
	 * @return the first default fileset of a new project, or an empty string
	 */
	public static String getNewProjectDefaultFilesets() {
		// Only the first of the native default filesets is returned; an empty array gives an empty
		// string rather than null.
		String[] filesetName = EcProjectNative.getInstance().getNewProjectDefaultFilesets();
		return filesetName.length > 0 ? filesetName[0] : "";
	}

	public static String getNewProjectsDefaultLocation() {
		return EcProjectNative.getInstance().getNewProjectsDefaultLocation();
	}
}
