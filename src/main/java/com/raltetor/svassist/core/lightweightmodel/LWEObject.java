package com.raltetor.svassist.core.lightweightmodel;

import com.raltetor.svassist.base.BaseElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.ICElement;

/**
 * Object of the lightweight model of an HDL file. The objects of a file hang
 * under its LWResource.
 */
public class LWEObject {

	private String name;
	private String uri;
	private LWEObjectType type;
	private LWEObject parent;
	private Set<LWEObject> children = Collections.synchronizedSet(new LinkedHashSet<LWEObject>());
	private String recordTypeUri = null;
	private long brTreeNodeRef = 0;
	/** Browser elements created for this object. */
	private Set<ICElement> ecElementReference = Collections.synchronizedSet(new LinkedHashSet<ICElement>());
	/** Block diagram elements keyed by the binding tree reference. */
	private Map<Long, BaseElement> blockDiagramEcElements = new HashMap<Long, BaseElement>();

	/**
	 * @param uri
	 * @param name
	 * @param type
	 * @param parent
	 */
	public LWEObject(String uri, String name, LWEObjectType type, LWEObject parent) {
		this.name = name;
		this.uri = uri;
		this.type = type;
		this.parent = parent;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public Set<LWEObject> getChildren() {
		return children;
	}

	public String getURI() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return name;
	}

	public LWEObjectType getType() {
		return type;
	}

	public LWEObject getParent() {
		return parent;
	}

	/**
	 * @return path of the file holding the object, or null
	 */
	public String getFilePath() {
		return (parent == null) ? null : parent.getFilePath();
	}

	/**
	 * @return name of the file holding the object, or null
	 */
	public String getFileName() {
		return (parent == null) ? null : parent.getFileName();
	}

	public boolean isFFT() {
		return (parent != null) && parent.isFFT();
	}

	/**
	 * @return URI of the record type of the object, null for objects of no record type
	 */
	public String getRecordTypeURI() {
		return recordTypeUri;
	}

	public void setRecordTypeURI(String recordTypeUri) {
		this.recordTypeUri = recordTypeUri;
	}

	public Set<ICElement> getEcElementReference() {
		return ecElementReference;
	}

	public void setBrTreeNodeRef(long brTreeNodeRef) {
		this.brTreeNodeRef = brTreeNodeRef;
	}

	public long getBrTreeNodeRef() {
		return brTreeNodeRef;
	}

	public BaseElement getBlockDiagramEcElement(long bindRefTree) {
		return blockDiagramEcElements.get(bindRefTree);
	}

	public void setBlockDiagramEcElement(long bindRefTree, BaseElement element) {
		blockDiagramEcElements.put(bindRefTree, element);
	}

	/**
	 * Dispose the object and its children.
	 */
	public void dispose() {
		synchronized (children) {
			for (LWEObject child : children) {
				child.dispose();
			}
			children.clear();
		}
		ecElementReference.clear();
		blockDiagramEcElements.clear();
		recordTypeUri = null;
	}
}
