/* Stand-in for CDT's ISourceReference (CDT is not served here): an element with a place in a source file. */
package org.eclipse.cdt.core.model;

public interface ISourceReference {

	int getIndex();

	String getSource() throws CModelException;

	ISourceRange getSourceRange() throws CModelException;

	ITranslationUnit getTranslationUnit();

	boolean isActive();
}
