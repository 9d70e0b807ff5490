package com.raltetor.svassist.core.project;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.EcMissingFile;
import com.raltetor.svassist.core.model.EcTemplateFile;
import com.raltetor.svassist.core.model.EcVirtualFolder;
import com.raltetor.svassist.core.model.EcVirtualFolderType;
import com.raltetor.svassist.core.model.IEcVirtualFolder;
import com.raltetor.svassist.core.utils.EcCoreUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.model.CModelManager;
import org.eclipse.cdt.internal.core.model.CProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;

/**
 * Keeps the virtual folder trees of the projects.
 */
public class EcVirtualFoldersManager {

	/** Virtual folder trees by project name */
	private static Map<String, List<Object>> projectFolders;
	/** Drops the tree of a project when it is closed */
	private static EcDMChangeListener changeListener;
	/** Read through isSkipChecks() and isChecking() */
	private static boolean skipChecks;
	/** Log message */
	private static final String logPrefix;
	static {
		setSkipChecks(false);
		logPrefix = decode(60, toChars(""));
		projectFolders = new HashMap<>();
		changeListener = new EcDMChangeListener();
		EcProjectManager.addProjectListener(changeListener);
	}

	/**
	 * static method that needs to be called everytime for Updating Virtual
	 * Folders on a project open/ when a file is opened/ when a file's contents
	 * are changed.
	 * 
	 * @param project
	 *            IProject, Context of the request.
	 * @param recreate
	 *            boolean, to recreate the List of Virtual Folders associated with
	 *            the project.
	 * 
	 */
	public static boolean updateVirtualFolders(IProject project, boolean recreate) {
		EcProject ecProject = EcProjectManager.getProject(project);
		boolean checking = isChecking();
		if (ecProject == null) {
			return true;
		}
		String name = ecProject.getName();
		ICProject cProject = CModelManager.getDefault().getCModel().getCProject(project);

		List<Object> list = null;
		Object parent = null;
		Object[] virtualFolders = ecProject.getVirtualFoldersInProject();
		Object[] templateFolders = ecProject.getTemplatesFoldersInProject();
		if (recreate) {
			list = new ArrayList<>();
			projectFolders.put(name, list);
		} else {
			// get the current virtual folder tree
			list = projectFolders.get(name);
			// template folders are rebuilt below
			removeTemplateFolders(list);
		}

		if (virtualFolders == null) {
			return false;
		}

		String[] fullPath;
		for (Object virtualFolder : virtualFolders) {
			fullPath = (String[]) virtualFolder;
			parent = getOrCreateFolderChain(cProject, list, cProject, fullPath, EcVirtualFolderType.SOURCE);
			addFilesToFolder(ecProject, cProject, list, parent, fullPath, EcVirtualFolderType.SOURCE);
		}
		for (Object templateFolder : templateFolders) {
			fullPath = (String[]) templateFolder;
			Object currentFolder = cProject;

			if (fullPath.length <= 3) {
				// get or create the parent node - no virtual folders in this template
				currentFolder = getOrCreateFolderChain(cProject, list, currentFolder, fullPath, EcVirtualFolderType.TEMPLATE_Project);
			} else {
				// get or create the parent node - with more folder in this template
				currentFolder = getOrCreateFolderChain(cProject, list, currentFolder, fullPath, EcVirtualFolderType.TEMPLATE_FOLDER);
			}
			addFilesToFolder(ecProject, cProject, list, currentFolder, fullPath, EcVirtualFolderType.TEMPLATE_Project);
		}
		return true;
	}

