/* Stand-in for CDT's CCorePlugin (CDT is not served here): creates the workspace project of a C project. */
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class CCorePlugin {

	private static final CCorePlugin instance = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return instance;
	}

	/**
	 * Create and open the project with the description. Its C model comes from the model once it is open; the
	 * owner id is not kept.
	 */
	public IProject createCProject(IProjectDescription description, IProject projectHandle, IProgressMonitor monitor,
			String projectID) throws CoreException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
		if (!projectHandle.exists()) {
			projectHandle.create(description, subMonitor.newChild(1));
		}
		subMonitor.setWorkRemaining(1);
		if (!projectHandle.isOpen()) {
			projectHandle.open(subMonitor.newChild(1));
		}
		return projectHandle;
	}
}
