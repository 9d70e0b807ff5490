/* Stand-in for the native engine's project class (not served here): keeps in memory the projects the
 * Java side creates or opens (location, type, shown flag, unique id), their virtual folders with the
 * files in them (files that no longer exist are answered as missing), and the filesets to import.
 * A full folder path starts with the project name: { project, folder, sub-folder... }, and
 * getVirtualFoldersInProject lists { project } first. The makefile lists the project's files. Like the
 * engine, it calls back EcProjectManager.addNewFileInEclipseProject for each file of a project it opens,
 * each file added with its folders and each new file it adds.
 * Visualisation, simulator imports, template projects and the allowed extensions (preferences of
 * the engine) are answered empty. It is not the engine. */
package com.raltetor.svassist.core.jni;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcBuildManagerNative;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

public class EcProjectNative {

	private static final EcProjectNative instance = new EcProjectNative();

	/** Types of the projects, named after the calls that make them */
	private static final String projectType = "createProject";
	private static final String templateProjectType = "createTemplateProject";

	/** Open projects by name */
	private final Map<String, Project> projects = new HashMap<>();
	/** Closed projects by name, opened again by openProject */
	private final Map<String, Project> closedProjects = new HashMap<>();
	/** Filesets to import: name -> { import location, library location } */
	private final Map<String, String[]> filesets = new LinkedHashMap<>();
	private String questaBinDir = "";

	private static class Project {
		String location;
		String type;
		boolean shown = true;
		final String id = UUID.randomUUID().toString();
		Folder root;
	}

	private static class Folder {
		String name;
		final List<Folder> folders = new ArrayList<>();
		final List<String> files = new ArrayList<>();

		Folder(String name) {
			this.name = name;
		}

		Folder child(String childName) {
			for (Folder folder : folders) {
				if (folder.name.equals(childName)) {
					return folder;
				}
			}
			return null;
		}

		Folder copy(String copyName) {
			Folder copy = new Folder(copyName);
			copy.files.addAll(files);
			for (Folder folder : folders) {
				copy.folders.add(folder.copy(folder.name));
			}
			return copy;
		}
	}

	public static EcProjectNative getInstance() {
		return instance;
	}

	/** The folder with the full path, or null */
	private Folder findFolder(String[] fullPath) {
		Project project = fullPath.length > 0 ? projects.get(fullPath[0]) : null;
		Folder folder = project == null ? null : project.root;
		for (int i = 1; folder != null && i < fullPath.length; i++) {
			folder = folder.child(fullPath[i]);
		}
		return folder;
	}

	/** The folder with the full path, made with its missing parents; null for an unknown project */
	private Folder makeFolder(String[] fullPath) {
		Project project = fullPath.length > 0 ? projects.get(fullPath[0]) : null;
		if (project == null) {
			return null;
		}
		Folder folder = project.root;
		for (int i = 1; i < fullPath.length; i++) {
			Folder child = folder.child(fullPath[i]);
			if (child == null) {
				child = new Folder(fullPath[i]);
				folder.folders.add(child);
			}
			folder = child;
		}
		return folder;
	}

	private static void addFile(Folder folder, String path) {
		if (folder != null && !folder.files.contains(path)) {
			folder.files.add(path);
		}
	}

	/** A path given as a Tcl list element, without its braces */
	private static String fromTclElement(String path) {
		if (path.length() > 1 && path.startsWith("{") && path.endsWith("}")) {
			return path.substring(1, path.length() - 1);
		}
		return path;
	}

	private static void collectFolders(Folder folder, List<String> parentPath, List<Object> paths) {
		List<String> path = new ArrayList<>(parentPath);
		path.add(folder.name);
		paths.add(path.toArray(new String[0]));
		for (Folder child : folder.folders) {
			collectFolders(child, path, paths);
		}
	}

	private static void collectFiles(Folder folder, List<String> files) {
		files.addAll(folder.files);
		for (Folder child : folder.folders) {
			collectFiles(child, files);
		}
	}

