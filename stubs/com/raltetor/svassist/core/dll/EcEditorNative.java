/* Stand-in for the native engine's editor class (not served here): block-diagram roots come from the
 * HDL analysis engine, so the answer is empty. It is not the engine. */
package com.raltetor.svassist.core.dll;

public class EcEditorNative {

	private static final EcEditorNative instance = new EcEditorNative();

	public static EcEditorNative getInstance() {
		return instance;
	}

	/**
	 * @return no elements: only the analysis engine knows the block-diagram roots of a tree.
	 */
	public Object[] getBlockDiagramVhdlRoots(long refTree) {
		return new Object[0];
	}
}
