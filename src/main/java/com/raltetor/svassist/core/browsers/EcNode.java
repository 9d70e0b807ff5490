package com.raltetor.svassist.core.browsers;

import java.util.List;

/**
 * Node of a hierarchy tree.
 */
public interface EcNode {

	public void addChildNode(EcNode child);

	public String getName();

	/**
	 * @return the hierarchical ID (IDs of the path from the root)
	 */
	public String getHierId();

	public String getId();

	public EcNode getParent();

	public List<EcNode> getChildren();

	public boolean hasChildren();

	/**
	 * @param hierId
	 * @return the node with the given hierarchical ID, or null
	 */
	public EcNode getHierChild(String hierId);

	/**
	 * @param id
	 * @return the direct child with the given ID, or null
	 */
	public EcNode getChild(String id);
}
