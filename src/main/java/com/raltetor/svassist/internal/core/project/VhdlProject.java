package com.raltetor.svassist.internal.core.project;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.project.impl.EclipseProject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The EC project of the HDL projects. Besides what
 * <code>EclipseProject</code> does, it keeps what the native engine
 * reports about the project: its VHDL libraries, the files opened
 * in the previous session, the files with errors and the design
 * units marked as top.
 */
public class VhdlProject extends EclipseProject {

	/**
	 * Names of the libraries of the project.
	 */
	private final Set<String> libraries = new HashSet<String>();

	/**
	 * Names of the libraries declared as logical libraries.
	 */
	private final Set<String> externalLibraries = new HashSet<String>();

	/**
	 * Library of each file, by file path.
	 */
	private final Map<String, String> fileLibraries = new HashMap<String, String>();

	/**
	 * Files opened in the previous session, in the order they were added.
	 */
	private final Set<String> prevOpenedFiles = new LinkedHashSet<String>();

	/**
	 * VHDL files which contain errors.
	 */
	private final Set<String> vhdlFilesWithErrors = new HashSet<String>();

	/**
	 * Number of Verilog files which contain errors.
	 */
	private int errorFileCount = 0;

	/**
	 * Design units marked as top and as default top.
	 */
	private final Set<String> topUnits = new HashSet<String>();
	private final Set<String> defaultTopUnits = new HashSet<String>();

	/**
	 * Show hierarchy state of the design units.
	 */
	private final Map<String, String> showHierarchyStates = new HashMap<String, String>();

	/**
	 * Constructs a <code>VhdlProject</code> object.
	 * 
	 * @param project - The <code>IProject</code> representing this
	 * project in the Workspace.
	 */
	public VhdlProject(final IProject project) {
		super(project);
	}

	/*
	 * Libraries
	 */

	public synchronized void addLibrary(String libraryDecl, boolean logicalLib) {
		libraries.add(libraryDecl);
		if (logicalLib) {
			externalLibraries.add(libraryDecl);
		}
	}

	@Override
	public synchronized void removeLibrary(String libraryName) {
		libraries.remove(libraryName);
		externalLibraries.remove(libraryName);
	}

	public synchronized HashSet<String> getLibraries() {
		return new HashSet<String>(libraries);
	}

	@Override
	public synchronized boolean isExternalLibrary(String libraryName) {
		return externalLibraries.contains(libraryName);
	}

	/**
	 * Puts a file in a library. EcProjectManager.addFileToLibrary
	 * passes the library first and the file path second.
	 */
	@Override
	public synchronized void addFileToLibrary(String libraryName, String filePath) {
		fileLibraries.put(filePath, libraryName);
	}

	@Override
	public synchronized String getFileLibrary(String filePath) {
		return fileLibraries.get(filePath);
	}

	@Override
	public synchronized void removeFileFromLibrary(String filePath) {
		fileLibraries.remove(filePath);
	}

	/*
	 * Files opened in the previous session
	 */

	public synchronized void addPrevOpenedFile(String filePath) {
		prevOpenedFiles.add(filePath);
	}

	public synchronized String[] getOpenedFiles() {
		return prevOpenedFiles.toArray(new String[0]);
	}

	/*
	 * Files with errors
	 */

	public synchronized void setErrorFileCount(int errorCount) {
		this.errorFileCount = errorCount;
	}

	@Override
	public synchronized int getErrorCount() {
		return errorFileCount + vhdlFilesWithErrors.size();
	}

	@Override
	public synchronized void addToVHDLFilesContainsError(String filePath) {
		vhdlFilesWithErrors.add(filePath);
	}

	@Override
	public synchronized void removeFromVHDLFilesContainsError(String filePath) {
		vhdlFilesWithErrors.remove(filePath);
	}

	@Override
	public boolean hasErrors() {
		return getErrorCount() > 0 || super.hasErrors();
	}

	/*
	 * Design units marked as top
	 */

	/**
	 * Marks a design unit as top, or removes the marking when
	 * <code>remove</code> is set (the way EcProjectManager calls it).
	 */
	@Override
	public synchronized void updateNodesMarkedAsTop(String name, boolean passingPorts, boolean remove) {
		if (remove) {
			topUnits.remove(name);
		} else {
			topUnits.add(name);
		}
	}

	@Override
	public synchronized void updateNodesMarkedAsDefaultTop(String name, boolean passingPorts, boolean remove) {
		if (remove) {
			defaultTopUnits.remove(name);
		} else {
			defaultTopUnits.add(name);
		}
	}

	@Override
	public synchronized void updateNodesMarkedAsShowHierarchy(String name, String state, boolean add) {
		if (add) {
			showHierarchyStates.put(name, state);
		} else {
			showHierarchyStates.remove(name);
		}
	}

	@Override
	public synchronized String isTopDesignUnit(String nodeName) {
		return String.valueOf(topUnits.contains(nodeName));
	}

	@Override
	public synchronized String isDefaultTopDesignUnit(String nodeName) {
		return String.valueOf(defaultTopUnits.contains(nodeName));
	}

	@Override
	public synchronized String getShowHierarchyStatus(String nodeName) {
		String state = showHierarchyStates.get(nodeName);
		return state == null ? "" : state;
	}

	/*
	 * Files of the project
	 */

	@Override
	public boolean isFileInProject(String filePath) {
		IResource resource = getFileResource(filePath);
		return resource != null && resource.exists()
				&& getName().equals(resource.getProject().getName());
	}

	@Override
	public boolean hasVhdlFiles() {
		IProject project = EcProjectManager.getProjectHandle(getName());
		if (project == null || !project.isOpen()) {
			return false;
		}
		final boolean[] found = { false };
		try {
			project.accept(resource -> {
				if (resource.getType() == IResource.FILE && EcEclipseUtils.isVHDLFile(resource.getName())) {
					found[0] = true;
				}
				return !found[0];
			});
		} catch (CoreException e) {
			EcLog.exception(e);
		}
		return found[0];
	}

	@Override
	public String getProjectLabel() {
		return getName();
	}

	@Override
	public String getCanonicalPath(String sFilePath) {
		try {
			return new File(sFilePath).getCanonicalPath();
		} catch (IOException e) {
			EcLog.exception(e);
			return sFilePath;
		}
	}

	/**
	 * @param parentNames - Name of the parent Virtual Folder to check files for.
	 * @return The missing files of the Virtual Folder, as pairs of
	 * path and last modification time.
	 */
	@Override
	public String[] getMissingFilesInVirtualFolder(String[] parentNames) {
		return EcProjectNative.getInstance().getMissingFilesInVirtualFolder(parentNames);
	}
}