	private static void removeFiles(Folder folder, String[] filePaths) {
		for (String filePath : filePaths) {
			folder.files.removeIf(file -> EcUtilsNative.getInstance().areSameFiles(file, filePath));
		}
		for (Folder child : folder.folders) {
			removeFiles(child, filePaths);
		}
	}

	private void addProject(String projectPath, String projectName, String projectCloneFrom, String type) {
		Project project = new Project();
		project.location = projectPath;
		project.type = type;
		Project clone = projectCloneFrom == null ? null : projects.get(projectCloneFrom);
		project.root = clone != null ? clone.root.copy(projectName) : new Folder(projectName);
		closedProjects.remove(projectName);
		projects.put(projectName, project);
	}

	/**
	 * @return "" when the project can be created, else the reason.
	 */
	public synchronized String canCreateProject(String projectPath, String projectName, String projectCloneFrom) {
		if (projects.containsKey(projectName)) {
			return "Project " + projectName + " is already open";
		}
		if (!new File(projectPath).isDirectory()) {
			return "No folder " + projectPath;
		}
		if (!EcUtilsNative.getInstance().canCreateNewFiles(projectPath)) {
			return "Cannot create files in " + projectPath;
		}
		return "";
	}

	public synchronized void createProject(String projectPath, String projectName, String projectCloneFrom) {
		addProject(projectPath, projectName, projectCloneFrom, projectType);
	}

	public synchronized void createTemplateProject(String projectPath, String projectName, String projectCloneFrom) {
		addProject(projectPath, projectName, projectCloneFrom, templateProjectType);
	}

	/**
	 * Opens the project of the project file (its name without extension): a closed project of that name
	 * again, else a new empty project located in the file's folder. Like the engine, it calls back the Java
	 * side to make the workspace project when there is none (createProject) and to link the project's files
	 * into it (addNewFileInEclipseProject).
	 * 
	 * @return 0 when the project is open, else 1.
	 */
	public synchronized int openProject(String projectPath) {
		File file = new File(projectPath);
		String name = file.getName();
		if (name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		Project project = projects.get(name);
		if (project == null) {
			project = closedProjects.remove(name);
		}
		if (project == null && file.isFile()) {
			project = new Project();
			project.location = file.getParent();
			project.type = projectType;
			project.root = new Folder(name);
		}
		if (project == null) {
			return 1;
		}
		project.shown = true;
		projects.put(name, project);
		// as the engine does while it loads a project: the Java side makes the workspace project and links the files
		try {
			if (!EcProjectManager.getProjectHandle(name).exists()) {
				EcProjectManager.createProject(name, project.location + File.separator, null);
			}
			List<String> files = new ArrayList<>();
			collectFiles(project.root, files);
			for (String projectFile : files) {
				EcProjectManager.addNewFileInEclipseProject(name, projectFile);
			}
		} catch (Exception e) {
			EcLog.exception(e);
		}
		return 0;
	}

	public synchronized boolean projectExists(String projectName) {
		return projects.containsKey(projectName);
	}

	public synchronized boolean isProjectShown(String projectName) {
		Project project = projects.get(projectName);
		return project != null && project.shown;
	}

	public synchronized String getProjectLocation(String projectName) {
		Project project = projects.get(projectName);
		return project == null ? "" : project.location;
	}

	public synchronized String getProjectType(String projectName) {
		Project project = projects.get(projectName);
		return project == null ? "" : project.type;
	}

	public synchronized String getUniqueProjectId(String projectName) {
		Project project = projects.get(projectName);
		return project == null ? "" : project.id;
	}

	/**
	 * Nothing to write: the projects are kept in memory.
	 */
	public void saveProject(String projectName) {
	}

	public synchronized void closeProject(String projectName) {
		Project project = projects.remove(projectName);
		if (project != null) {
			closedProjects.put(projectName, project);
		}
	}

	/**
	 * Template projects are not held here.
	 */
	public void addDefaultTemplateProject(String projectName) {
	}

	public void startProjectRefreshGuardOperation(String projectName, boolean longOperation) {
	}

	public void endProjectRefreshGuardOperation(String projectName) {
	}

	public synchronized void reorderAndAddExistingFiles(String projectName, String[] filePaths, String[] metaData) {
		Project project = projects.get(projectName);
		if (project == null) {
			return;
		}
		for (String filePath : filePaths) {
			addFile(project.root, fromTclElement(filePath));
		}
	}

	public synchronized void reorderAndAddExistingFilesAndFolders(String projectName, String[][] filesPaths,
			String[][] virtualPaths, IProgressMonitor monitor) {
		for (int i = 0; i < filesPaths.length && i < virtualPaths.length; i++) {
			Folder folder = makeFolder(virtualPaths[i]);
			for (String filePath : filesPaths[i]) {
				addFile(folder, filePath);
				EcProjectManager.addNewFileInEclipseProject(projectName, filePath);
			}
		}
	}

	public synchronized void addNewFile(String newFileName, String backupContents, String[] flags) {
		addNewFileInProject(newFileName, backupContents, flags, true);
	}

	/**
	 * Makes the file (empty) if it does not exist and adds it to the folder whose full path is given
	 * in flags, as DesignCheckerUtils passes it. A relative file name is taken in the folder given as
	 * second argument, else in the project's location.
	 */
	public synchronized void addNewFileInProject(String newFileName, String backupContents, String[] flags,
			boolean isCompiled) {
		Project project = flags.length > 0 ? projects.get(flags[0]) : null;
		if (project == null) {
			return;
		}
		File file = new File(newFileName);
		if (!file.isAbsolute()) {
			boolean inFolder = backupContents != null && new File(backupContents).isDirectory();
			file = new File(inFolder ? backupContents : project.location, newFileName);
		}
		file = file.getAbsoluteFile();
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			EcLog.exception(e);
		}
		addFile(makeFolder(flags), file.getPath());
		EcProjectManager.addNewFileInEclipseProject(flags[0], file.getPath());
	}

