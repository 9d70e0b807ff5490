/*
 * Forwards a project name to the native template object from EcTemplateNative.getInstance() and
 * returns its template file hierarchy path array unchanged.
 */
package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.core.dll.EcTemplateNative;

public class EcTemplateUtilities {

	public static Object[] getTemplateFileHierPathsInTemplateProject(
			String projectName) {
		EcTemplateNative templateManager = EcTemplateNative.getInstance();
		return templateManager
				.getTemplateFileHierPathsInTemplateProject(projectName);
	}

}
