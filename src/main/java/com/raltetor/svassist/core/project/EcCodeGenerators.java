/*
 * Static facade that passes each code-generation request unchanged to the shared instance from
 * EcCodeGeneratorsNative.getInstance() and returns that instance's result as is. It keeps no state
 * of its own, so argument checks, the meaning of the int results and any file output belong to the
 * delegate.
 */
package com.raltetor.svassist.core.project;

import com.raltetor.svassist.core.dll.EcCodeGeneratorsNative;

public class EcCodeGenerators {
	/**
	 * All thirteen arguments, including the indent settings as unparsed strings, go to the
	 * delegate in the same order.
	 */
	public static int extendSelectedClassByFilePath(String sProjectPath, String sFilePath, String[] sLibraryPath, String sTemplateFilePath, String sSaveDirectory, String sLibraryName, boolean bOverwriteFiles, String sOutputFilePrefix, boolean bRecursiveExtend, String useIndent, String indentLength, String indentTabLength,
			String[] extendedClassNames) {
		return EcCodeGeneratorsNative.getInstance().extendSelectedClassByFilePath(sProjectPath, sFilePath, sLibraryPath, sTemplateFilePath, sSaveDirectory, sLibraryName, bOverwriteFiles, sOutputFilePrefix, bRecursiveExtend,useIndent,indentLength,indentTabLength,extendedClassNames);
	}

	public static String getDefaultExtendedTemplatePath(String sProjectPath, String sFilePath, String sOutputFilePrefix) {
		return EcCodeGeneratorsNative.getInstance().getDefaultExtendedTemplatePath(sProjectPath, sFilePath, sOutputFilePrefix);
	}

	public static int generateInterfaceByFilePath(String sProjectPath, String sFilePath, String[] sLibraryPath, String sTemplateFilePath, String sSaveDirectory, String sLibraryName, boolean bOverwriteFiles, String sOutputFilePrefix) {
		return EcCodeGeneratorsNative.getInstance().generateInterfaceByFilePath(sProjectPath, sFilePath, sLibraryPath, sTemplateFilePath, sSaveDirectory, sLibraryName, bOverwriteFiles, sOutputFilePrefix);

	}
	
	/**
	 * Unlike getDefaultExtendedTemplatePath, this takes no project or file path.
	 */
	public static String getDefaultGeneratedInterfacePath(){
		return EcCodeGeneratorsNative.getInstance().getDefaultGeneratedInterfacePath();
	}

	public static String[] getExtendedClassVariableValues(String sProjectPath,String sFilePath,String sVariableName){
		return EcCodeGeneratorsNative.getInstance().getExtendedClassVariableValues(sProjectPath, sFilePath, sVariableName);
	}
	

}