	public synchronized void createVirtualFolder(String folderName, String[] parentNames) {
		String[] fullPath = Arrays.copyOf(parentNames, parentNames.length + 1);
		fullPath[parentNames.length] = folderName;
		makeFolder(fullPath);
	}

	public synchronized void renameVirtualFolder(String[] fullPath, String newName) {
		Folder folder = fullPath.length > 1 ? findFolder(fullPath) : null;
		if (folder != null) {
			folder.name = newName;
		}
	}

	public synchronized void removeVFolderFromProject(String[] folderPath, String fullElementPath) {
		Folder parent = folderPath.length > 1 ? findFolder(Arrays.copyOf(folderPath, folderPath.length - 1)) : null;
		if (parent != null) {
			parent.folders.remove(parent.child(folderPath[folderPath.length - 1]));
		}
	}

	public synchronized void removeFilePathFromProject(String projectName, String[] filePaths) {
		Project project = projects.get(projectName);
		if (project != null) {
			removeFiles(project.root, filePaths);
		}
	}

	/**
	 * @return the full paths of the project's folders, { project } first; nothing for an unknown project.
	 */
	public synchronized Object[] getVirtualFoldersInProject(String projectName) {
		List<Object> paths = new ArrayList<>();
		Project project = projects.get(projectName);
		if (project != null) {
			collectFolders(project.root, new ArrayList<>(), paths);
		}
		return paths.toArray();
	}

	/**
	 * @return the folder's files that exist.
	 */
	public synchronized String[] getFilesInVirtualFolder(String[] parentNames) {
		List<String> files = new ArrayList<>();
		Folder folder = findFolder(parentNames);
		if (folder != null) {
			for (String file : folder.files) {
				if (new File(file).exists()) {
					files.add(file);
				}
			}
		}
		return files.toArray(new String[0]);
	}

	/**
	 * @return the folder's files that do not exist, as pairs of path and last modification time (0).
	 */
	public synchronized String[] getMissingFilesInVirtualFolder(String[] parentNames) {
		List<String> missingFiles = new ArrayList<>();
		Folder folder = findFolder(parentNames);
		if (folder != null) {
			for (String file : folder.files) {
				if (!new File(file).exists()) {
					missingFiles.add(file);
					missingFiles.add("0");
				}
			}
		}
		return missingFiles.toArray(new String[0]);
	}

