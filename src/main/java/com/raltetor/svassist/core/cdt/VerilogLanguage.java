package com.raltetor.svassist.core.cdt;

import com.raltetor.svassist.builder.TranslationUnitModelBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.model.IContributedModelBuilder;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The CDT language of the HDL files. Its model builder builds the structure of
 * a translation unit; the language keeps a reference to each unit it built,
 * found again by project name and file path.
 */
public class VerilogLanguage implements IContributedModelBuilder.Factory {

	// project name -> file location -> translation unit
	private static final Map<String, Map<IPath, ITranslationUnit>> translationUnits = new ConcurrentHashMap<>();

	@Override
	public IContributedModelBuilder createModelBuilder(ITranslationUnit tu) {
		IPath location = tu.getLocation();
		if (location != null && tu.getCProject() != null) {
			translationUnits.computeIfAbsent(tu.getCProject().getElementName(), k -> new ConcurrentHashMap<>())
					.put(location, tu);
		}
		return new TranslationUnitModelBuilder(tu);
	}

	/**
	 * Get the translation unit of the file in the project, if one was built.
	 * 
	 * @param projectName
	 * @param filePath
	 * @return ITranslationUnit or null
	 */
	public static ITranslationUnit getTranslationUnitRefrence(String projectName, String filePath) {
		if (projectName == null || filePath == null) {
			return null;
		}
		Map<IPath, ITranslationUnit> units = translationUnits.get(projectName);
		return (units == null) ? null : units.get(new Path(filePath));
	}

	/**
	 * Forget the translation unit.
	 * 
	 * @param tu
	 */
	public static void removeTranslationUnitRefrence(ITranslationUnit tu) {
		for (Map<IPath, ITranslationUnit> units : translationUnits.values()) {
			units.values().remove(tu);
		}
	}

	/**
	 * Forget the translation units of the project.
	 * 
	 * @param projectName
	 */
	public static void clearTranslationUnitCash(String projectName) {
		if (projectName != null) {
			translationUnits.remove(projectName);
		}
	}
}
