/* Stand-in for CDT's ISourceRange (CDT is not served here): the lines of a source element. */
package org.eclipse.cdt.core.model;

public interface ISourceRange {

	int getStartLine();

	int getEndLine();
}
