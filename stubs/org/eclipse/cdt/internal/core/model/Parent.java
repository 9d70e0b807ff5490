/*
 * Stand-in for CDT's Parent (with its base CElement; CDT is not served here): an element of the C model with a name,
 * a type, a parent and a list of children. Resource, location and project come from the parent unless a subclass
 * has its own.
 */
package org.eclipse.cdt.internal.core.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ICModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IParent;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.PlatformObject;

public class Parent extends PlatformObject implements ICElement, IParent {

	protected ICElement fParent;
	private String fName;
	private final int fType;
	private final List<ICElement> fChildren = new ArrayList<>();

	public Parent(ICElement parent, String name, int type) {
		fParent = parent;
		fName = name;
		fType = type;
	}

	public void addChild(ICElement child) throws CModelException {
		synchronized (fChildren) {
			fChildren.add(child);
		}
	}

	public void removeChild(ICElement child) throws CModelException {
		synchronized (fChildren) {
			fChildren.remove(child);
		}
	}

	public void removeChildren() {
		synchronized (fChildren) {
			fChildren.clear();
		}
	}

	@Override
	public ICElement[] getChildren() throws CModelException {
		synchronized (fChildren) {
			return fChildren.toArray(new ICElement[0]);
		}
	}

	@Override
	public List<ICElement> getChildrenOfType(int type) throws CModelException {
		List<ICElement> result = new ArrayList<>();
		for (ICElement child : getChildren()) {
			if (child.getElementType() == type) {
				result.add(child);
			}
		}
		return result;
	}

	@Override
	public boolean hasChildren() {
		try {
			return getChildren().length > 0;
		} catch (CModelException e) {
			return false;
		}
	}

	@Override
	public void accept(ICElementVisitor visitor) throws CoreException {
		if (visitor.visit(this)) {
			for (ICElement child : getChildren()) {
				child.accept(visitor);
			}
		}
	}

	@Override
	public boolean exists() {
		IResource resource = getUnderlyingResource();
		return resource == null || resource.isAccessible();
	}

	@Override
	public ICElement getAncestor(int ancestorType) {
		ICElement element = this;
		while (element != null && element.getElementType() != ancestorType) {
			element = element.getParent();
		}
		return element;
	}

	@Override
	public ICModel getCModel() {
		return CModelManager.getDefault().getCModel();
	}

	@Override
	public ICProject getCProject() {
		return fParent != null ? fParent.getCProject() : null;
	}

	@Override
	public String getElementName() {
		return fName;
	}

	protected void setElementName(String name) {
		fName = name;
	}

	@Override
	public int getElementType() {
		return fType;
	}

	/**
	 * This stub joins the element names with '/' to make the handle identifier, while CDT builds
	 * an escaped memento string for it.
	 */
	@Override
	public String getHandleIdentifier() {
		return fParent != null ? fParent.getHandleIdentifier() + '/' + fName : fName;
	}

	@Override
	public URI getLocationURI() {
		IResource resource = getUnderlyingResource();
		return resource != null ? resource.getLocationURI() : null;
	}

	@Override
	public ICElement getParent() {
		return fParent;
	}

	@Override
	public IPath getPath() {
		return fParent != null ? fParent.getPath() : null;
	}

	/** The element's own resource, null for elements inside a file. */
	@Override
	public IResource getResource() {
		return null;
	}

	/** The element's own resource, else the resource of its parent. */
	@Override
	public IResource getUnderlyingResource() {
		IResource resource = getResource();
		if (resource == null && fParent != null) {
			resource = fParent.getUnderlyingResource();
		}
		return resource;
	}

	@Override
	public boolean isReadOnly() {
		IResource resource = getUnderlyingResource();
		ResourceAttributes attributes = resource != null ? resource.getResourceAttributes() : null;
		return attributes != null && attributes.isReadOnly();
	}

	/**
	 * This stub always reports the structure as known, while CDT reads it from the element's info,
	 * which is false until the structure has been built.
	 */
	@Override
	public boolean isStructureKnown() throws CModelException {
		return true;
	}
}