	public Object[] getTemplatesFoldersInProject(String projectName) {
		return new Object[0];
	}

	public String[] getFilesInTemplateFolder(String[] parentNames, int length) {
		return new String[0];
	}

	public synchronized String getMakefilePath(String projectName) {
		Project project = projects.get(projectName);
		return project == null ? "" : new File(project.location, "Makefile").getPath();
	}

	/**
	 * Writes the makefile with the project's files as SOURCES.
	 */
	public synchronized void generateMakefile(String projectName) {
		Project project = projects.get(projectName);
		if (project == null) {
			return;
		}
		List<String> files = new ArrayList<>();
		collectFiles(project.root, files);
		StringBuilder text = new StringBuilder("# Sources of project ").append(projectName).append("\nSOURCES =");
		for (String file : files) {
			text.append(" \\\n\t").append(file);
		}
		text.append('\n');
		try {
			Files.writeString(Paths.get(getMakefilePath(projectName)), text);
		} catch (IOException e) {
			EcLog.exception(e);
		}
	}

	public String[] getAllowedVerilogExtensions(String scope) {
		return new String[0];
	}

	public String[] getAllowedVHDLExtensions(String scope) {
		return new String[0];
	}

	public String visualizeClassByFilePath(String filePath, String parentName, String projectName) {
		return "";
	}

	public String visualizeFileByFilePath(String filePath, String projectName) {
		return "";
	}

	public String visualizeUmlClassByFilePath(String filePath, String parentName, String projectName) {
		return "";
	}

	public String[] visualizeProject(String projectName) {
		return new String[0];
	}

	public void dynamicVisualizeProject(String projectName) {
	}

	/**
	 * @return the build libraries of the project (EcBuildManagerNative).
	 */
	public String[] getAllLibraryNamesForProject(String projectName) {
		return EcBuildManagerNative.getInstance().getAllLibraryNamesForProject(projectName);
	}

	public String importFromMSimInfo(String projectName, String fullPath, String[] compatibleLibraryExtensions,
			boolean forceFlag, String libraryName, String localLibraryName) {
		return "";
	}

	public String importFromMSimIni(String projectName, String msimIni, String[] compatibleLibraryExtensions,
			String[] values, boolean forceFlag, String[] dirEmuFiles, boolean verbose) {
		return "";
	}

	public String[] getMSimIniLibraries(String questaInstallPath) {
		return new String[0];
	}

	public String[] getQuestaIniLibraries(String questaInstallPath, String builtWorkingDir, boolean fileName,
			boolean isErrorReporting, String[] flags) {
		return new String[0];
	}

	public boolean isValidQuestaVersion() {
		return false;
	}

	public boolean getAllowedReloadPrompt() {
		return false;
	}

	public void importDesignFromQuesta(String[] variables) {
	}

	public synchronized String[] getDefinedFilesetNamesToImport() {
		return filesets.keySet().toArray(new String[0]);
	}

	public synchronized String[] getNewProjectDefaultFilesets() {
		return filesets.keySet().toArray(new String[0]);
	}

	public synchronized String getFilesetImportLocation(String filesetName) {
		String[] fileset = filesets.get(filesetName);
		return fileset == null ? "" : fileset[0];
	}

	public synchronized String[] getFilesetPrecompiledLibrary(String filesetName) {
		String[] fileset = filesets.get(filesetName);
		return fileset == null ? new String[0] : new String[] { fileset[1] };
	}

	public synchronized void setImportFilesetInProject(String filesetName, String importLocation,
			String libraryLocation, boolean ignoreOverwrite) {
		filesets.put(filesetName, new String[] { importLocation, libraryLocation });
	}

	public synchronized String getDefaultQuestaBinDir() {
		return questaBinDir;
	}

	public synchronized void setQuestaBinDir(String rtlvisBinPath, String defaultQuestaBinPath) {
		questaBinDir = defaultQuestaBinPath;
	}

	public void setVisualizerBinDir(String rtlvisBinPath, String visualizerLaunchPath) {
	}

	/**
	 * @return "": the default location of new projects is a preference of the engine.
	 */
	public String getNewProjectsDefaultLocation() {
		return "";
	}
}
