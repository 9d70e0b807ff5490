/* Stand-in for CDT's ITranslationUnit (CDT is not served here): the model of one HDL file of a project. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.IPath;

public interface ITranslationUnit extends ICElement, IParent {

	IPath getLocation();

	void setIsStructureKnown(boolean known);
}
