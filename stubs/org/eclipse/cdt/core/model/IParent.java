/* Stand-in for CDT's IParent (CDT is not served here): an element with children. */
package org.eclipse.cdt.core.model;

import java.util.List;

public interface IParent {

	ICElement[] getChildren() throws CModelException;

	List<ICElement> getChildrenOfType(int type) throws CModelException;

	boolean hasChildren();
}
