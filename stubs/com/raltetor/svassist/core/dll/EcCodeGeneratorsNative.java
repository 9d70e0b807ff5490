/* Stand-in for the native engine's code generators (not served here): generating code needs the HDL
 * analysis engine, so nothing is generated and the answers are empty (0, "" and empty arrays).
 * It is not the engine. */
package com.raltetor.svassist.core.dll;

public class EcCodeGeneratorsNative {

	private static final EcCodeGeneratorsNative instance = new EcCodeGeneratorsNative();

	public static EcCodeGeneratorsNative getInstance() {
		return instance;
	}

	public int extendSelectedClassByFilePath(String sProjectPath, String sFilePath, String[] sLibraryPath,
			String sTemplateFilePath, String sSaveDirectory, String sLibraryName, boolean bOverwriteFiles,
			String sOutputFilePrefix, boolean bRecursiveExtend, String useIndent, String indentLength,
			String indentTabLength, String[] extendedClassNames) {
		return 0;
	}

	public String getDefaultExtendedTemplatePath(String sProjectPath, String sFilePath, String sOutputFilePrefix) {
		return "";
	}

	public int generateInterfaceByFilePath(String sProjectPath, String sFilePath, String[] sLibraryPath,
			String sTemplateFilePath, String sSaveDirectory, String sLibraryName, boolean bOverwriteFiles,
			String sOutputFilePrefix) {
		return 0;
	}

	public String getDefaultGeneratedInterfacePath() {
		return "";
	}

	public String[] getExtendedClassVariableValues(String sProjectPath, String sFilePath, String sVariableName) {
		return new String[0];
	}
}
