package com.raltetor.svassist.core.cdt;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.model.builder.ProjectModelBuilder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IContributedModelBuilder;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The CDT language of the VHDL files, whose design units live in the project's
 * libraries: its model builder is the project model builder. Also queries over
 * the translation units of the VHDL files.
 */
public class EcCommonLanguage implements IContributedModelBuilder.Factory {

	@Override
	public IContributedModelBuilder createModelBuilder(ITranslationUnit tu) {
		return new ProjectModelBuilder(tu);
	}

	/**
	 * Get the translation units of the VHDL files of all open projects.
	 * 
	 * @return Iterable<ITranslationUnit>
	 */
	public static Iterable<ITranslationUnit> getVHDLTranslationUnits() {
		List<ITranslationUnit> units = new ArrayList<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
			if (cProject == null) {
				continue;
			}
			try {
				ISourceRoot[] sourceRoots = cProject.getSourceRoots();
				project.accept(resource -> {
					if (resource.getType() == IResource.FILE && EcEclipseUtils.isVHDLFile(resource.getName())) {
						String path = ((IFile) resource).getProjectRelativePath().toString();
						for (ISourceRoot sourceRoot : sourceRoots) {
							ITranslationUnit tu = sourceRoot.getTranslationUnit(path);
							if (tu != null) {
								units.add(tu);
								break;
							}
						}
					}
					return true;
				});
			} catch (CoreException e) {
				EcLog.exception(e);
			}
		}
		return units;
	}
}
