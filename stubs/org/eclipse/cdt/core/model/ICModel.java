/* Stand-in for CDT's ICModel (CDT is not served here): the root of the C model, over the workspace. */
package org.eclipse.cdt.core.model;

public interface ICModel extends ICElement, IParent {

	ICProject getCProject(String name);
}
