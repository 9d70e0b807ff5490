/* Stand-in for CDT's CModelManager (CDT is not served here): holds the one C model of the workspace. */
package org.eclipse.cdt.internal.core.model;

public class CModelManager {

	private static final CModelManager instance = new CModelManager();

	private final CModel cModel = new CModel();

	public static CModelManager getDefault() {
		return instance;
	}

	public CModel getCModel() {
		return cModel;
	}
}
