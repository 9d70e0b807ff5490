/* Stand-in for CDT's IContributedCElement (CDT is not served here): an element a language contributes to the model. */
package org.eclipse.cdt.core.model;

public interface IContributedCElement extends ICElement {
}
