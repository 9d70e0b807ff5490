/* Stand-in for CDT's IContributedModelBuilder (CDT is not served here): builds the structure of a translation unit for its language. */
package org.eclipse.cdt.core.model;

public interface IContributedModelBuilder {

	/** A language that builds the structure of its translation units. */
	interface Factory {
		IContributedModelBuilder createModelBuilder(ITranslationUnit tu);
	}

	void parse(boolean quickParseMode) throws Exception;
}
