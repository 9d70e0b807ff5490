/* Stand-in for CDT's CModel (CDT is not served here): the root of the C model; its children are the C projects of the open workspace projects. */
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class CModel extends Parent implements ICModel {

	public CModel() {
		super(null, "", C_MODEL);
	}

	/**
	 * The C project of the workspace project with this name, null if that project is not open.
	 */
	@Override
	public ICProject getCProject(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		return getCProject(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
	}

	/**
	 * The C project of the workspace project, null if the project is not open.
	 */
	public synchronized ICProject getCProject(IProject project) {
		if (project == null || !project.isOpen()) {
			return null;
		}
		try {
			for (ICElement child : getChildren()) {
				if (((CProject) child).getProject().equals(project)) {
					return (CProject) child;
				}
			}
			CProject cProject = new CProject(this, project);
			addChild(cProject);
			return cProject;
		} catch (CModelException e) {
			return null;
		}
	}

	/**
	 * Bring the model in line with the workspace: drop the C projects of projects no longer open and add those of
	 * the open ones.
	 */
	public synchronized void makeConsistent(IProgressMonitor monitor, boolean forceConsistent) throws CModelException {
		for (ICElement child : getChildren()) {
			if (!((CProject) child).getProject().isOpen()) {
				((CProject) child).close();
			}
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			getCProject(project);
		}
	}

	@Override
	public IPath getPath() {
		return Path.ROOT;
	}

	@Override
	public IResource getResource() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
}
