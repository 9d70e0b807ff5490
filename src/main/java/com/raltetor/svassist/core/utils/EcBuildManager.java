/*
 * Static facade over the native build manager. Each method fetches
 * EcBuildManagerNative.getInstance() at call time, forwards its arguments, and returns the native
 * result unchanged. No state is kept here, so null or empty results come straight from the native
 * side. runBuildProcess is the one method that does not use the native singleton: it builds an
 * EcRunBuildTask and returns the result of its run(). Several setters share one native call and
 * differ only in the constant flag or target arguments they pass.
 */
package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.core.dll.EcBuildManagerNative;

/**
 * Has no fields, and every member is static, so callers use the class name and never need an
 * instance.
 */
public class EcBuildManager {

	/**
	 * Forwards to the native method whose name ends in Vector; the public name drops that suffix
	 * but returns the same String array.
	 */
	public static String[] getProjBldCfgVariables(String name, String cfg) {
		return EcBuildManagerNative.getInstance().getProjBldCfgVariablesVector(
				name, cfg);
	}

	public static String[] getProjectBuildDefines(String name) {
		return EcBuildManagerNative.getInstance().getProjectBuildDefines(name);
	}

	/**
	 * Reads the configuration that setProjectActiveBuildCfg below changes; both go through the
	 * same native singleton.
	 */
	public static String getProjectActiveBuildCfg(String name) {
		return EcBuildManagerNative.getInstance().getProjectActiveBuildCfg(name);
	}

	public static String getProjBldCfgProvider(String name, String cfg) {
		return EcBuildManagerNative.getInstance().getProjBldCfgProvider(name,
				cfg);
	}

	/**
	 * Calls the native method getProjBldCfgToolLocationPath; the public name drops the Path
	 * suffix.
	 */
	public static String getProjBldCfgToolLocation(String name, String cfg) {
		return EcBuildManagerNative.getInstance()
				.getProjBldCfgToolLocationPath(name, cfg);
	}

	public static String getProjBldCfgVisualizerLocation(String name, String cfg) {
		return EcBuildManagerNative.getInstance()
				.getProjBldCfgVisualizerLocation(name, cfg);
	}

	public static String[] getProjectBuildCfgToolNames(String name, String cfg) {
		return EcBuildManagerNative.getInstance().getProjectBuildCfgToolNames(
				name, cfg);
	}

	public static String[] getProjectBuildCfgs(String name) {
		return EcBuildManagerNative.getInstance().getProjectBuildCfgs(name);
	}

	/**
	 * Identifies the tool by name within one configuration, the same key pair that
	 * getProjectBuildCfgToolVariables below uses.
	 */
	public static String getProjectBuildCfgToolCmd(String name, String cfg,
			String toolName) {
		return EcBuildManagerNative.getInstance().getProjectBuildCfgToolCmd(
				name, cfg, toolName);
	}

	public static String[] getProjectBuildCfgToolVariables(String name,
			String cfg, String toolName) {
		return EcBuildManagerNative.getInstance()
				.getProjectBuildCfgToolVariables(name, cfg, toolName);
	}

	/**
	 * Unlike the per-tool getters, the default clean tool is looked up by project and
	 * configuration only, with no tool name.
	 */
	public static String[] getProjBldCfgDefCleanToolVariables(String name,
			String cfg) {
		return EcBuildManagerNative.getInstance()
				.getProjBldCfgDefCleanToolVariables(name, cfg);
	}

	public static String getProjBldCfgDefCleanToolCmd(String name, String cfg) {
		return EcBuildManagerNative.getInstance().getProjBldCfgDefCleanToolCmd(
				name, cfg);
	}

	public static void setProjBldDefines(String name, String[] defines) {
		EcBuildManagerNative.getInstance().setProjBldDefines(name, defines);
	}

	public static void setProjectActiveBuildCfg(String name, String cfg) {
		EcBuildManagerNative.getInstance().setProjectActiveBuildCfg(name, cfg);
	}

	/**
	 * All three variable setters share the native setProjBldVariables call. This one passes false
	 * and an empty target, the per-tool variant passes false with toolTargetName, and the clean
	 * variant passes true with an empty target. For example, setProjBldCfgCleanToolVariables(p, c,
	 * v) becomes setProjBldVariables(p, true, c, "", v).
	 */
	public static void setProjBldCfgVariables(String name, String cfg,
			String[] variables) {
		EcBuildManagerNative.getInstance().setProjBldVariables(name, false, cfg,
				"", variables);
	}

	/**
	 * Keys the variables by tool target name, whereas getProjectBuildCfgToolVariables takes the
	 * tool name.
	 */
	public static void setProjBldCfgToolVariables(String name, String cfg,
			String toolTargetName, String[] variables) {
		EcBuildManagerNative.getInstance().setProjBldVariables(name, false, cfg,
				toolTargetName, variables);
	}

