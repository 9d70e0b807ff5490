/*
 * Stand-in for CDT's TranslationUnit (CDT is not served here): the model of one file of a project. Asked for its
 * children while its structure is not known, it has its language's model builder parse it.
 */
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.IContributedModelBuilder;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class TranslationUnit extends Parent implements ITranslationUnit {

	private final IFile file;
	private final IContributedModelBuilder.Factory language;
	private volatile boolean structureKnown;

	public TranslationUnit(CProject parent, IFile file, IContributedModelBuilder.Factory language) {
		super(parent, file.getName(), C_UNIT);
		this.file = file;
		this.language = language;
	}

	@Override
	public ICElement[] getChildren() throws CModelException {
		if (!structureKnown) {
			try {
				language.createModelBuilder(this).parse(false);
			} catch (Exception e) {
				throw new CModelException(e);
			}
		}
		return super.getChildren();
	}

	@Override
	public boolean isStructureKnown() throws CModelException {
		return structureKnown;
	}

	@Override
	public void setIsStructureKnown(boolean known) {
		structureKnown = known;
	}

	@Override
	public IResource getResource() {
		return file;
	}

	@Override
	public IPath getPath() {
		return file.getFullPath();
	}

	@Override
	public IPath getLocation() {
		return file.getLocation();
	}
}
