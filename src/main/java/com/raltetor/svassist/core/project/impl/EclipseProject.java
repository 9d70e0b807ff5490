package com.raltetor.svassist.core.project.impl;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.project.EcVirtualFoldersManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.utils.Platform;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The class which actually represents a EC project.
 * 
 */
public abstract class EclipseProject implements EcProject {
	
	/**
	 * The <code>IProject</code> reference of this project.
	 */
	private final IProject project;

	/*
	 * Use this flag when we would like to perform the
	 * tree refresh only when the user would like to 
	 * execute an action on an element.
	 */
	private boolean virtualFoldersDirty;
	
	private boolean visible = false;

	/**
	 * Shared counter, checked on construction and bumped after MSim ini imports.
	 */
	public static int importCount;

	/**
	 * Encoded message, preference and platform strings.
	 */
	private static final String[] STRINGS = {decode(toKeyedChars("")), decode(toKeyedChars("")),
			decode(toKeyedChars("")),
			decode(toKeyedChars("")), decode(toKeyedChars("")),
			decode(toKeyedChars("")), decode(toKeyedChars("")),
			decode(toKeyedChars(""))};

	/**
	 * Constructs a <code>EclipseProject</code> object.
	 * 
	 * @param project - The <code>IProject</code> representing this
	 * project in the Workspace.
	 */
	public EclipseProject(final IProject project) {
		this.project = project;
		this.virtualFoldersDirty = false;
		if (importCount != 0) {
			EcProjectManager.pendingCount++;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.raltetor.svassist.core.project.EcProject#addFiles
	 * (java.util.List<java.io.File>,
	 * java.lang.String[],
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public boolean addFiles(final List<File> files, String[] metaData,
			IProgressMonitor monitor) {
		
		boolean result = true;
		
		if (files == null || monitor == null) {
			return false;
		}
		
		virtualFoldersDirty = true;

		// Instantiate a new progress monitor with default duration
		final String progressBarMsg = STRINGS[5];
		final SubMonitor rootMonitor = SubMonitor.convert(monitor, progressBarMsg, 100);

		final String taskName = STRINGS[6];
		SubMonitor subTask = rootMonitor.newChild(25);
		subTask = subTask.setWorkRemaining(files.size());
		// Link files to this project
		final String[] filePaths = toAbsolutePaths(subTask, files);

		// Add the files to the project
		rootMonitor.newChild(75).setTaskName(taskName);

		boolean decorateRefresh = false;
		if (files.size() > 1) {
			decorateRefresh = true;
		}

		try {
			
			if (decorateRefresh) {
				EcProjectNative.getInstance().startProjectRefreshGuardOperation(getName(), true);
				EcProjectManager.startModifyOperation(getName(), progressBarMsg);
			}
			
			final String[] pathsInSV = EcEclipseUtils.arrayToTclList(filePaths);
			
			EcProjectNative.getInstance().reorderAndAddExistingFiles(this.project.getName(), 
					pathsInSV, metaData);
			
		} catch (Exception e) {
			
			// Handle any exceptions
			e.printStackTrace();
			result = false;
			
		} finally {
			
			if (decorateRefresh) {
				EcProjectNative.getInstance().endProjectRefreshGuardOperation(getName());
				EcProjectManager.endModifyOperation(getName(), progressBarMsg);
			}
			
		}

		monitor.done();
		return result;
	}

	@Override
	public boolean addFilesAndFolders(List<File> files,
			Map<File, List<String>> folderPathPartsMap,
			IProgressMonitor monitor) {

		// Instantiate a new progress monitor with default duration
		final String progressBarMsg = STRINGS[5];
		final SubMonitor rootMonitor = SubMonitor.convert(monitor, progressBarMsg, 100);

		final String[] foldersToSkip = EcPreferencesStoreMgr.getInstance().
			getPreferenceValues(STRINGS[7], this.getName());

		// Files and folders which are not skipped
		List<File> unsortedFiles = new ArrayList<File>();
		Map<File, List<String>> folderPathUnsortedParts = new HashMap<File, List<String>>();
		
		// On the matched platform, paths are compared
		// regardless of the case of the folders to skip.
		boolean caseSensitive = true;
		
		if(Platform.getOS().equals(STRINGS[4])){
			caseSensitive = false;
		}
		
		for (File file : files) {

			boolean found = false;
			for (String fName : foldersToSkip) {
				if (caseSensitive) {
					if (file.getParent().contains(fName)) {
						found = true;
						break;
					}
				} else {
					if (file.getParent().toLowerCase().
							contains(fName.toLowerCase())) {
						found = true;
						break;
					}
				}
			}

			if (!found) {
				unsortedFiles.add(file);
			}
		}
		
		for(File folder : folderPathPartsMap.keySet()){
			
			boolean found = false;
			for (String fName : foldersToSkip) {
				if (caseSensitive) {
					if (folder.getAbsolutePath().contains(fName)) {
						found = true;
						break;
					}
				} else {
					if (folder.getAbsolutePath().toLowerCase().
							contains(fName.toLowerCase())) {
						found = true;
						break;
					}
				}
			}

			if (!found) {
				folderPathUnsortedParts.put(folder,
						folderPathPartsMap.get(folder));
			}
		}

		final String taskName = STRINGS[6];

		int remainingFolders = folderPathUnsortedParts.size();
		SubMonitor subTask = rootMonitor.newChild(25).setWorkRemaining(remainingFolders);
		/*
		 * Files grouped by their parent folder, and the virtual
		 * path of each of those folders.
		 */
		List<List<File>> filesListsLists = new ArrayList<List<File>>();
		List<List<String>> virtualPathsCollection = new ArrayList<List<String>>();

		boolean decorateRefresh = folderPathUnsortedParts.entrySet().size() > 1;

		try {

			if (decorateRefresh) {
				EcProjectNative.getInstance().startProjectRefreshGuardOperation(getName(), true);
				EcProjectManager.startModifyOperation(getName(), progressBarMsg);
			}

			int index = 0;
			for (Map.Entry<File, List<String>> entry : folderPathUnsortedParts.entrySet()) {
				filesListsLists.add(new ArrayList<File>());
				File folder = entry.getKey();
				List<String> pathParts = entry.getValue();

				// Create the virtual folders of this path
				Deque<String> dequeName = new ArrayDeque<String>(pathParts);
				String currentFolder = dequeName.poll();
				List<String> currentPaths = new ArrayList<String>();
				while (currentFolder != null) {
					currentPaths.add(currentFolder);
					currentFolder = dequeName.poll();
					if (currentFolder != null) {
						createVirtualFolder(currentFolder, currentPaths.toArray(new String[0]));
					}
				}

				// Collect the files directly contained in this folder
				for (File unsortedFile : unsortedFiles) {
					if (unsortedFile.getParentFile().equals(folder)) {
						filesListsLists.get(index).add(unsortedFile);
					}
				}

				virtualPathsCollection.add(pathParts);
				remainingFolders--;
				subTask.setWorkRemaining(remainingFolders);
				index++;
			}

			SubMonitor pathsMonitor = rootMonitor.newChild(75);
			pathsMonitor.setTaskName(taskName);
			final String[][] filesPaths = toAbsolutePathGroups(filesListsLists, pathsMonitor);

			final String[][] virtualPaths = new String[virtualPathsCollection.size()][];
			int pathIndex = 0;
			for (List<String> virtualPath : virtualPathsCollection) {
				virtualPaths[pathIndex++] = virtualPath.toArray(new String[virtualPath.size()]);
			}

			EcProjectNative.getInstance().reorderAndAddExistingFilesAndFolders(this.project.getName(),
					filesPaths, virtualPaths, monitor);

			monitor.done();
			return true;

		} catch (Exception e) {
			EcLog.exception(e);
			return false;
		} finally {
			if (decorateRefresh) {
				EcProjectNative.getInstance().endProjectRefreshGuardOperation(getName());
				EcProjectManager.endModifyOperation(getName(), progressBarMsg);
			}
		}
	}

	/**
	 * Converts groups of <code>File</code> objects into groups of
	 * absolute paths.
	 * 
	 * @param input - The groups of <code>File</code> objects to be converted.
	 * @param monitor - Displays the import progress to the user.
	 * 
	 * @return An array of String arrays, one per group.
	 */
	private String[][] toAbsolutePathGroups(final List<List<File>> input, final SubMonitor monitor) {
		final String[][] filePaths = new String[input.size()][];
		int groupIndex = 0;

		for (List<File> files : input) {
			if (monitor.isCanceled()) {
				return filePaths;
			}
			filePaths[groupIndex] = new String[files.size()];
			int fileIndex = 0;

			for (File file : files) {
				String filePathStr = file.getAbsolutePath();
				// Update monitor with task problem
				monitor.newChild(1).setTaskName(filePathStr);
				filePaths[groupIndex][fileIndex++] = filePathStr;
			}
			groupIndex++;
		}

		return filePaths;
	}
	
	/**
	 * Converts the <code>IFile</code> and <code>File</code> objects 
	 * into Paths which can be added to the cdb file. It also creates 
	 * a link for the file to the Project.
	 * 
	 * @param monitor - Displays the import progress to the user.
	 * @param input - The <code>File</code> objects to be converted to 
	 * Strings which can be added to the cdb file.
	 * 
	 * @return An array of Strings.
	 */
	private String[] toAbsolutePaths(final SubMonitor monitor, 
			List<File> input) {
		
		String[] filePaths = new String[input.size()];
		int index = 0;

		for (File file : input) {
			if (monitor.isCanceled()) {
				break;
			}
			String filePathStr = file.getAbsolutePath();
			// Update monitor with task problem
			monitor.newChild(1).setTaskName(filePathStr);
			filePathStr = linkFileIntoProject(filePathStr);
			filePaths[index++] = filePathStr;
		}
		return filePaths;
	}

	/**
	 * Links the file in the given path into the project as an IResource.
	 * If such IResource already exists, it will check if the file references
	 * to a different location of the filesystem and try to link it into
	 * the project with a different name (concatenating the parent path of
	 * the file to its original name).
	 * 
	 * @param filePath - The absolute path of the file to be linked.
	 * @return The path of the file relative to the workspace using portable format.
	 */
	private String linkFileIntoProject(final String filePath) {
		this.virtualFoldersDirty = true;
		String failure = "";
		final IPath fileFullPath = EcEclipseUtils.getPath(filePath);
		final String fileRelPath = fileFullPath.toPortableString();		
		IResource file = getFileResource(filePath);

		if(file != null && project.equals(file.getProject())) {	
			// The file is already present in the project
			return fileRelPath;
		}

		IFile fileHandle = findAvailableLink(filePath);

		if(fileHandle == null) {
			EcLog.warn(new StringBuilder(STRINGS[0]).
				append(filePath).append(STRINGS[2]).toString());
			return fileRelPath;
		}

		try {
			fileHandle.createLink(fileFullPath, IResource.NONE, null);
		} catch (CoreException e) {
			EcLog.exception(new StringBuilder(STRINGS[3]).
				append(filePath).append(STRINGS[1]).toString(), e);
		}

		return fileRelPath;
	}

	/**
	 * Looks for an IResource already linked to this project using the given path.
	 * If it finds a link to a previously added file, will try to link filePath
	 * into the Eclipse Project using a different name (concatenating the parent
	 * path of filePath to the original file name).
	 * 
	 * @param filePath - file path to search for a link in this project.
	 * @return IFile for a new link to filePath if it was not previously
	 * 		added. Returns null if filePath has already a link in the project.
	 */
	private IFile findAvailableLink(final String filePath) {
		File currentFile = new File(filePath);
		String fileName = currentFile.getName();
		IFile fileHandle = project.getFile(fileName);

		// Look for an available filename
		while(fileHandle.exists()) {
			if(fileHandle.getLocation().equals(new Path(filePath))) {
				// This IFile is already linked to filePath, thus the execution
				// of this method does not make sense.
				return null;
			}

			currentFile = currentFile.getParentFile();
			if(currentFile == null) {
				return null;
			} else {
				fileName = currentFile.getName() + '_' + fileName;
			}
			fileHandle = project.getFile(fileName);
		}

		return fileHandle;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.raltetor.svassist.core.project.EcProject#getFileResource(java.lang.String)
	 */
	@Override
	public IResource getFileResource(final String resourcePath) {
		IResource fileResource = null;
		
		if(EcEclipseUtils.isAbsolute(resourcePath)) {
			fileResource = EcEclipseUtils.resolvePath(resourcePath, project, project.getWorkspace());
		} else {
			fileResource = project.getFile(resourcePath);
		}
		
		return fileResource;
	}
	

	/**
	 * Adds a new File to the Project.
	 * 
	 * @param newFileName
	 * 			The absolute path of the new file.
	 * @param backupContents 
	 * 			Contents of backup file, if needed.
	 * @param flags
	 * 			List of extra flags that will be assigned to the new file.
	 */
	@Override
	public void addNewFile(String newFileName, String backupContents, String[] flags) {
		EcProjectNative.getInstance().addNewFile(newFileName, backupContents, flags);
	}

	/**
	 * Adds a new File to the Project.
	 * 
	 * @param newFileName
	 * 			The absolute path of the new file.
	 * @param backupContents 
	 * 			Contents of backup file, if needed.
	 * @param flags
	 * 			List of extra flags that will be assigned to the new file.
	 * @param isCompiled 
	 * 			Parameter which determines whether the new file will be marked for
	 * 			compilation or not.
	 */
	@Override
	public void addNewFile(final String newFileName, final String backupContents, 
			final String[] flags, final boolean isCompiled) {
		EcProjectNative.getInstance().addNewFileInProject(newFileName, backupContents, 
				flags, isCompiled);
	}

	/**
	 * Links the file in the given path into the project as an IResource.
	 * If such IResource already exists, it will check if the file references
	 * to a different location of the filesystem and try to link it into
	 * the project with a different name (concatenating the parent path of
	 * the file to its original name).
	 * 
	 * @param filePath
	 * 			The absolute path of the file to be linked.
	 * @return The path of the file relative to the workspace using portable format.
	 */
	@Override
	public String addNewFileInEclipseProject(String filePath) {
		return this.linkFileIntoProject(filePath);
	}

	/**
	 * Removes the properties stored in the workspace for the given resource.
	 * 
	 * @param file
	 * 			The IFile resource.
	 */
	@Override
	public void removeFilePropertiesEclipseProjec(IResource file) {
		try {
			if (file != null) {
				Workspace ws = (Workspace) this.project.getWorkspace();
				ws.getPropertyManager().deleteResource(file);
			}
		} catch (CoreException e) {
			EcLog.exception(e);
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.raltetor.svassist.core.project.EcProject#removeFileFromEclipseProject(java.lang.String, boolean)
	 */
	@Override
	public void removeFileFromEclipseProject(String filePath, boolean deleteFile) {
		IResource resource = getFileResource(filePath);
		removeFilePropertiesEclipseProjec(resource);
		try {
			if (resource != null && resource.isLinked()) {
				resource.delete(true, null);
			}
		} catch (CoreException e) {
			EcLog.exception(e);
		}
	}

	/**
	 * Creates a new Virtual Folder under the given parent elements.<br>
	 * The given name of the parent must be a valid element in the EC Project 
	 * parseTree.
	 * 
	 * @param folderName - The name of the new Virtual Folder.
	 * 
	 * @param parentNames - The name of the parent. This parent must be a 
	 * valid Virtual Folder.<br>
	 */
	@Override
	public void createVirtualFolder(String folderName, String[] parentNames) {
		this.virtualFoldersDirty = true;
		EcProjectNative.getInstance().createVirtualFolder(folderName, parentNames);
	}

	/**
	 * Generates the makefile for the Project.
	 */
	@Override
	public void generateMakefile() {
		EcProjectNative.getInstance().generateMakefile(project.getName());
	}

	/**
	 * Get the extensions allowed for the Verilog language.
	 * 
	 * @return Array of String representing the extensions for the Verilog
	 *         language.
	 */
	@Override
	public String[] getAllowedVerilogExtensions() {
		return EcProjectNative.getInstance().getAllowedVerilogExtensions(project.getName());
	}

	/**
	 * Get the extensions allowed for the VHDL language.
	 * 
	 * @return Array of String representing the extensions for the VHDL
	 *         language.
	 */
	@Override
	public String[] getAllowedVHDLExtensions() {
		return EcProjectNative.getInstance().getAllowedVHDLExtensions(project.getName());
	}

	/**
	 * @param parentNames - Name of the parent Virtual Folder to check files for.
	 * @return An array of String representing the paths of the files inside the 
	 * Virtual Folder that was given as input.
	 */
	@Override
	public String[] getFilesInVirtualFolder(String[] parentNames) {
		return EcProjectNative.getInstance().getFilesInVirtualFolder(parentNames);
	}

	/**
	 * @param parentNames - Name of the parent template folder to check files for.
	 * @return An array of String representing the paths of the files inside the 
	 * folder that was given as input.
	 */
	@Override
	public String[] getFilesInTemplateFolder(String[] parentNames) {
		return EcProjectNative.getInstance().getFilesInTemplateFolder(parentNames, parentNames.length);
	}

	/**
	 * @return The absolute path String for the makefile.
	 */
	@Override
	public String getMakefilePath() {
		return EcProjectNative.getInstance().getMakefilePath(project.getName());
	}

	/**
	 * @return An Array of String representing the root folders in the EC
	 *         Project.
	 */
	@Override
	public Object[] getVirtualFoldersInProject() {
		Object[] result = null;

		// If the current project is a shown one
		if(EcProjectNative.getInstance().isProjectShown(project.getName())) {
			// Get the root folders beneath it
			result = EcProjectNative.getInstance().getVirtualFoldersInProject(project.getName());
		}
		
		return result;
	}

	/**
	 * @return An Array representing the template folders in the EC
	 *         Project.
	 */
	@Override
	public Object[] getTemplatesFoldersInProject() {
		return EcProjectNative.getInstance().getTemplatesFoldersInProject(project.getName());
	}

	/**
	 * This method visualizes the specified class located inside the file.
	 * 
	 * @param filePath - Path of the file to be visualized.
	 * @param parentName - Name of the class to be visualized.
	 * @return The svDotString of the graph.
	 */
	@Override
	public String visualizeClassByFilePath(String filePath, String parentName) {
		return EcProjectNative.getInstance().visualizeClassByFilePath(filePath, parentName, this.project.getName());
	}

	/**
	 * This method visualizes the specified file.
	 * 
	 * @param filePath - Path of the file to be visualized.
	 * @return The svDotString of the graph.
	 */
	@Override
	public String visualizeFileByFilePath(String filePath) {
		return EcProjectNative.getInstance().visualizeFileByFilePath(filePath, this.project.getName());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.raltetor.svassist.core.project.EcProject#visualizeUmlClassByFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public String visualizeUmlClassByFilePath(String filePath, String parentName) {
		return EcProjectNative.getInstance().visualizeUmlClassByFilePath(filePath, parentName, project.getName());
	}

	/**
	 * This method visualizes the current project.
	 * 
	 * @return The svDotString of the graph.
	 */
	@Override
	public String[] visualizeProject() {
		return EcProjectNative.getInstance().visualizeProject(project.getName());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.raltetor.svassist.core.project.EcProject#getName()
	 */
	@Override
	public String getName() {
		return project.getName();
	}

	/*
	 * (non-Javadoc)
	 * @see com.raltetor.svassist.core.project.EcProject#runProjectDesignChecks(boolean, boolean)
	 */
	@Override
	public void runProjectDesignChecks(boolean allModules, boolean showWarnings) {
	}
	
	@Override
	public boolean requiresUpdatingVirtualFolders(){
		return this.virtualFoldersDirty;
	}
	
	@Override
	public void setRequiresUpdatingVirtualFolders(boolean flag){
		this.virtualFoldersDirty = flag;
	}

	@Override
	public String[] getAllLibraryNamesForProject() {
		return EcProjectNative.getInstance().getAllLibraryNamesForProject(getName());
	}

	@Override 
	public String importFromMSimInfo(String fullPath, String[] compatibleLibraryExtensions, boolean forceFlag, String libraryName, String localLibraryName) {
		return EcProjectNative.getInstance().importFromMSimInfo(getName(), fullPath, compatibleLibraryExtensions, forceFlag, libraryName, localLibraryName);
	}
	
	@Override 
	public String importFromMSimIni(String msimIni, String[] compatibleLibraryExtensions, String[] values, boolean forceFlag, String[] dirEmuFiles, boolean verbose) {
		String result = null;
		
		result = EcProjectNative.getInstance().importFromMSimIni(getName(), msimIni, compatibleLibraryExtensions, values, forceFlag, dirEmuFiles, verbose);
		
		if(EcProjectManager.pendingCount != 0){
			importCount++;
		}
		
		return result;
	}

	
	@Override
	public void removeFilePathFromProject(String[] filePaths, boolean runCheck, boolean deleteFiles,
			boolean removeFromFoldersAndEclipse) {
		EcProjectNative.getInstance().removeFilePathFromProject(getName(), filePaths);
	}
	
	@Override
	public void removeVirtualFolderFromProject(String[] folderPath, String fullElementPath){
		EcProjectNative.getInstance().removeVFolderFromProject(folderPath, fullElementPath);
	}
	
	@Override
	public void dynamicVisualizeProject(){
		EcProjectNative.getInstance().dynamicVisualizeProject(getName());
	}

	@Override
	public void setShown(boolean flag) {
		this.visible = flag;	
	}

	@Override
	public boolean isShown() {
		return this.visible;
	}

	@Override
	public boolean hasErrors() {
		List<Object> roots = EcVirtualFoldersManager.getProjectChildren(getName());
		
		if (null == roots)
			return false;

		for (Object obj : roots) {
			if (EcCoreUtilities.hasErrors(obj))
				return true;
		}

		return false;
	}
	
	@Override
	public String getPrefValue(String prefName) {
		return EcPreferencesStoreMgr.getInstance().getPreferenceValue(prefName, this.getName());
	}
	
	@Override
	public void setPrefValue(String prefName, String value) {
		EcPreferencesStoreMgr.getInstance().setPreferenceValue(prefName, value, this.getName());
	}

	/**
	 * First step of decoding a string table entry.
	 */
	private static char[] toKeyedChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3f;
		}
		return chars;
	}

	/**
	 * Second step of decoding a string table entry, using a repeating
	 * five character key.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; chars.length > i; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 68;
					break;
				default:
					key = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