	/**
	 * Makes the same native call as the configuration-level setter; only the true boolean differs.
	 */
	public static void setProjBldCfgCleanToolVariables(String name, String cfg,
			String[] variables) {
		EcBuildManagerNative.getInstance().setProjBldVariables(name, true, cfg,
				"", variables);
	}

	public static void setProjBldCfgToolLocation(String name, String cfg,
			String toolPath) {
		EcBuildManagerNative.getInstance().setProjBldCfgToolLocation(name, cfg,
				toolPath);
	}

	public static void setProjBldCfgVisualizerLocation(String name, String cfg,
			String toolPath) {
		EcBuildManagerNative.getInstance().setProjBldCfgVisualizerLocation(
				name, cfg, toolPath);
	}

	public static void setProjBldCfgToolCmdTemplate(String name, String cfg,
			String toolTargetName, String toolCmdTemplate) {
		EcBuildManagerNative.getInstance().setProjBldCfgToolCmdTemplate(name,
				cfg, toolTargetName, toolCmdTemplate);
	}

	/**
	 * Passes the int straight through, with no range check in this class.
	 */
	public static String getFileBuildTargetsMenuItems(int changeNum) {
		return EcBuildManagerNative.getInstance().getFileBuildTargetsMenuItems(
				changeNum);
	}

	/**
	 * Each tool operation from here to getBuildToolTargetDeps identifies the tool by project,
	 * configuration and tool name.
	 */
	public static boolean canDuplicateBuildTool(String project, String cfg,
			String toolName) {
		return EcBuildManagerNative.getInstance().canDuplicateBuildTool(
				project, cfg, toolName);
	}

	public static boolean isCustomizedBuildTool(String project, String cfg,
			String toolName) {
		return EcBuildManagerNative.getInstance().isCustomizedBuildTool(project,
				cfg, toolName);
	}

	/**
	 * Returns the native String as is. This method does not call canDuplicateBuildTool first, so
	 * any such check is up to the caller.
	 */
	public static String duplicateBuildTool(String project, String cfg,
			String toolName) {
		return EcBuildManagerNative.getInstance().duplicateBuildTool(project,
				cfg, toolName);
	}

	public static void deleteBuildTool(String project, String cfg, String toolName) {
		EcBuildManagerNative.getInstance().deleteBuildTool(project, cfg,
				toolName);
	}

	public static String getBuildToolTargetName(String project, String cfg,
			String toolName) {
		return EcBuildManagerNative.getInstance().getBuildToolTargetName(
				project, cfg, toolName);
	}

	public static String getBuildToolUILabel(String project, String cfg,
			String toolName) {
		return EcBuildManagerNative.getInstance().getBuildToolUILabel(project,
				cfg, toolName);
	}

	public static void setBuildToolName(String project, String cfg,
			String toolName, String newName) {
		EcBuildManagerNative.getInstance()
				.setBuildToolName(project, cfg, toolName, newName);
	}

	public static void setBuildToolTargetName(String project, String cfg,
			String toolName, String targetName) {
		EcBuildManagerNative.getInstance().setBuildToolTargetName(project, cfg,
				toolName, targetName);
	}

	public static void setBuildToolUILabel(String project, String cfg,
			String toolName, String uiLabel) {
		EcBuildManagerNative.getInstance().setBuildToolUILabel(project, cfg,
				toolName, uiLabel);
	}

	public static void setBuildToolTargetDeps(String project, String cfg,
			String toolName, String[] targetDeps) {
		EcBuildManagerNative.getInstance().setBuildToolTargetDeps(project, cfg,
				toolName, targetDeps);
	}

	/**
	 * Passes the proposed target name, command, input pattern and output patterns as separate
	 * arguments and returns the native String without reading it.
	 */
	public static String validateBuildTool(String project, String cfg, String toolName,
			String targetName, String toolCommand, String inputPattern,
			String[] outputPatterns) {
		return EcBuildManagerNative.getInstance().validateBuildTool(project,
				cfg, toolName, targetName, toolCommand, inputPattern,
				outputPatterns);
	}

	public static String[] getBuildToolTargetDeps(String project, String cfg,
			String toolName) {
		return EcBuildManagerNative.getInstance().getBuildToolTargetDeps(
				project, cfg, toolName);
	}

	public static void restoreBuildConfig(String project, String cfg) {
		EcBuildManagerNative.getInstance().restoreBuildConfig(project, cfg);
	}

	public static void removePathFromBuildLibrary(String project,
			String[] fileNames) {
		EcBuildManagerNative.getInstance().removePathFromBuildLibrary(project,
				fileNames);
	}

	/**
	 * Differs from addPathToBuildLibraryNoBuild only in the last native argument. This one passes
	 * true, and the NoBuild variant turns addPathToBuildLibraryNoBuild(p, files, lib) into
	 * addPathToBuildLibrary(p, files, lib, false).
	 */
	public static void addPathToBuildLibrary(String project, String[] fileNames,
			String libName) {
		EcBuildManagerNative.getInstance().addPathToBuildLibrary(project,
				fileNames, libName, true);
	}

