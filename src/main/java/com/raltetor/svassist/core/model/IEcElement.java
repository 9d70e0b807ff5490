/*
 * Defines the contract for model elements that sit in the CDT element tree as parents and source
 * references, and adds a keyed property store, display state such as highlight, focus and per-key
 * hiding, tooltips, and links to tree nodes. The string constants are fixed key names.
 * getRefTreeNode and getBrTreeNodeRef return node handles as plain long values, while
 * getXTextRefTreeNode returns a lightweight-model object.
 */
package com.raltetor.svassist.core.model;

import com.raltetor.svassist.core.lightweightmodel.LWEObject;

import org.eclipse.cdt.core.model.IContributedCElement;
import org.eclipse.cdt.core.model.IParent;
import org.eclipse.cdt.core.model.ISourceReference;

public interface IEcElement extends IParent,ISourceReference,IContributedCElement
{
	public static final String TYPE = "Type"; 
	public static final String FILE_NAME = "File Name";
	public static final String SHOW_HiERARCHY = "ShowHierarchy";
	public static final String LINE_NUMBER = "Line Number";
	
	public static final String LIBRARY = "Library";
	public static final String TOP_MODULE = "Top";
	public static final String SCOPE = "Scope";
	public static final String DEFAULT_TOP_MODULE = "DefaultTop";
	public static final String OVM = "";
	public static final String LANGUAGE = "Language";
	public static final String PACKAGE = "Package";
	public static final String PROJECT_TYPE = "Project Type";
		
	/**
	 * @return element type
	 */
	public EcElementType getType();
	
	/**
	 * A value stored with setProperty is read back here by passing the same key string.
	 */
	public Object getProperty(String key);

	public void setProperty(String key, Object value);

	public void clearProperties();

	public String getIconFileName();

	public long getRefTreeNode();

	public LWEObject getXTextRefTreeNode();

	public void init(String name, String path);

	public boolean isHeighlighted();

	public void setHeighlighted(boolean heighlighted);

	/**
	 * Hidden state is tracked per key, so one element can be hidden under one key and shown under
	 * another.
	 */
	public boolean isHidden(String key);

	public void setHidden(String key, boolean hidden);

	public boolean isFocuced();

	public void setFocuced(boolean focuced);

	public void rename(String newName);

	public Object getNodeProperty(String key);

	public String getName();

	public String getStartLineNumber();

	public String getEndLineNumber();

	public boolean isVHDLElementType();

	public void setVHDLToolTip(String name, String kind, String details);

	public String getVHDLToolTip();

	public long getBrTreeNodeRef();

	public String getVisVHDLToolTip();

	/**
	 * Display names are looked up by node handle, so one element can carry a different name for
	 * each node passed to setBdVisName.
	 */
	public String getBdVisName(long node);

	public void setBdVisName(long node, String name);

}
