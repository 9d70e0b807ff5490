/* Stand-in for the native engine's build manager (not served here): keeps in memory, by project, the
 * build defines, configurations (the active one, variables, tool and visualizer locations, tools with
 * their command templates, variables, targets, labels and dependencies) and the build libraries with
 * the files mapped to them. Builds, compiles and design-check runs hand, as the engine does, the command
 * templates of the active configuration's tools, split into words, to EcBuildManager.runBuildProcess in
 * the project's location; cleans are the engine's and do nothing here. Make lines go to the plug-in log.
 * It is not the engine.
 * getLibraryProperties answers { path, type, version, include paths, defines, linked libraries... }. */
package com.raltetor.svassist.core.dll;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.utils.EcBuildManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EcBuildManagerNative {

	private static final EcBuildManagerNative instance = new EcBuildManagerNative();

	/** Build settings by project name */
	private final Map<String, ProjectBuild> projects = new HashMap<>();

	private static class ProjectBuild {
		String[] defines = new String[0];
		String activeCfg = "";
		final Map<String, BuildCfg> cfgs = new LinkedHashMap<>();
		final Map<String, Library> libraries = new LinkedHashMap<>();
		/** Library name by file */
		final Map<String, String> fileLibraries = new HashMap<>();
	}

	private static class BuildCfg {
		String[] variables = new String[0];
		String[] cleanVariables = new String[0];
		String toolLocation = "";
		String visualizerLocation = "";
		final Map<String, BuildTool> tools = new LinkedHashMap<>();
	}

	private static class BuildTool {
		String targetName;
		String uiLabel = "";
		String cmdTemplate = "";
		String[] variables = new String[0];
		String[] targetDeps = new String[0];
		/** Made by duplicateBuildTool */
		boolean customized = false;

		BuildTool(String targetName) {
			this.targetName = targetName;
		}
	}

	private static class Library {
		String path = "";
		String type = "";
		String version = "";
		String incPaths = "";
		String defines = "";
		String[] linked = new String[0];
	}

	public static EcBuildManagerNative getInstance() {
		return instance;
	}

	private ProjectBuild project(String name) {
		return projects.computeIfAbsent(name, key -> new ProjectBuild());
	}

	private BuildCfg cfg(String name, String cfg) {
		return project(name).cfgs.computeIfAbsent(cfg, key -> new BuildCfg());
	}

	/** The configuration if it is kept, else an empty one that is not kept */
	private BuildCfg readCfg(String name, String cfg) {
		ProjectBuild build = projects.get(name);
		BuildCfg result = build == null ? null : build.cfgs.get(cfg);
		return result == null ? new BuildCfg() : result;
	}

	/** The tool with the name, else the tool with the target name, else null */
	private static BuildTool findTool(BuildCfg cfg, String toolName) {
		BuildTool tool = cfg.tools.get(toolName);
		if (tool != null) {
			return tool;
		}
		for (BuildTool other : cfg.tools.values()) {
			if (other.targetName.equals(toolName)) {
				return other;
			}
		}
		return null;
	}

	private BuildTool tool(String name, String cfg, String toolName) {
		BuildCfg buildCfg = cfg(name, cfg);
		BuildTool tool = findTool(buildCfg, toolName);
		if (tool == null) {
			tool = new BuildTool(toolName);
			buildCfg.tools.put(toolName, tool);
		}
		return tool;
	}

	private BuildTool readTool(String name, String cfg, String toolName) {
		BuildTool tool = findTool(readCfg(name, cfg), toolName);
		return tool == null ? new BuildTool("") : tool;
	}

	public synchronized String[] getProjBldCfgVariablesVector(String name, String cfg) {
		return readCfg(name, cfg).variables;
	}

	public synchronized String[] getProjectBuildDefines(String name) {
		ProjectBuild build = projects.get(name);
		return build == null ? new String[0] : build.defines;
	}

	public synchronized String getProjectActiveBuildCfg(String name) {
		ProjectBuild build = projects.get(name);
		return build == null ? "" : build.activeCfg;
	}

	/**
	 * @return "": the build provider is the engine's.
	 */
	public String getProjBldCfgProvider(String name, String cfg) {
		return "";
	}

	public synchronized String getProjBldCfgToolLocationPath(String name, String cfg) {
		return readCfg(name, cfg).toolLocation;
	}

	public synchronized String getProjBldCfgVisualizerLocation(String name, String cfg) {
		return readCfg(name, cfg).visualizerLocation;
	}

	public synchronized String[] getProjectBuildCfgToolNames(String name, String cfg) {
		return readCfg(name, cfg).tools.keySet().toArray(new String[0]);
	}

	public synchronized String[] getProjectBuildCfgs(String name) {
		ProjectBuild build = projects.get(name);
		return build == null ? new String[0] : build.cfgs.keySet().toArray(new String[0]);
	}

	public synchronized String getProjectBuildCfgToolCmd(String name, String cfg, String toolName) {
		return readTool(name, cfg, toolName).cmdTemplate;
	}

	public synchronized String[] getProjectBuildCfgToolVariables(String name, String cfg, String toolName) {
		return readTool(name, cfg, toolName).variables;
	}

	public synchronized String[] getProjBldCfgDefCleanToolVariables(String name, String cfg) {
		return readCfg(name, cfg).cleanVariables;
	}

	/**
	 * @return "": the default clean tool is the engine's.
	 */
	public String getProjBldCfgDefCleanToolCmd(String name, String cfg) {
		return "";
	}

	public synchronized void setProjBldDefines(String name, String[] defines) {
		project(name).defines = defines;
	}

	public synchronized void setProjectActiveBuildCfg(String name, String cfg) {
		cfg(name, cfg);
		project(name).activeCfg = cfg;
	}

	/**
	 * Sets the variables of the clean tool, of the configuration (empty target) or of a tool target.
	 */
	public synchronized void setProjBldVariables(String name, boolean cleanTool, String cfg, String toolTargetName,
			String[] variables) {
		if (cleanTool) {
			cfg(name, cfg).cleanVariables = variables;
		} else if (toolTargetName.isEmpty()) {
			cfg(name, cfg).variables = variables;
		} else {
			tool(name, cfg, toolTargetName).variables = variables;
		}
	}

	public synchronized void setProjBldCfgToolLocation(String name, String cfg, String toolPath) {
		cfg(name, cfg).toolLocation = toolPath;
	}

	public synchronized void setProjBldCfgVisualizerLocation(String name, String cfg, String toolPath) {
		cfg(name, cfg).visualizerLocation = toolPath;
	}

	public synchronized void setProjBldCfgToolCmdTemplate(String name, String cfg, String toolTargetName,
			String toolCmdTemplate) {
		tool(name, cfg, toolTargetName).cmdTemplate = toolCmdTemplate;
	}

	/**
	 * @return "": the build targets of files come from the engine.
	 */
	public String getFileBuildTargetsMenuItems(int changeNum) {
		return "";
	}

	public synchronized boolean canDuplicateBuildTool(String project, String cfg, String toolName) {
		return findTool(readCfg(project, cfg), toolName) != null;
	}

	public synchronized boolean isCustomizedBuildTool(String project, String cfg, String toolName) {
		return readTool(project, cfg, toolName).customized;
	}

	/**
	 * Copies the tool under a new name (the name followed by _1, _2...).
	 * 
	 * @return the new tool name, "" when there is no such tool.
	 */
	public synchronized String duplicateBuildTool(String project, String cfg, String toolName) {
		BuildCfg buildCfg = readCfg(project, cfg);
		BuildTool tool = findTool(buildCfg, toolName);
		if (tool == null) {
			return "";
		}
		String newName;
		int index = 1;
		do {
			newName = toolName + "_" + index++;
		} while (buildCfg.tools.containsKey(newName));
		BuildTool copy = new BuildTool(newName);
		copy.uiLabel = tool.uiLabel;
		copy.cmdTemplate = tool.cmdTemplate;
		copy.variables = tool.variables;
		copy.targetDeps = tool.targetDeps;
		copy.customized = true;
		buildCfg.tools.put(newName, copy);
		return newName;
	}

	public synchronized void deleteBuildTool(String project, String cfg, String toolName) {
		BuildCfg buildCfg = readCfg(project, cfg);
		buildCfg.tools.values().remove(findTool(buildCfg, toolName));
	}

	public synchronized String getBuildToolTargetName(String project, String cfg, String toolName) {
		return readTool(project, cfg, toolName).targetName;
	}

	public synchronized String getBuildToolUILabel(String project, String cfg, String toolName) {
		return readTool(project, cfg, toolName).uiLabel;
	}

	public synchronized void setBuildToolName(String project, String cfg, String toolName, String newName) {
		BuildCfg buildCfg = readCfg(project, cfg);
		BuildTool renamed = findTool(buildCfg, toolName);
		if (renamed == null) {
			return;
		}
		Map<String, BuildTool> tools = new LinkedHashMap<>();
		for (Map.Entry<String, BuildTool> entry : buildCfg.tools.entrySet()) {
			tools.put(entry.getValue() == renamed ? newName : entry.getKey(), entry.getValue());
		}
		buildCfg.tools.clear();
		buildCfg.tools.putAll(tools);
	}

	public synchronized void setBuildToolTargetName(String project, String cfg, String toolName, String targetName) {
		tool(project, cfg, toolName).targetName = targetName;
	}

	public synchronized void setBuildToolUILabel(String project, String cfg, String toolName, String uiLabel) {
		tool(project, cfg, toolName).uiLabel = uiLabel;
	}

	public synchronized void setBuildToolTargetDeps(String project, String cfg, String toolName, String[] targetDeps) {
		tool(project, cfg, toolName).targetDeps = targetDeps;
	}

	/**
	 * @return "": no error is found here.
	 */
	public String validateBuildTool(String project, String cfg, String toolName, String targetName,
			String toolCommand, String inputPattern, String[] outputPatterns) {
		return "";
	}

	public synchronized String[] getBuildToolTargetDeps(String project, String cfg, String toolName) {
		return readTool(project, cfg, toolName).targetDeps;
	}

	/**
	 * Drops what was set on the configuration.
	 */
	public synchronized void restoreBuildConfig(String project, String cfg) {
		ProjectBuild build = projects.get(project);
		if (build != null && build.cfgs.containsKey(cfg)) {
			build.cfgs.put(cfg, new BuildCfg());
		}
	}

	public synchronized void removePathFromBuildLibrary(String project, String[] fileNames) {
		for (String fileName : fileNames) {
			project(project).fileLibraries.remove(fileName);
		}
	}

	public synchronized void addPathToBuildLibrary(String project, String[] fileNames, String libName, boolean build) {
		for (String fileName : fileNames) {
			project(project).fileLibraries.put(fileName, libName);
		}
	}

	/**
	 * @return "": the library mapping file is the engine's.
	 */
	public String getDefaultLibraryMappingPath(String project) {
		return "";
	}

	public synchronized void createNewBuildLibrary(String project, String libName, String libType, String libPath,
			String[] linkedLibraries, String actIncPaths, String actDefines, boolean makeTop) {
		Library library = new Library();
		library.type = libType;
		library.path = libPath;
		library.linked = linkedLibraries;
		library.incPaths = actIncPaths;
		library.defines = actDefines;
		project(project).libraries.put(libName, library);
	}

	public synchronized void editLibraryProperties(String project, String libName, String libPath, String libType,
			String libraryVersion, String[] linkedLibraries, String actIncPaths, String actDefines) {
		Library library = project(project).libraries.computeIfAbsent(libName, key -> new Library());
		library.path = libPath;
		library.type = libType;
		library.version = libraryVersion;
		library.linked = linkedLibraries;
		library.incPaths = actIncPaths;
		library.defines = actDefines;
	}

	public synchronized void addLibraryLinkedLibraries(String project, String libName, String[] linkedLibraries) {
		Library library = project(project).libraries.computeIfAbsent(libName, key -> new Library());
		List<String> linked = new ArrayList<>(Arrays.asList(library.linked));
		for (String linkedLibrary : linkedLibraries) {
			if (!linked.contains(linkedLibrary)) {
				linked.add(linkedLibrary);
			}
		}
		library.linked = linked.toArray(new String[0]);
	}

	/**
	 * @return { path, type, version, include paths, defines, linked libraries... }, or nothing for an
	 *         unknown library.
	 */
	public synchronized String[] getLibraryProperties(String project, String libName) {
		ProjectBuild build = projects.get(project);
		Library library = build == null ? null : build.libraries.get(libName);
		if (library == null) {
			return new String[0];
		}
		List<String> properties = new ArrayList<>(Arrays.asList(library.path, library.type, library.version,
				library.incPaths, library.defines));
		properties.addAll(Arrays.asList(library.linked));
		return properties.toArray(new String[0]);
	}

	/**
	 * @return no commands: tree nodes are the analysis engine's.
	 */
	public String[] getBuildCommandsForTreeNode(long node) {
		return new String[0];
	}

	public void setEnvVarForBuildingTestTreeNode(long node) {
	}

	public synchronized String[] getAllLibraryNamesForProject(String projectName) {
		ProjectBuild build = projects.get(projectName);
		return build == null ? new String[0] : build.libraries.keySet().toArray(new String[0]);
	}

	/**
	 * @return the libraries the Java side made (all kept libraries).
	 */
	public synchronized String[] getUserLibraryNamesForProject(String projectName) {
		return getAllLibraryNamesForProject(projectName);
	}

	/**
	 * @return nothing: external libraries come from tool installations the engine reads.
	 */
	public String[] getExternalLibraryNamesForProject(String projectName) {
		return new String[0];
	}

	/**
	 * Runs the command of each tool of the active configuration that has one, with the files appended.
	 */
	private void runBuild(String projectName, String[] files, boolean dcTargetMaker) {
		String cfg = getProjectActiveBuildCfg(projectName);
		String location = EcProjectNative.getInstance().getProjectLocation(projectName);
		for (String toolName : getProjectBuildCfgToolNames(projectName, cfg)) {
			String cmd = getProjectBuildCfgToolCmd(projectName, cfg, toolName).trim();
			if (!cmd.isEmpty()) {
				List<String> args = new ArrayList<>(Arrays.asList(cmd.split("\\s+")));
				args.addAll(Arrays.asList(files));
				EcBuildManager.runBuildProcess(projectName, getProjBldCfgProvider(projectName, cfg),
						args.toArray(new String[0]), location, false, dcTargetMaker);
			}
		}
	}

	public void buildProject(String projectName) {
		runBuild(projectName, new String[0], false);
	}

	public void cleanProject(String projectName) {
	}

	public void buildResource(String projectName, String[] resources, String[] filePath, String[] buildResults) {
		runBuild(projectName, filePath, false);
	}

	public void compileFile(String projectName, String[] files) {
		runBuild(projectName, files, false);
	}

	public synchronized boolean deleteBuildLibrary(String projectName, String libName) {
		ProjectBuild build = projects.get(projectName);
		if (build == null || build.libraries.remove(libName) == null) {
			return false;
		}
		build.fileLibraries.values().removeIf(libName::equals);
		return true;
	}

	public synchronized boolean deleteBuildLibraries(String projectName, String[] libNames) {
		boolean deleted = true;
		for (String libName : libNames) {
			deleted &= deleteBuildLibrary(projectName, libName);
		}
		return deleted;
	}

	public synchronized String getLibraryForFile(String projectName, String fileName) {
		ProjectBuild build = projects.get(projectName);
		String library = build == null ? null : build.fileLibraries.get(fileName);
		return library == null ? "" : library;
	}

	public void runProjectDesignChecks(String projectName, boolean prebuild, boolean source) {
		runBuild(projectName, new String[0], true);
	}

	public void createProjectExplorerChecksFolder(String projectName) {
	}

	public void promptForMakefileUpdate(String projectName) {
	}

	public void logMakeLine(String line) {
		if (line != null) {
			EcLog.log(line);
		}
	}
}
