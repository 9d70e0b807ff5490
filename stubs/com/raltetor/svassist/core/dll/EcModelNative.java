/* Stand-in for the native engine's model class (not served here): parse trees, node properties and
 * bindings come from the HDL analysis engine, so every answer is empty (no properties, "" and 0 for
 * tree references, no binding). It is not the engine. */
package com.raltetor.svassist.core.dll;

public class EcModelNative {

	private static final EcModelNative instance = new EcModelNative();

	public static EcModelNative getInstance() {
		return instance;
	}

	public String[] getAllCoreProperties() {
		return new String[0];
	}

	public String getNodeIcon(long refTreeNode) {
		return "";
	}

	public Object getNodeProperty(long refTreeNode, String property) {
		return "";
	}

	/**
	 * @return 0: no parse tree is held for any file.
	 */
	public long getTranslationUnitTreeNodeRef(String filePath, String projectName) {
		return 0;
	}

	/**
	 * @return null: no module is bound.
	 */
	public Object getBindingOfModule(String projectName, String prjPath, String instanceKey, long refTreeCfg) {
		return null;
	}

	public String getBindingOfInstance(long refTreeInstance, String instanceKey, long refTreeCfg, String cfgKey,
			boolean searchAll, String[] searchedConfigs) {
		return "";
	}

	public String getBindingFromDefaultTop(String projectName, String prjPath, long refTree, boolean keyOfInstance) {
		return "";
	}
}