	/**
	 * Helper method to get or create folder
	 * 
	 * @param cProject
	 *            (ICProject)
	 * @param list
	 *            (List<Object>)
	 * @param currentFolder
	 *            (Object)
	 * @param fullPath
	 *            (String[])
	 * @param folderType
	 *            (EcVirtualFolderType)
	 */
	private static Object getOrCreateFolderChain(ICProject cProject, List<Object> list, Object currentFolder, String[] fullPath, EcVirtualFolderType folderType) {
		boolean checking = isChecking();

		// folderType
		// Normal virtual folder foldertype = EcVirtualFolderType.SOURCE;
		// template folder foldertype = EcVirtualFolderType.TEMPLATE_FOLDER;
		// Root node of template folder foldertype = EcVirtualFolderType.TEMPLATE_Project;

		// get or create the parent node of all folders
		Object previous = currentFolder;

		for (int i = 1; i < fullPath.length; i++) {
			currentFolder = getFolder(cProject.getProject(), previous, fullPath[i]);
			if (currentFolder == null) {
				currentFolder = new EcVirtualFolder((ICElement) previous, fullPath[i], EcElementType.KNOWN_DUMMY, folderType);
				/*
				 * New folders directly under the project go into the cached list,
				 * others into their parent folder
				 */
				if (previous == cProject) {
					list.add(currentFolder);
				} else {
					if (previous instanceof IEcVirtualFolder) {
						((IEcVirtualFolder) previous).addChild(currentFolder);
					}
				}
			}
			previous = currentFolder;
		}
		return currentFolder;
	}

	/**
	 * add files to folder
	 * 
	 * @param project
	 *            (EcProject)
	 * @param cProject
	 *            (ICProject)
	 * @param list
	 *            (List<Object>)
	 * @param currentFolder
	 *            (Object)
	 * @param fullPath
	 *            (String[])
	 * @param folderType
	 *            (EcVirtualFolderType)
	 */
	private static void addFilesToFolder(EcProject project, ICProject cProject, List<Object> list, Object currentFolder, String[] fullPath,
			EcVirtualFolderType folderType) {
		boolean skipChecks = isSkipChecks();

		// get the list of files in this folder
		String[] filesStr;
		if (folderType == EcVirtualFolderType.TEMPLATE_Project) {
			filesStr = project.getFilesInTemplateFolder(fullPath);
			if (skipChecks) {
				filesStr = project.getFilesInVirtualFolder(fullPath);
			}
		} else {
			filesStr = project.getFilesInVirtualFolder(fullPath);
		}

		// add the files to the tree
		for (String path : filesStr) {
			Object file = null;
			Path filePath = new Path(path);

			if (EcVirtualFolderType.TEMPLATE_Project.equals(folderType)) {
				if (fullPath.length > 2) {
					IProject proj = EcProjectManager.getProjectHandle(fullPath[2]);
					if (EcProjectManager.getProject(proj) == null) {
						try {
							file = cProject.findElement(filePath);
						} catch (CModelException e) {
							file = EcCoreUtilities.getTranslationUnit(cProject.getElementName(), path);
							if (file == null || (file instanceof IResource && !((IResource) file).exists())) {
								project.addNewFileInEclipseProject(path);
								file = project.getFileResource(path);
							}
						}
					} else {
						file = EcProjectManager.getProject(proj).getFileResource(filePath.toPortableString());
						if (file != null) {
							file = new EcTemplateFile((EcVirtualFolder) currentFolder, (IResource) file, fullPath[0]);
						}
					}
				}
			} else {
				try {
					file = EcCoreUtilities.getTranslationUnit(cProject.getElementName(), path);
				} catch (Exception e) {
					file = EcCoreUtilities.getTranslationUnit(cProject.getElementName(), path);
					if (file == null || (file instanceof IResource && !((IResource) file).exists())) {
						project.addNewFileInEclipseProject(path);
						file = project.getFileResource(path);
					}
				}
			}
			/*
			 * files directly under the project go into the cached list, others
			 * into their folder
			 */
			if (file != null) {
				if (currentFolder == cProject) {
					if (!list.contains(file)) {
						list.add(file);
					}
				} else {
					((IEcVirtualFolder) currentFolder).addChild(file);
				}
			}
		}
		if (folderType == EcVirtualFolderType.TEMPLATE_Project) {
			return;
		}
		// add missing files in this folder
		String[] missingFiles = project.getMissingFilesInVirtualFolder(fullPath);
		if (missingFiles.length % 2 != 0) {
			// entries come as pairs of path and modification time
			return;
		}
		Object missingFile = null;
		for (int i = 0; i < missingFiles.length; i = i + 2) {
			String path = missingFiles[i];
			long lastModificationTime;
			try {
				lastModificationTime = Long.parseLong(missingFiles[i + 1]);
			} catch (NumberFormatException e) {
				EcLog.error(logPrefix + path);
				continue;
			}
			File ioFile = new File(path);
			if (getChildByPath(currentFolder, path) != null) {
				continue;
			}
			missingFile = new EcMissingFile((ICElement) currentFolder, path, ioFile.getName(), lastModificationTime);
			/*
			 * missing files directly under the project go into the cached list,
			 * others into their folder
			 */
			if (currentFolder == cProject) {
				list.add(missingFile);
			} else {
				((IEcVirtualFolder) currentFolder).addChild(missingFile);
			}
		}
	}

