/*
 * Pairs an IEcElement with a parent IEcElement and forwards nearly every IEcElement, ICElement and
 * property call to the wrapped object. equals and hashCode use both the wrapped object and the
 * parent, so one element placed under two parents gives two distinct wrappers. Static helpers walk
 * the parent chain to build root-first paths of native tree ids or of lightweight model URIs.
 */
package com.raltetor.svassist.core.model;

import com.raltetor.svassist.core.lightweightmodel.LWEObject;
import com.raltetor.svassist.core.lightweightmodel.LWResource;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ICModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class EcElementWrraper implements IEcElement, IPropertySource {
	
	private IEcElement parent;
	private IEcElement object;
	
	/**
	 * Neither argument is checked; most delegating methods assume the wrapped object is non-null.
	 */
	public EcElementWrraper(IEcElement parent, IEcElement object) {
		this.parent = parent;
		this.object = object;
	}
	
	@Override
	public IEcElement getParent() {
		return parent;
	}

	public IEcElement getObject(){
		return object;
	}
	
	@Override
	public void clearProperties() {
		getObject().clearProperties();
	}

	@Override
	public String getEndLineNumber() {
		return getObject().getEndLineNumber();
	}

	@Override
	public String getIconFileName() {
		return getObject().getIconFileName();
	}

	@Override
	public String getName() {
		return getObject().getName();
	}

	@Override
	public synchronized Object getNodeProperty(String name) {
		// Answers only when the wrapped object is tied to a native tree node (non-zero ref) or to
		// a lightweight model node; otherwise, or when nothing is wrapped, it returns null.
		// Because the method is synchronized on the wrapper, lookups through one wrapper run one
		// at a time.
		if(object != null){
			if(object.getRefTreeNode() != 0) 
				return object.getNodeProperty(name);
			else if(object.getXTextRefTreeNode() != null) 
				return object.getNodeProperty(name);
		}
		return null;
		
	}

	@Override
	public Object getProperty(String name) {
		return  getObject().getProperty(name);
	}

	@Override
	public long getRefTreeNode() {
		return getObject().getRefTreeNode();
	}

	@Override
	public String getStartLineNumber() {
		return getObject().getStartLineNumber();
	}

	@Override
	public EcElementType getType() {
		return getObject().getType();
	}

	@Override
	public void init(String nodeName, String lineNumber) {
		getObject().init(nodeName, lineNumber);
	}

	@Override
	public boolean isFocuced() {
		return getObject().isFocuced();
	}

	@Override
	public boolean isHeighlighted() {
		return getObject().isHeighlighted();
	}

	@Override
	public void setFocuced(boolean status) {
		getObject().setFocuced(status);
	}

	@Override
	public void setHeighlighted(boolean status) {
		getObject().setHeighlighted(status);
	}

	@Override
	public void setProperty(String propName, Object propValue) {
		getObject().setProperty(propName, propValue);
		
	}

	@Override
	public ICElement[] getChildren() throws CModelException {
		return getObject().getChildren();
	}

	@Override
	public List<ICElement> getChildrenOfType(int type) throws CModelException {
		return getObject().getChildrenOfType(type);
	}

	@Override
	public boolean hasChildren() {
		return getObject().hasChildren();
	}

	@Override
	public int getIndex() {
		return getObject().getIndex();
	}

	@Override
	public String getSource() throws CModelException {
		return getObject().getSource();
	}

	@Override
	public ISourceRange getSourceRange() throws CModelException {
		return getObject().getSourceRange();
	}

	@Override
	public ITranslationUnit getTranslationUnit() {
		return getObject().getTranslationUnit();
	}

	@Override
	public boolean isActive() {
		return getObject().isActive();
	}

	@Override
	public void accept(ICElementVisitor visitor) throws CoreException {
		getObject().accept(visitor);
	}

	@Override
	public boolean exists() {
		return getObject().exists();
	}

	@Override
	public ICElement getAncestor(int ancestorType) {
		return getObject().getAncestor(ancestorType);
	}

	@Override
	public ICModel getCModel() {
		return getObject().getCModel();
	}

	@Override
	public ICProject getCProject() {
		return getObject().getCProject();
	}

	@Override
	public String getElementName() {
		return getObject().getElementName();
	}
	
	/**
	 * Appends each ancestor's name after the element's own, innermost first, joined by '_': sig
	 * under proto under top gives "sig_proto_top". Each parent in the chain must be an
	 * EcElementWrraper, because each one is cast before use.
	 */
	public String getFullPathName() {
    	String elementName = getObject().getElementName();
    	EcElementWrraper protocolElement = (EcElementWrraper) getParent();
    	while(protocolElement != null){
    		elementName = elementName + "_" + protocolElement.getObject().getElementName();
    		protocolElement = (EcElementWrraper) protocolElement.getParent();
    	}
        
		return elementName;
	}

	@Override
	public int getElementType() {
		return getObject().getElementType();
	}

	@Override
	public String getHandleIdentifier() {
		return getObject().getHandleIdentifier();
	}

	@Override
	public URI getLocationURI() {
		return getObject().getLocationURI();
	}

	@Override
	public IPath getPath() {
		return getObject().getPath();
	}

	@Override
	public IResource getResource() {
		return getObject().getResource();
	}

	@Override
	public IResource getUnderlyingResource() {
		return getObject().getUnderlyingResource();
	}

	@Override
	public boolean isReadOnly() {
		return getObject().isReadOnly();
	}

	@Override
	public boolean isStructureKnown() throws CModelException {
		return getObject().isStructureKnown();
	}

	@Override
	public Object getAdapter(Class adapter) {
		return getObject().getAdapter(adapter);	
	}
	
	/**
	 * Returns ids outermost first: a root with id 30, parent 20 and grandparent 10 collects [30,
	 * 20, 10] and returns [10, 20, 30]. A root id of 0 gives an empty array.
	 */
	public static Long[] getFullPath(IEcElement root) {
		long id = root.getRefTreeNode();
		if(id == 0)
			return new Long[0];	
		List<Long> list = new ArrayList<Long>();
		list.add(Long.valueOf(id));			
		list = collectRefTreeNodes(root, list);
		return reverseToLongArray(list);
	}
	
	/**
	 * Returns URIs outermost first and stops below the first LWResource, so the resource's own URI
	 * is never included; a null root gives an empty array.
	 */
	public static String[] getVHDLFullPath(LWEObject root) {
		if(root == null)
			return new String[0];	
		List<String> list = new ArrayList<String>();
		list = collectUris(root, list);
		return reverseToStringArray(list);
	}
	
	private static Long[] reverseToLongArray(List<Long> list){
		Collections.reverse(list);
		return list.toArray(new Long[0]);
	}
	
	private static String[] reverseToStringArray(List<String> list){
		Collections.reverse(list);
		return list.toArray(new String[0]);	
	}
	
	/**
	 * Climbs only through wrappers: the first parent that is not a wrapper still has its id added,
	 * but its own parents are not followed.
	 */
	private  static List<Long> collectRefTreeNodes(IEcElement from, List<Long> list) {
		if(from instanceof EcElementWrraper) {
			IEcElement parent = ((EcElementWrraper)from).getParent();			
			if(parent != null) {
			    list.add(Long.valueOf(parent.getRefTreeNode()));
			    list = collectRefTreeNodes(parent, list);				
				return list;
			}
		}
		return list;		
	}
	
	/**
	 * Stops at null or at an LWResource, so a chain with no resource runs up to the top.
	 */
	private static List<String> collectUris(LWEObject from, List<String> list) {
		if(!(from instanceof LWResource) && from != null) {
			list.add(from.getURI());
			from = from.getParent();		
			list = collectUris(from, list);
		}
		return list;		
	}

	@Override
	public void rename(String newName) {
		getObject().rename(newName);
	}

    @Override
    public boolean equals(Object obj) {
        // Equal when the wrapped objects are equal and the parents are either both null or equal
        // to each other.
        EcElementWrraper other = null;
        if(obj instanceof EcElementWrraper) {
            other = (EcElementWrraper)obj;
            if(other.getParent() != null && this.getParent() != null){
                if(!this.getParent().equals(other.getParent()))
                    return false;
            } else if(other.getParent() != null || this.getParent() != null) {
                return false;
            }
            
            return this.getObject().equals(other.getObject());
        }
        return false;
    }

    @Override
    public int hashCode() {
    	// Matches equals: the wrapped object's hash plus 33 times the parent's hash when there is
    	// a parent, so hashes 5 and 2 give 71. Requires a non-null wrapped object.
    	int h = 0;
    	h =  object.hashCode();
        if(parent != null) {
            h = h + 33*parent.hashCode();
        }
        return h;
    }
    
    
	@Override
	public boolean isHidden(String propName) {
		return getObject().isHidden(propName);
	}
	
	
	@Override
	public void setHidden(String propName, boolean status) {
		getObject().setHidden(propName, status);
	}
	
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// The wrapped object must also implement IPropertySource, or this cast fails.
		return ((IPropertySource)object).getPropertyDescriptors();
	}

	@Override
	public Object getPropertyValue(Object id) {
		return ((IPropertySource)object).getPropertyValue(id);
	}

	/**
	 * Property-sheet edits have no effect: nothing is reported as set, and reset and set do
	 * nothing.
	 */
	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
	}

	public Object getEditableValue() {
		return this;
	}
	
	@Override
	public LWEObject getXTextRefTreeNode() {
		return getObject().getXTextRefTreeNode();
	}
	@Override
	public boolean isVHDLElementType() {
		// True only when the element is backed by a lightweight model node and not by a native
		// tree node; a null wrapped object gives false.
		if(getObject() == null)
			return false;
		else if((getObject().getRefTreeNode() == 0) && (getXTextRefTreeNode() != null))
			return true;
		return false;
	}
	
	@Override
	public void setVHDLToolTip(String svTooltip, String verilogTooltip, String vhdlTooltip){
		//No-Op
	}
	
	@Override
	public String getVHDLToolTip(){
		// Gives an empty tooltip when nothing is wrapped, whereas the plain delegates would throw
		// a NullPointerException in that case.
		return getObject() == null ? "" : getObject().getVHDLToolTip();
	}

	@Override
	public long getBrTreeNodeRef() {
		return getObject().getBrTreeNodeRef();
	}
	
	@Override
	public String getVisVHDLToolTip() {
		return getObject().getVisVHDLToolTip();
	}
	
	@Override
	public String getBdVisName(long modRef) {
		return getObject().getBdVisName(modRef);
	}

	@Override
	public void setBdVisName(long modRef, String name) {
		getObject().setBdVisName(modRef, name);
	}

	
}
