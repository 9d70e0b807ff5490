/* Stand-in for CDT's ICElement (CDT is not served here): an element of the C model, members as the plug-in calls them. */
package org.eclipse.cdt.core.model;

import java.net.URI;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public interface ICElement extends IAdaptable {

	/** Element type of the model, a project and a translation unit. */
	int C_MODEL = 10;
	int C_PROJECT = 11;
	int C_UNIT = 60;

	void accept(ICElementVisitor visitor) throws CoreException;

	boolean exists();

	ICElement getAncestor(int ancestorType);

	ICModel getCModel();

	ICProject getCProject();

	String getElementName();

	int getElementType();

	String getHandleIdentifier();

	URI getLocationURI();

	ICElement getParent();

	IPath getPath();

	IResource getResource();

	IResource getUnderlyingResource();

	boolean isReadOnly();

	boolean isStructureKnown() throws CModelException;
}