	/**
	 * Removes the first template project folder from the list.
	 * 
	 * @param list
	 *            (List<Object>)
	 */
	private static void removeTemplateFolders(List<Object> list) {
		boolean checking = isChecking();
		Object templateFolder = null;
		for (Object node : list) {
			if (node instanceof EcVirtualFolder) {
				if (EcVirtualFolderType.TEMPLATE_Project.equals(((EcVirtualFolder) node).getFolderType())) {
					templateFolder = node;
				} else {
					continue;
				}
			} else {
				continue;
			}
			if (templateFolder != null) {
				list.remove(templateFolder);
			}
			break;
		}
	}

	/**
	 * @param projectName
	 * @param fullPath
	 * @return
	 */
	private static EcVirtualFolder findTemplateFolderByPath(String projectName, String[] fullPath) {
		boolean checking = isChecking();

		// find appropriate template folder
		EcVirtualFolder currentFolder = null;
		List<Object> allChildren = new ArrayList<>(getProjectChildren(projectName));
		for (Object node : allChildren) {
			if (node instanceof EcVirtualFolder) {
				if (EcVirtualFolderType.TEMPLATE_Project.equals(((EcVirtualFolder) node).getFolderType())) {
					currentFolder = (EcVirtualFolder) node;
				} else {
					continue;
				}
			} else {
				continue;
			}
			break;
		}
		if (currentFolder != null) {
			// find the iproject
			IProject proj = EcProjectManager.getProjectHandle(projectName);
			// start loop from the project name itself (fullPath[0]);
			for (int i = 0; i < fullPath.length; i++) {
				currentFolder = (EcVirtualFolder) getFolder(proj, currentFolder, fullPath[i]);
			}
		}
		return currentFolder;
	}

	/**
	 * Returns the required Folder block
	 * 
	 * @param proj
	 *            iproject context in which folder is finded
	 * @param node
	 *            parent node of the searched folder
	 * @param folderName
	 *            name of the folder
	 * 
	 * @return Object
	 */
	public static Object getFolder(IProject proj, Object node, String folderName) {
		boolean skipChecks = isSkipChecks();
		List<Object> tempList = null;
		if (node instanceof CProject) {
			tempList = new ArrayList<>(getProjectChildren(proj.getName()));
		} else if (node instanceof IEcVirtualFolder) {
			tempList = new ArrayList<>(((IEcVirtualFolder) node).getAllChildren());
		}
		if (tempList == null) {
			tempList = new ArrayList<>();
		}
		for (Object folderNode : tempList) {
			if (folderNode instanceof IEcVirtualFolder) {
				if (folderName.equals(((IEcVirtualFolder) folderNode).getName())) {
					return folderNode;
				} 
			} 
		}
		return null;
	}

	/**
	 * gets the virtual Folder tree associated with the given project. If tree for
	 * corresponding project doesn't exist call updateVirtualFolders method with
	 * recreate = true to create a new list Else simply return the list,
	 * 
	 * @param projectName
	 *            String, name of the Project
	 * 
	 * 
	 * @return List<Object>, cached Virtual Folder tree for EcProject, null if tree
	 *         is not cached. Client needs to regenerate or generate tree.
	 */
	public static List<Object> getProjectChildren(String projectName) {
		return projectFolders.get(projectName);
	}