	public static void addPathToBuildLibraryNoBuild(String project,
			String[] fileNames, String libName) {
		EcBuildManagerNative.getInstance().addPathToBuildLibrary(project,
				fileNames, libName, false);
	}
	
	public static String getDefaultLibraryMappingPath(String project) {
		return EcBuildManagerNative.getInstance().getDefaultLibraryMappingPath(project);
	}

	/**
	 * Takes libType before libPath, while editLibraryProperties below takes libPath before
	 * libType. Both forward their arguments in the order received, so mixing up the two orders
	 * silently passes the wrong values.
	 */
	public static void createNewBuildLibrary(String project, String libName,
			String libType, String libPath, String[] linkedLibraries,
			String actIncPaths, String actDefines, boolean makeTop) {
		EcBuildManagerNative.getInstance().createNewBuildLibrary(project,
				libName, libType, libPath, linkedLibraries, actIncPaths,
				actDefines, makeTop);
	}

	/**
	 * Also takes a libraryVersion, which createNewBuildLibrary has no parameter for.
	 */
	public static void editLibraryProperties(String project, String libName,
			String libPath, String libType,  String libraryVersion,
			String[] linkedLibraries, String actIncPaths, String actDefines) {
		EcBuildManagerNative.getInstance().editLibraryProperties(project,
				libName, libPath, libType, libraryVersion, linkedLibraries,
				actIncPaths, actDefines);
	}

	public static void addLibraryLinkedLibraries(String project, String libName,
			String[] linkedLibraries) {
		EcBuildManagerNative.getInstance().addLibraryLinkedLibraries(project,
				libName, linkedLibraries);
	}

	public static String[] getLibraryProperties(String project, String libName) {
		return EcBuildManagerNative.getInstance().getLibraryProperties(project,
				libName);
	}

	/**
	 * This method and setEnvVarForBuildingTestTreeNode are the only ones here that take a long
	 * instead of names. The long is passed through unchanged.
	 */
	public static String[] getBuildCommandsForTreeNode(long node) {
		return EcBuildManagerNative.getInstance().getBuildCommandsForTreeNode(
				node);
	}

	public static void setEnvVarForBuildingTestTreeNode(long node) {
		EcBuildManagerNative.getInstance().setEnvVarForBuildingTestTreeNode(
				node);
	}

	/**
	 * All, user and external library names come from three separate native calls, and nothing here
	 * merges or filters them.
	 */
	public static String[] getAllLibraryNamesForProject(String projectName) {
		return EcBuildManagerNative.getInstance().getAllLibraryNamesForProject(
				projectName);
	}

	public static String[] getUserLibraryNamesForProject(String projectName) {
		return EcBuildManagerNative.getInstance()
				.getUserLibraryNamesForProject(projectName);
	}

	public static String[] getExternalLibraryNamesForProject(String projectName) {
		return EcBuildManagerNative.getInstance()
				.getExternalLibraryNamesForProject(projectName);
	}
	
	public static void buildProject(String projectName) {
		EcBuildManagerNative.getInstance().buildProject(projectName);
	}

	public static void cleanProject(String projectName) {
		EcBuildManagerNative.getInstance().cleanProject(projectName);
	}

	/**
	 * Returns nothing; the resources, filePath and buildResults arrays go to the native call
	 * exactly as given.
	 */
	public static void buildResource(String projectName, String[] resources
			,String[] filePath, String[] buildResults) {
		EcBuildManagerNative.getInstance().buildResource(projectName, resources
				,filePath, buildResults);
	}
	
	public static void compileFile(String projectName, String[] files) {
		EcBuildManagerNative.getInstance().compileFile(projectName, files);
	}
	
	/**
	 * Unlike every other method here, creates a new EcRunBuildTask on each call and returns its
	 * run() result. waitForProcess and dcTargetMaker go to the task constructor unchanged.
	 */
	public static boolean runBuildProcess(String projectName, String toolName
			, String[] args, String workingDir, boolean waitForProcess, boolean dcTargetMaker) {
		return (new EcRunBuildTask(projectName, toolName, args, workingDir
				, waitForProcess, dcTargetMaker)).run();
	}
	
	/**
	 * Deleting one library and deleting several are separate native calls, each returning its own
	 * boolean.
	 */
	public static boolean deleteBuildLibrary(String projectName, String libName) {
		return EcBuildManagerNative.getInstance().deleteBuildLibrary(projectName, libName);
	}
	
	public static boolean deleteBuildLibraries(String projectName, String[] libNames) {
		return EcBuildManagerNative.getInstance().deleteBuildLibraries(projectName, libNames);
	}
	
	/**
	 * Looks up the library by project name and file name and returns the native String unchanged.
	 */
	public static String getLibraryForFile(String projectName, String fileName) {
		return EcBuildManagerNative.getInstance().getLibraryForFile(projectName, fileName);
	}
}
