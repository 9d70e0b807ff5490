/*
 * Stand-in for CDT's CProject (CDT is not served here): the C model of an open workspace project. The project is its
 * own source root: each of its files with a language (see CoreModel.getLanguage) has one translation unit, made when
 * first asked for. The children are the elements attached to the project.
 */
package org.eclipse.cdt.internal.core.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IContributedModelBuilder;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class CProject extends Parent implements ICProject, ISourceRoot {

	private final IProject project;
	private final Map<IFile, TranslationUnit> units = new HashMap<>();

	public CProject(CModel model, IProject project) {
		super(model, project.getName(), C_PROJECT);
		this.project = project;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public ICProject getCProject() {
		return this;
	}

	@Override
	public IResource getResource() {
		return project;
	}

	@Override
	public IPath getPath() {
		return project.getFullPath();
	}

	@Override
	public ISourceRoot[] getSourceRoots() throws CModelException {
		return new ISourceRoot[] { this };
	}

	/**
	 * The translation unit of the project's file at the project relative path.
	 */
	@Override
	public ITranslationUnit getTranslationUnit(String name) {
		return getTranslationUnit(project.getFile(name));
	}

	/**
	 * The element of the project's file at the path: relative to the project, or its location in the file system.
	 */
	@Override
	public ICElement findElement(IPath path) throws CModelException {
		if (!path.isAbsolute()) {
			return getTranslationUnit(project.getFile(path));
		}
		for (IFile file : project.getWorkspace().getRoot().findFilesForLocationURI(path.toFile().toURI())) {
			if (project.equals(file.getProject())) {
				return getTranslationUnit(file);
			}
		}
		return null;
	}

	/**
	 * The translation unit of an existing file of the project with a language, else null.
	 */
	public synchronized ITranslationUnit getTranslationUnit(IFile file) {
		if (!file.exists()) {
			units.remove(file);
			return null;
		}
		TranslationUnit unit = units.get(file);
		if (unit == null) {
			IContributedModelBuilder.Factory language = CoreModel.getDefault().getLanguage(file);
			if (language == null) {
				return null;
			}
			unit = new TranslationUnit(this, file, language);
			units.put(file, unit);
		}
		return unit;
	}

	/**
	 * Forget the children and translation units and leave the model.
	 */
	@Override
	public void close() throws CModelException {
		removeChildren();
		synchronized (this) {
			units.clear();
		}
		((CModel) fParent).removeChild(this);
	}
}