	/**
	 * Checks if the given project contains a virtual folder in the given format
	 * 
	 * @param ecProject
	 *            (EcProject), the project to be checked against
	 * @param fullPath
	 *            (String[]), the path to the virtual folder
	 * @return
	 */
	public static boolean containsVirtualFolder(EcProject ecProject, String[] fullPath) {
		boolean skipChecks = isSkipChecks();

		Object[] folders = ecProject.getVirtualFoldersInProject();

		for (Object folder : folders) {
			if (areVirtualFolderEqual(fullPath, (String[]) folder) == true) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true only if both fullPath1 and fullPath2 are exactly same
	 * 
	 * @param fullPath1
	 *            (String[]), first String array composing the full path of a
	 *            virtual folder
	 * @param fullPath2
	 *            (String[]), second String array composing the full path of a
	 *            virtual folder
	 * 
	 * @return boolean, true only fullPath1 and fullPath2 are exactly same
	 */
	public static boolean areVirtualFolderEqual(String[] fullPath1, String[] fullPath2) {

		boolean checking = isChecking();

		if (fullPath1.length != fullPath2.length) {
			return false;
		}
		for (int i = 0; i < fullPath1.length; i++) {
			if (fullPath1[i].equals(fullPath2[i]) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Removes a virtual folder or file identified by its full path
	 * 
	 * @param projectName
	 *            (String), full path to the virtual folder/file
	 * @param fileFolderToBeRemoved
	 *            (Object), virtual folder/file to be removed
	 * 
	 * @return boolean, true if successfully removed, false otherwise
	 */
	public static boolean removeVirtualFolderorFile(String projectName, Object fileFolderToBeRemoved) {

		boolean removed = false;

		List<Object> projectChildren = getProjectChildren(projectName);

		if (projectChildren.contains(fileFolderToBeRemoved) == true) {
			removed = projectChildren.remove(fileFolderToBeRemoved);
			if (projectChildren.size() == 0) {
				projectChildren = new ArrayList<>();
			}
		}

		projectFolders.put(projectName, projectChildren);
		return removed;
	}

	/**
	 * Removes the first virtual folder or file identified by its full path
	 * 
	 * @param projectName
	 *            (String), full path to the virtual folder/file
	 * @param sourceFileFullPath
	 *            (String), full path to the host source file in which virtual
	 *            folder/file is present or which has to be removed
	 */
	public static void removeVirtualFolderofFileByPath(String projectName, String sourceFileFullPath) {
		List<Object> projectChildren = getProjectChildren(projectName);
		boolean skipChecks = isSkipChecks();

		for (int i = 0; i < projectChildren.size(); i++) {

			Object objToDelete = null;

			if (projectChildren.get(i) instanceof EcVirtualFolder) {
				if (EcUtilsNative.getInstance().areSameFiles(((EcVirtualFolder) projectChildren.get(i)).getLocationURI().getPath().toString(), sourceFileFullPath)) {
					objToDelete = projectChildren.get(i);
				}
			} else if (hasSameFilePath(projectChildren.get(i), sourceFileFullPath)) {
				objToDelete = projectChildren.get(i);
			}

			if (objToDelete != null) {
				projectChildren.remove(i);
				break;
			}
		}

		projectFolders.put(projectName, projectChildren);
	}

	/**
	 * Find the virtual or normal File containing a particular source file or
	 * Virtual folder in the current ProjectFolder List
	 * 
	 * @param fullPath
	 *            (String), String fullPath passed for the file/folder to be found
	 * @param projectName
	 *            (String), context project name in which it has to be seached
	 * 
	 * @return Object, containing virtual folder (null if not found)
	 */
	public static Object getContainingFolder(String fullPath, String projectName) {
		Object containingFolder = null;
		List<Object> projectFiles = getProjectChildren(projectName);
		boolean checking = isChecking();
		for (Object obj : projectFiles) {
			if (obj instanceof IEcVirtualFolder) {
				containingFolder = ((IEcVirtualFolder) obj).getContainingFolder(fullPath);
				if (containingFolder != null) {
					return containingFolder;
				}
			} else {
				if (hasSameFilePath(obj, fullPath)) {
					return EcProjectManager.getProjectHandle(projectName);
				}
			}
		}

		return null;
	}

	/**
	 * Return the required Virtual Folder block for a project given its path
	 * 
	 * @param node
	 *            parent node of the searched folder
	 * @param path
	 *            (String), full path of the file/folder to be found
	 * 
	 * @return Object, containing virtual folder (null if not found)
	 */
	public static Object getChildByPath(Object node, String path) {
		List<Object> tempList = null;
		boolean checking = isChecking();

		if (node instanceof ICProject) {
			tempList = getProjectChildren(((ICProject) node).getElementName());

		} else if (node instanceof EcVirtualFolder) {
			tempList = ((IEcVirtualFolder) node).getAllChildren();
		}

		if (tempList == null)
			return null;

		for (Object folderNode : tempList) {
			if ((folderNode instanceof EcVirtualFolder) && checking) {
				continue;
			} else if (hasSameFilePath(folderNode, path)) {
				return folderNode;
			}
		}
		return null;
	}

	/**
	 * get the virtual folder object with the given path
	 * 
	 * @param projectName
	 * @param fullPath
	 * @return Object
	 */
	public static Object getVirtualFolder(String projectName, String[] fullPath) {

		boolean skipChecks = isSkipChecks();

		IProject proj = EcProjectManager.getProjectHandle(projectName);
		Object currentFolder = EcProjectManager.getCProject(projectName);
		// start loop from fullPath[1]. Assumes root directory is project name itself
		// (fullPath[0]);
		for (int i = 1; i < fullPath.length; i++) {
			currentFolder = getFolder(proj, currentFolder, fullPath[i]);
		}
		return currentFolder;
	}

	/**
	 * Removes the folders constructed for the project when project is removed
	 * 
	 * @param projectName
	 *            (String), name of the project
	 */
	public static void removeProject(String projectName) {
		if (projectFolders.containsKey(projectName)) {
			projectFolders.remove(projectName);
		}
	}

	/**
	 * Generates the full path of the given object from its parent chain.
	 * 
	 * @param obj
	 *            (Object), to create fullPath for
	 * 
	 * @return String fullpath to the folder, null for unsupported objects
	 */
	private static String buildFullPath(Object obj) {
		String str = null;
		if (obj instanceof IEcVirtualFolder) {
			str = buildFullPath(((ICElement) obj).getParent()) + "" + ((IEcVirtualFolder) obj).getName();
		} else if (obj instanceof IProject) {
			str = ((IProject) obj).getName();
		} else if (obj instanceof ICProject) {
			str = ((ICProject) obj).getElementName();
		}
		return str;
	}

	/**
	 * @param obj
	 *            (Object)
	 * @return
	 */
	public static String[] getFullPathtoFolder(Object obj) {
		String str = buildFullPath(obj);
		if (str == null) {
			return new String[0];
		}

		return str.split("");
	}

	/**
	 * @param obj
	 *            (Object)
	 * @return
	 */
	public static String getFullPath(Object obj) {

		return buildFullPath(obj).replace("", "");
	}

	/**
	 * @param node
	 *            Object
	 * @param filePath
	 *            String
	 * @return boolean
	 */
	public static boolean hasSameFilePath(Object node, String filePath) {
		String path = null;
		if (node instanceof ITranslationUnit) {
			path = EcCoreUtilities.getFilePath((ICElement) node);
		} else if (node instanceof IFile) {
			path = ((IFile) node).getRawLocation().toPortableString();
		} else if (node instanceof EcMissingFile) {
			path = ((EcMissingFile) node).getPath().toPortableString();
		}
		if (path == null) {
			return false;
		}

		return EcUtilsNative.getInstance().areSameFiles(filePath, path);
	}

	/**
	 * @param skipChecks
	 *            (boolean)
	 */
	public static void setSkipChecks(boolean skipChecks) {
		EcVirtualFoldersManager.skipChecks = skipChecks;
	}

	/**
	 * @return (boolean)
	 */
	public static boolean isSkipChecks() {
		return skipChecks;
	}

	/**
	 * @return
	 */
	public static boolean isChecking() {
		return (isSkipChecks() == false);
	}

	/**
	 * Prepares the characters of an encoded string for decoding.
	 */
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x4b;
		}
		return chars;
	}

	/**
	 * Decodes the given characters with the key and a repeating mask.
	 */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 24;
					break;
				case 1:
					mask = 6;
					break;
				case 2:
					mask = 5;
					break;
				case 3:
					mask = 99;
					break;
				case 4:
					mask = 40;
					break;
				case 5:
					mask = 61;
					break;
				default:
					mask = 75;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * Drops the cached folders of a project when it is closed.
	 */
	static class EcDMChangeListener implements EcProjectManager.IEcProjectChangeListener {
		@Override
		public void projectOpened(String projectName) {
		}

		@Override
		public void projectClosed(String projectName, String projectLocation, boolean deleteContent) {
			removeProject(projectName);
		}

		@Override
		public void refreshVirtualFolders(String projectName) {
		}
	}
}
