package com.raltetor.svassist.core.project;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public interface EcProject {

    /**
     * Method to add files to the virtual folders.
     * 
     * @param files
     * @param sDirectoryPath
     * @param monitor
     *            - progress monitor
     */
    boolean addFiles(List<File> files, String[] sDirectoryPath, IProgressMonitor monitor);

    boolean addFilesAndFolders(List<File> files, Map<File, List<String>> mFilesAndFolder, IProgressMonitor monitor);

    boolean requiresUpdatingVirtualFolders();

    void setRequiresUpdatingVirtualFolders(boolean requiresUpdatingVirtualFolders);

    IResource getFileResource(String filePath);

    /**
     * Method to get all virtual folders in a project
     */
    Object[] getVirtualFoldersInProject();

    /**
     * Method to get all template folders in a project
     */
    Object[] getTemplatesFoldersInProject();

    /**
     * Method to get the files of the virtual folder.
     * 
     * @param virtualFolderPath
     */
    String[] getFilesInVirtualFolder(String[] virtualFolderPath);

    /*
     * Method to get the missing paths of filed included in the virtual folder
     */
    String[] getMissingFilesInVirtualFolder(String[] virtualFolderPath);
    
    /**
     * Method to get the files of the template folder.
     * 
     * @param folder
     */
    String[] getFilesInTemplateFolder(String[] folder);

    boolean isShown();

    /**
     * @param isShown
     *            the isShown to set
     */
    void setShown(boolean isShown);

    /*
     * Method to create a virtual folder
     */
    void createVirtualFolder(String sName, String sParentNodePath[]);

    void generateMakefile();

    String getMakefilePath();

    String[] visualizeProject();


    void dynamicVisualizeProject();

    String visualizeFileByFilePath(String sFileName);

    String visualizeClassByFilePath(String sFilePath, String sClassName);

    void addNewFile(String sFileName, String sLibrary, String[] sParentVirtualFolder);

    /**
     * Method to create a new file
     * 
     * @param sFileName
     * @param sLibrary
     * @param sParentVirtualFolder
     * @param refreshVirtualFolders
     */
    void addNewFile(String sFileName, String sLibrary, String[] sParentVirtualFolder, boolean refreshVirtualFolders);

    String addNewFileInEclipseProject(String sFileName);

    void removeFileFromEclipseProject(String sFileName, boolean bDeleteFile);

    void removeFilePropertiesEclipseProjec(IResource toDelete);

    String[] getAllowedVerilogExtensions();

    String[] getAllowedVHDLExtensions();

    String getName();


    void runProjectDesignChecks(boolean bRunDesignRulesChecker, boolean bRunInOneStep);

    String visualizeUmlClassByFilePath(String sUmlFilePath, String sErrorToShow);

    String[] getAllLibraryNamesForProject();

    String importFromMSimInfo(String sTopLibraryName, String[] sIncludeLibList, boolean bOverrideDefaultSettings, String sLibraryType, String sLibraryDeclarationFile);

    String importFromMSimIni(String sTopLibraryPath, String[] sIncludeLibList, String[] sLibraryNames, boolean bRecursive, String[] sLibraryPath, boolean bOverrideDefaultSettings);

    void removeVirtualFolderFromProject(String[] sVirtualFolderPath, String sVirtualFolder);

    void removeFilePathFromProject(String[] sLibFilePath, boolean bRuncheck, boolean bDeleteFiles, boolean removeFromFoldersAndEclipse);

    boolean hasErrors();

    String getPrefValue(String key);

    void setPrefValue(String key, String value);

	void addToVHDLFilesContainsError (String filePath);

	void removeFromVHDLFilesContainsError (String filePath);

 
    public String getProjectLabel ();

    boolean isFileInProject(String filePath);

    boolean hasVhdlFiles();

    void removeFileFromLibrary(String filePath);

	void removeLibrary (String libraryName);

	boolean isExternalLibrary(String libraryName);

	void addFileToLibrary (String filePath, String libraryName);

	String getFileLibrary (String filePath);

	void updateNodesMarkedAsTop (String name, boolean updateDefaultTopNodes, boolean hierarchyNodes);
	
	void updateNodesMarkedAsDefaultTop (String name, boolean updateDefaultTopNodes, boolean hierarchyNodes);
	
	void updateNodesMarkedAsShowHierarchy (String name, String state, boolean hierarchyNodes);
	
	String isTopDesignUnit (String nodeName);

	String isDefaultTopDesignUnit (String nodeName);
	
	String getShowHierarchyStatus (String nodeName);
	
	int getErrorCount();

	String getCanonicalPath(String sFilePath);

 }
