/* Stand-in for the native engine's template class (not served here): template projects are not
 * held here, so the answer is empty. It is not the engine. */
package com.raltetor.svassist.core.dll;

public class EcTemplateNative {

	private static final EcTemplateNative instance = new EcTemplateNative();

	public static EcTemplateNative getInstance() {
		return instance;
	}

	/**
	 * @return no paths: no template project is held here.
	 */
	public Object[] getTemplateFileHierPathsInTemplateProject(String projectName) {
		return new Object[0];
	}
}
