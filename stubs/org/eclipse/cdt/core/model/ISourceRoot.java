/* Stand-in for CDT's ISourceRoot (CDT is not served here): a folder of a project holding translation units. */
package org.eclipse.cdt.core.model;

public interface ISourceRoot {

	/** The translation unit of the file at the given path below the root, null if the file has none. */
	ITranslationUnit getTranslationUnit(String name);
}
