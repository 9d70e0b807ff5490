/* Stand-in for CDT's ICProject (CDT is not served here): the C model of an open workspace project. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public interface ICProject extends ICElement, IParent {

	void close() throws CModelException;

	ICElement findElement(IPath path) throws CModelException;

	IProject getProject();

	ISourceRoot[] getSourceRoots() throws CModelException;
}
