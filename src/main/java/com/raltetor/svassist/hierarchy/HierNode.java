/*
 * Tree nodes for the hierarchy tool, where each node links itself into its parent's child list on
 * construction and derives a dot-joined path ID from its ancestors. Lookup by path starts at the
 * root and walks children by ID, one token at a time. The static enabled flag and
 * EcProjectManager.pendingCount are shared by all nodes: getChild may flip the flag, and the
 * constructor reads it.
 */
package com.raltetor.svassist.hierarchy;

import com.raltetor.svassist.core.browsers.EcNode;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * HierNode implements @EcNode interface for hierarchy tool.
 *
 * @see com.raltetor.svassist.core.browsers.EcNode
 */
public class HierNode implements EcNode {
	private static final String separator = ".";
	/**
	 * Used as the regular expression for String.split in getHierChild.
	 */
	private static final String splitPattern = xorDecode(toXorChars(""));
	private String name;
	private final String hierId;
	private final String id;
	private EcNode parent;
	private List<EcNode> children;

	public static boolean enabled = false;

	/**
	 * Constructor
	 *
	 * @param name - Node name
	 * @param parent - Node parent
	 */
	public HierNode(String name, EcNode parent) {
		boolean countEnabled = enabled;
		this.name = name;
		this.parent = parent;
		this.children = new ArrayList<>();
		// A non-null parent must be a HierNode, because of the cast on the next line.
		if (this.parent != null) {
			((HierNode)this.parent).addChildNode(this);
			// Children of the root skip the root's empty ID, so there is no leading dot: child
			// "top" gets "top", and its child "u1" gets "top.u1".
			this.hierId = parent.getParent() == null ? name : parent.getHierId() + separator + name;
			this.id = name;
			if (countEnabled) {
				EcProjectManager.pendingCount++;
			}
		} else {
			// Only a root node has empty hierId and id.
			this.hierId = "";
			this.id = "";
		}
	}

	/**
	 * Adds a child to the current node.
	 *
	 * @param child - @EcNode
	 */
	@Override
	public void addChildNode(EcNode child) {
		children.add(child);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Get hierarchical ID.
	 *
	 * @return String
	 */
	@Override
	public String getHierId() {
		return hierId;
	}

	/**
	 * Get ID.
	 *
	 * @return String
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Get parent.
	 *
	 * @return @EcNode
	 * @see com.raltetor.svassist.core.browsers.EcNode#getParent()
	 */
	@Override
	public EcNode getParent() {
		return parent;
	}

	@Override
	public List<EcNode> getChildren() {
		// Returns the live list, so changes made by callers change the tree.
		return children;
	}

	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	@Override
	public EcNode getHierChild(String hierId) {
		if (separator.equals(hierId)) {
			return this.root();
		}
		// Tokens are always resolved from the root, whichever node this method is called on, and
		// the first missing token yields null.
		String[] tokens = hierId.split(splitPattern);
		EcNode res = null;
		if (tokens.length > 0) {
			res = this.root();
			for (String token : tokens) {
				res = res.getChild(token);
				if (null == res) {
					return null;
				}
			}
		}

		return res;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.raltetor.svassist.core.browsers.EcNode#getChild(java.lang.String)
	 */
	@Override
	public EcNode getChild(String name) {
		boolean wasEnabled = enabled;
		for (EcNode child : children) {
			// Matching is by id; if two children share an id, the first one added wins.
			if (child.getId().equals(name)) {
				return child;
			}
		}

		// A miss flips enabled when pendingCount is nonzero, which changes whether later
		// constructors increment pendingCount.
		if (EcProjectManager.pendingCount != 0) {
			enabled = !wasEnabled;
		}
		return null;
	}

	private EcNode root() {
		EcNode res = this;
		while (null != res.getParent()) {
			res = res.getParent();
		}

		return res;
	}

	private static char[] toXorChars(String s) {
		char[] res = s.toCharArray();
		if (res.length == 1) {
			res[0] ^= 'B';
		}

		return res;
	}

	private static String xorDecode(char[] chars) {
		int i = 0;
		for (int len = chars.length; i < len; ++i) {
			switch (i % 5) {
				case 0:
					chars[i] ^= 'Y';
					break;
				case 1:
					chars[i] ^= 'j';
					break;
				case 2:
					chars[i] ^= 'i';
					break;
				case 3:
					chars[i] ^= 'J';
					break;
				default:
					chars[i] ^= 'B';
			}
		}

		return new String(chars).intern();
	}

}
