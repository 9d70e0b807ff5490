/* Stand-in for CDT's SourceManipulation (CDT is not served here): an element inside a source file, with its lines. */
package org.eclipse.cdt.internal.core.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.ISourceReference;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.IPath;

public class SourceManipulation extends Parent implements ISourceReference {

	private int startLine;
	private int endLine;

	public SourceManipulation(ICElement parent, String name, int type) {
		super(parent, name, type);
	}

	public void setLines(int startLine, int endLine) {
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/**
	 * Marks the element changed. The model has no change listeners, so there is no one to tell.
	 */
	protected void setChanged() {
	}

	@Override
	public ISourceRange getSourceRange() throws CModelException {
		final int start = startLine;
		final int end = endLine;
		return new ISourceRange() {
			@Override
			public int getStartLine() {
				return start;
			}

			@Override
			public int getEndLine() {
				return end;
			}
		};
	}

	/** The text of the element's lines in its translation unit's file. */
	@Override
	public String getSource() throws CModelException {
		ITranslationUnit tu = getTranslationUnit();
		IPath location = tu != null ? tu.getLocation() : null;
		if (location == null || startLine < 1 || endLine < startLine) {
			return "";
		}
		try {
			List<String> lines = Files.readAllLines(Paths.get(location.toOSString()));
			return String.join("\n", lines.subList(Math.min(startLine - 1, lines.size()), Math.min(endLine, lines.size())));
		} catch (IOException e) {
			throw new CModelException(e);
		}
	}

	@Override
	public ITranslationUnit getTranslationUnit() {
		ICElement element = getParent();
		while (element != null && !(element instanceof ITranslationUnit)) {
			element = element.getParent();
		}
		return (ITranslationUnit) element;
	}

	/** Occurrence of the element among the earlier children of its parent with the same name and type. */
	@Override
	public int getIndex() {
		int index = 0;
		if (fParent instanceof Parent) {
			try {
				for (ICElement sibling : ((Parent) fParent).getChildren()) {
					if (sibling == this) {
						break;
					}
					if (sibling.getElementType() == getElementType() && sibling.getElementName() != null
							&& sibling.getElementName().equals(getElementName())) {
						index++;
					}
				}
			} catch (CModelException e) {
				return 0;
			}
		}
		return index;
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
