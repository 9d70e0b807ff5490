/* Stand-in for CDT's CModelException (CDT is not served here): a failure of the C model. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CModelException extends CoreException {

	private static final long serialVersionUID = 1L;

	public CModelException(Throwable cause) {
		super(new Status(IStatus.ERROR, "org.eclipse.cdt.core", cause.getMessage(), cause));
	}
}
