/*
 * Stand-in for CDT's CoreModel (CDT is not served here): the entry to the C model. It also picks the language of
 * a file, which CDT reads from its language mappings: files of the HDL content types have VerilogLanguage, VHDL files
 * EcCommonLanguage, other files have none and so no translation unit.
 */
package org.eclipse.cdt.core.model;

import com.raltetor.svassist.common.util.EcContentTypes;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.cdt.EcCommonLanguage;
import com.raltetor.svassist.core.cdt.VerilogLanguage;

import org.eclipse.cdt.internal.core.model.CModelManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;

public class CoreModel {

	private static final CoreModel instance = new CoreModel();

	private final IContributedModelBuilder.Factory hdlLanguage = new VerilogLanguage();
	private final IContributedModelBuilder.Factory vhdlLanguage = new EcCommonLanguage();

	public static CoreModel getDefault() {
		return instance;
	}

	public ICModel getCModel() {
		return CModelManager.getDefault().getCModel();
	}

	/**
	 * The language of the file, null if it has none.
	 */
	public IContributedModelBuilder.Factory getLanguage(IFile file) {
		IContentType contentType = Platform.getContentTypeManager().findContentTypeFor(file.getName());
		if (contentType != null && (contentType.getId().equals(EcContentTypes.SV_SOURCE.getId())
				|| contentType.getId().equals(EcContentTypes.SV_HEADER.getId()))) {
			return hdlLanguage;
		}
		if (EcEclipseUtils.isVHDLFile(file.getName())) {
			return vhdlLanguage;
		}
		return null;
	}
}
