/* Stand-in for CDT's ICElementVisitor (CDT is not served here): visits an element and, if it answers true, its children. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.CoreException;

public interface ICElementVisitor {

	boolean visit(ICElement element) throws CoreException;
}
