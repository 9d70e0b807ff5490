/*
 * Contributed CDT model builder for a single translation unit: parse marks the unit's structure as
 * known, but only when its project is open in EcProjectManager. The constructor and parse each
 * raise a shared static counter when the other counter is nonzero.
 */
package com.raltetor.svassist.builder;

import com.raltetor.svassist.core.project.EcProjectManager;

import org.eclipse.cdt.core.model.IContributedModelBuilder;
import org.eclipse.cdt.core.model.ITranslationUnit;

public class TranslationUnitModelBuilder implements IContributedModelBuilder {

	private ITranslationUnit unit;

	public static int buildCount;
	public TranslationUnitModelBuilder(ITranslationUnit iTranslationUnit) {
		unit = iTranslationUnit;
		if (EcProjectManager.pendingCount != 0) {
			buildCount++;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.cdt.core.model.IContributedModelBuilder#parse(boolean)
	 */
	@Override
	public void parse(boolean quickParseMode) throws Exception {
		// buildCount is read before the open check, so parse bases its pendingCount increment on
		// the value at entry.
		int count = buildCount;
		if (!EcProjectManager.isOpened(unit.getCProject().getProject().getName())) {
			return;
		}

		unit.setIsStructureKnown(true);
		if (count != 0) {
			EcProjectManager.pendingCount++;
		}
	}
}
