/*
 * Manages the workspace side of HDL projects. It keeps a name-keyed cache of EcProject wrappers
 * for open Eclipse projects and opens or closes projects through EcProjectNative while creating or
 * deleting the matching CDT project. Registered IEcProjectChangeListener instances are told about
 * opens, closes and virtual-folder refreshes. Per-project nesting counters set by
 * startModifyOperation/endModifyOperation, or by the bulk variants that also guard the native
 * side, hold back the refresh until the outermost operation ends, and allowRefresh reports whether
 * any project is inside one. Build, touch and makefile work is scheduled as Eclipse jobs, and
 * waitForJob and isJobScheduled filter those jobs by project name. Message texts, ids and file
 * suffixes are read from stringTable, which the static initializer fills once, so the constants
 * taken from it are set only when that block has run.
 */
package com.raltetor.svassist.core.project;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.svassist.internal.core.project.VhdlProject;
import com.raltetor.svassist.common.EcVisUtilsAbstract;
import com.raltetor.svassist.common.XTextEditorUtility;
import com.raltetor.svassist.common.util.EcCommandLineOptions;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.cdt.VerilogLanguage;
import com.raltetor.svassist.core.dll.EcBuildManagerNative;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.lightweightmodel.LWEObjectUtils;
import com.raltetor.svassist.core.model.EcVirtualFolder;
import com.raltetor.svassist.core.preferences.EcPrefs;
import com.raltetor.svassist.core.utils.EcCoreUtilities;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.model.CModelManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * All state is static, so every caller in the process shares one set of caches, counters and
 * listener lists.
 */
public class EcProjectManager {

	/**
	 * Decorator id that createProject disables after each creation when not in batch mode.
	 */
	private static String decoratorId;

	/**
	 * Suffix cut from project file names in openProject and loadProjectFile and appended when
	 * createProject records the project file path.
	 */
	public static final String SVAP;
	
	/**
	 * Second suffix, used by openProject when the file name does not contain SVAP.
	 */
	public static final String CTP;
	
	public static final String TEMPLATE_PROJECT;
	
	/**
	 * Preference key whose values list the Verilog file extensions; isVerilogFile reads it per
	 * editor id and synchronizeProjectPreferences reads it for the global list.
	 */
	private static final String extensionsPrefKey;
	
	/**
	 * Name of the project closeEclipseProject is tearing down, or null; only one name is held at a
	 * time, and isProjectClosing compares against it case-insensitively.
	 */
	private static String closingProject = null;
	
	private static final boolean autoRefreshEnabled = true;
	
	private static final boolean autoBuildEnabled = true;
	
	/**
	 * When true, fireProjectClosed notifies nobody; open and refresh notifications still go out.
	 */
	private static boolean projectListenersRemoved = false;
	
	/**
	 * Filled on the first getWorkspace call and returned from then on.
	 */
	private static IWorkspace workspace = null;
	
	/**
	 * Only stored and read here; setAppIsInitializing and isAppInitializing are its only
	 * accessors.
	 */
	private static boolean appInitializing = false;

	/**
	 * Nature id that enableXtextNature appends to a project description.
	 */
	public static final String NATURE_ID;

	public static final String BUILDER_ID;

	public static int pendingCount = 0;

	public static int runCounter = 0;
	
	/**
	 * Runs synchronized on the class. It raises the project's nesting depth, starting from 0 for a
	 * name not seen before, so nested starts stack up: two calls for the same project leave a
	 * depth of 2.
	 */
	public static synchronized void startModifyOperation(String projectName, String caller) {
		Integer startedChanges = modifyOperationDepths.get(projectName);
		if (startedChanges == null) startedChanges = 0;
		startedChanges++;
		modifyOperationDepths.put(projectName, startedChanges);
		EcLog.debug(caller + stringTable[56] + projectName);
	}

	/**
	 * Ignores a project that was never started and counts down only while the depth is above zero,
	 * so the depth never goes negative. Listeners are told to refresh whenever the depth ends at
	 * 0, which also happens when it was already 0. With a depth of 2, the first call leaves 1 and
	 * stays quiet, and the second leaves 0 and fires the refresh.
	 */
	public static synchronized void endModifyOperation(String projectName, String caller) {
		Integer startedChanges = modifyOperationDepths.get(projectName);
		if     (startedChanges == null) return;
		if (startedChanges         > 0) {
			startedChanges--;
			modifyOperationDepths.put(projectName, startedChanges);
		}
		// Only the outermost end reaches listeners, so a batch of nested edits produces one
		// virtual-folder refresh instead of one per edit.
		if (startedChanges == 0) fireRefreshVirtualFolders(projectName);
		EcLog.debug(caller + stringTable[54] + projectName);
	}

	public static void setAppIsInitializing(boolean flag) {
		appInitializing = flag;
	}
	
	public static boolean isAppInitializing() {
		return appInitializing;
	}

	/**
	 * Returns true only when no project has a positive depth. Entries that fall to 0 stay in the
	 * map, so the isEmpty shortcut covers only the case where no operation was ever started. The
	 * loop holds the map's own lock, as iteration over a synchronizedMap view requires.
	 */
	public static boolean allowRefresh() {
		if (modifyOperationDepths.isEmpty()) return true;
		synchronized (modifyOperationDepths) {
			for (String key: modifyOperationDepths.keySet()) {
				if (modifyOperationDepths.get(key) > 0) return false;
			}
		}
		return true;
	}
	
	/**
	 * Per-project nesting depth of modify operations; entries are never removed, only counted back
	 * down to zero.
	 */
	private static Map<String, Integer> modifyOperationDepths = Collections.synchronizedMap(new HashMap<String, Integer>());
	
	/**
	 * Milliseconds spent in addNewFileInEclipseProject per project, summed over calls;
	 * loadProjectFile logs the total in seconds and closeProject drops it.
	 */
	private static final Map<String, Long> buildDurations = new HashMap<>();
	/**
	 * Cache of EcProject wrappers keyed by Eclipse project name; getProject fills it lazily and
	 * closeEclipseProject removes entries.
	 */
	private static Map<String, EcProject> openProjects = Collections.synchronizedMap(new HashMap<String, EcProject>());
	/**
	 * Project file path per project name, recorded by createProject and removed by
	 * closeEclipseProject.
	 */
	private static Map<String, String> certeProjectFilePaths = Collections.synchronizedMap(new HashMap<String, String>());
	private static List<IEcProjectChangeListener> projectListeners = Collections.synchronizedList(new ArrayList<IEcProjectChangeListener>());
	/**
	 * At most one workspace resource listener per project name; see addProjectChangeListener.
	 */
	private static Map<String, IEcProjectResourceChangeListener> resourceChangeListeners = Collections.synchronizedMap(new HashMap<String, IEcProjectResourceChangeListener>());
	
	/**
	 * Adds a file only when the path names an existing regular file and the Eclipse project exists
	 * and is open, then flags the project for a virtual-folder update, which also notifies
	 * listeners. The elapsed time is summed even when nothing was added: calls taking 120 ms and
	 * then 80 ms store 200, which loadProjectFile logs as 0.2.
	 */
	public static void addNewFileInEclipseProject(String projectName, String newFilePath) {
		long start = System.currentTimeMillis();
		IProject project = getProjectHandle(projectName);
		if( project != null && project.exists() ) {
			EcProject vhdlProject = getProject(project);
			if( vhdlProject != null ) {
				File file = new File(newFilePath);
				if (file.exists() && file.isFile()) {					
					vhdlProject.addNewFileInEclipseProject(newFilePath);
					setNeedsUpdate(projectName, true);
				}
			}
		}
		long newTime = System.currentTimeMillis() - start;
		
		if (!buildDurations.containsKey(projectName)) {
			buildDurations.put(projectName, newTime);
		} else
			buildDurations.put(projectName, buildDurations.get(projectName) + newTime);
	}
	
	public static void removeProjectlisteners() {
		projectListenersRemoved = true;
	}
	
	public static void unremoveProjectlisteners() {
		projectListenersRemoved = false;
	}
	
	/**
	 * Works by path alone because the file is gone from disk. A virtual folder removes the entry
	 * itself; a project result means the file sits at the top level and the folder manager removes
	 * it. Unlike removeFileFromEclipseProject, this does not flag the project for update.
	 */
	public static void removeMissingFileFromProject(String projectName, String fullPath) {
		IProject project = getProjectHandle(projectName);
		if (project != null && project.exists()) {
			EcProject vhdlProject = getProject(project);
			if( vhdlProject != null ) {
				Object folder = EcVirtualFoldersManager.getContainingFolder(fullPath, projectName);
				if (folder instanceof EcVirtualFolder) {
					((EcVirtualFolder)folder).removeFileByPath(fullPath);
					return;
				}
				if (folder instanceof IProject) {
					EcVirtualFoldersManager.removeVirtualFolderofFileByPath(projectName, fullPath);
				}
			}
		}
	}
	
	/**
	 * When a translation unit exists it is removed as an element first, and the path-based removal
	 * runs only when that reports false. Its cached reference is then dropped from
	 * VerilogLanguage. Without a unit the path-based removal runs directly. The wrapper then
	 * forgets the file and its library entry. setNeedsUpdate runs even when the project is
	 * missing, so listeners still get a refresh.
	 */
	public static void removeFileFromEclipseProject(String projectName, String filePath) {
		IProject project = getProjectHandle(projectName);
		if( project != null && project.exists() ) {
			EcProject vhdlProject = getProject(project);
			if( vhdlProject != null ) {
				ITranslationUnit resource = EcCoreUtilities.getTranslationUnit(projectName, filePath);
				Object folder = EcVirtualFoldersManager.getContainingFolder(filePath, projectName);
				if (resource != null) {
					if (folder instanceof EcVirtualFolder) {
						if (!((EcVirtualFolder)folder).removeFile(resource)) {
							((EcVirtualFolder)folder).removeFileByPath(filePath);
						}
					} else if (folder instanceof IProject) {
						if (!EcVirtualFoldersManager.removeVirtualFolderorFile(projectName, resource))
							EcVirtualFoldersManager.removeVirtualFolderofFileByPath(projectName, filePath);
					}
					VerilogLanguage.removeTranslationUnitRefrence(resource);
				} else if (folder instanceof EcVirtualFolder) {
					((EcVirtualFolder)folder).removeFileByPath(filePath);
				} else if (folder instanceof IProject) {
					EcVirtualFoldersManager.removeVirtualFolderofFileByPath(projectName, filePath);
				}
				vhdlProject.removeFileFromEclipseProject(filePath, true);
				vhdlProject.removeFileFromLibrary(filePath);
			}
		}
		setNeedsUpdate(projectName, true);
	}
	
	/**
	 * Refreshes only the file itself (DEPTH_ZERO), and only when a translation unit is known for
	 * the path; a CoreException is logged, not thrown.
	 */
	public static void refreshFileInEclipseProject(String projectName, String fullPath) {
		IProject project = getProjectHandle(projectName);
		if( project != null && project.exists() ) {
			EcProject vhdlProject = getProject(project);
			if( vhdlProject != null ) {
				try {
					ITranslationUnit unit = EcCoreUtilities.getTranslationUnit(projectName, fullPath);
					if (unit != null) unit.getResource().refreshLocal( IResource.DEPTH_ZERO, null );
				} catch (CoreException e) {
					EcLog.error(stringTable[38] +fullPath);
					EcLog.exception(e);
				}
			}
		}
	}
	
	/**
	 * The project must already be open: for a closed project getProject returns null and the
	 * setShown call would throw. The CDT model is made consistent before listeners hear of the
	 * open, so they see the project's current elements.
	 */
	private static EcProject activateProject(IProject newProject) {
		EcProject vhdlProject = getProject(newProject);
		try {
			CModelManager.getDefault().getCModel().makeConsistent(null, false);
		} catch (CModelException e) {
			EcLog.exception(e);
		}
		vhdlProject.setShown(EcProjectNative.getInstance().isProjectShown(newProject.getName()));
		fireProjectOpened(newProject.getName());
		return vhdlProject;
	}

	/**
	 * Returns without change if the description already lists the nature id held at
	 * stringTable[41]. Otherwise it copies the existing ids into an array one longer and puts
	 * NATURE_ID last. Failures are logged and swallowed.
	 */
	public static void enableXtextNature(IProject project) {
		try {
			IProjectDescription desc = project.getDescription();
			String[] prevNatures= desc.getNatureIds();
			for (String nature: prevNatures) {
				if (stringTable[41].equals(nature)) return;
			}
			String[] newNatures= new String[prevNatures.length + 1];
			System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
			newNatures[prevNatures.length]= NATURE_ID;
			desc.setNatureIds(newNatures);
			project.setDescription(desc, null);
		} catch (CoreException e) {
			EcLog.exception(e);
		}		
	}

	/**
	 * The project name is the file name cut at the last SVAP, or at the last CTP when SVAP is
	 * absent, so the file name must contain one of them. A cached and shown project is refused
	 * with an error and null. A cached project that is not shown is reloaded natively and
	 * announced again. Otherwise the existing Eclipse project is opened before loading, or the
	 * native file is loaded and the project activated by name.
	 */
	public static EcProject openProject(String projectPath) {
		EcProject vhdlProject = null;
		String projectName = new File(projectPath).getName();
		int ext = projectName.contains(SVAP) ? projectName.lastIndexOf(SVAP) : projectName.lastIndexOf(CTP);
		projectName = projectName.substring(0, ext);
		IProject project = getProjectHandle(projectName);
		if (isOpened(projectName)) {
			if (isProjectShown(projectName)) {
				EcLog.error(stringTable[32] + projectName);
				return null;
			}
			if(loadProjectFile(projectPath)) {
				vhdlProject = getProject(project);
				if( vhdlProject != null ) vhdlProject.setShown(EcProjectNative.getInstance().isProjectShown(projectName));
				fireProjectOpened(projectName);
			}
			return vhdlProject;
		}
		try {
			// The project is opened before activateProject because getProject returns null for a
			// closed project.
			if( project.exists() ) {
				project.open(new NullProgressMonitor());
				if(loadProjectFile(projectPath)) vhdlProject = activateProject(project);
				return vhdlProject;
			}
			if(!loadProjectFile(projectPath)) return vhdlProject;
			vhdlProject = activateProject(getProjectHandle(projectName));
			if (vhdlProject != null) vhdlProject.setShown(EcProjectNative.getInstance().isProjectShown(projectName));
			return vhdlProject;
		} catch (OperationCanceledException e) {
			closeNativeProject(projectName);
		} catch (CoreException e) {
			EcLog.exception(e);
		}
		return vhdlProject;
	}

	/**
	 * Waits for manual builds first, then auto builds, each limited to jobs matching the project
	 * name.
	 */
	public static void waitForBuildJobs(String projectName, IProgressMonitor monitor) {
		waitForJob(ResourcesPlugin.FAMILY_MANUAL_BUILD, monitor, projectName);
		waitForJob(ResourcesPlugin.FAMILY_AUTO_BUILD,   monitor, projectName);
	}

	public static void waitForBuildJobs(String projectName) {
		waitForBuildJobs(projectName, new NullProgressMonitor());
	}
	
	/**
	 * No monitor is passed, so these waits cannot be cancelled or report progress.
	 */
	public static void waitForBackgroundJobs(String projectName) {
		waitForJob(JobsFamily.COMMAND_FAMILY, null, projectName);
		waitForJob(JobsFamily.UPDATE_FAMILY , null, projectName);
	}

	/**
	 * No project names are passed, so isJobForProjects accepts every job in both families.
	 */
	public static void waitForBackgroundJobs(IProgressMonitor monitor) {
		waitForJob(JobsFamily.COMMAND_FAMILY, monitor);
		waitForJob(JobsFamily.UPDATE_FAMILY , monitor);
	}

	/**
	 * Matching rules: a null array, anything other than exactly one name, or an empty first name
	 * matches every job. A job that is neither a BuildJob nor a ProjectBaseJob, or whose project
	 * name is empty, matches every project. Otherwise the names must be equal. For example,
	 * passing "a" and "b" matches all jobs.
	 */
	private static boolean isJobForProjects(Job job, String... projectNames) {
		if (projectNames == null || projectNames.length != 1 || projectNames[0].isEmpty()) return true;
		
		String jobProjectName = "";
		if (job instanceof BuildJob 		) jobProjectName = ((BuildJob)   job).getProjectName();
		else if (job instanceof ProjectBaseJob 	) jobProjectName = ((ProjectBaseJob)job).getProjectName();
		
		if (jobProjectName == null || jobProjectName.isEmpty()) return true;
		
		if (projectNames[0].equals(jobProjectName)) return true;
		return false;
	}
	
	/**
	 * First joins the whole family regardless of project, then walks the family again and joins,
	 * with no timeout, each matching job that is not NONE and has a thread. When a monitor is
	 * given, both waits use one SubProgressMonitor worth one tick of it. Exceptions, including
	 * cancellation or interruption, are logged at debug level and end that stage early without
	 * telling the caller.
	 */
	public static void waitForJob(Object family, IProgressMonitor monitor, String... projectNames) {
		IProgressMonitor child = monitor;
		IJobManager manager = Job.getJobManager();
		if (child != null) child = new SubProgressMonitor(child, 1);
		try {
			manager.join(family, child);
		} catch (Exception e) {
			EcLog.debug(stringTable[4]);
		}
		try {
			Job[] jobs = manager.find(family);
			for (Job job: jobs) {
				if (!isJobForProjects(job, projectNames)) continue;
				if (job.getState() == Job.NONE) continue;
				if (job.getThread() != null) {
					job.join(0, child);
				}
			}
		} catch (Exception e) {
			EcLog.debug(stringTable[43]);
		}
	}

	/**
	 * The name is found by cutting SVAP's length off the end of the file name. Loading succeeds
	 * only when the native open returns 0 and the native side then knows the name. A recorded
	 * duration of 2500 ms is logged as 2.5.
	 */
	private static boolean loadProjectFile(String projectPath) {
		File projectFile = new File(projectPath);
		String name = projectFile.getName().substring(0, projectFile.getName().length()- SVAP.length());
		int result = EcProjectNative.getInstance().openProject(projectPath);
		if (result != 0 || !EcProjectNative.getInstance().projectExists(name)) {
			EcLog.error( stringTable[11] + projectPath);
			return false;
		}
		if (buildDurations.get(name) != null)
			EcLog.debug(stringTable[7] + name + stringTable[37] + (buildDurations.get(name) / 1000.0) + stringTable[16]);
		return true;
	}
	
	/**
	 * Detaches the resource listener, forgets the duration and closes the native project; the
	 * Eclipse project and the wrapper cache are left alone.
	 */
	public static void closeProject( ICProject project ) {
		String projectName = project.getElementName();
		removeChangeListeners(projectName);
		buildDurations.remove(projectName);
		closeNativeProject(projectName);
	}
	
	/**
	 * While closingProject is set, isProjectClosing reports true for code reacting to the
	 * deletion. An empty path falls back to the native project location. The Eclipse project is
	 * removed from the workspace, the caches are cleared and listeners are told. On a
	 * CoreException the listeners are not told. The finally block always clears the marker and
	 * closes the CDT project.
	 */
	public static void closeEclipseProject( String projectName, String projectPath ) {
		try {
			LWEObjectUtils.clearProjectResources(projectName);
			logDebug(stringTable[35] + projectName);
			EcProjectManager.closingProject = projectName;
			// Read before openProjects.remove below, because isProjectShown returns false once the
			// wrapper is gone.
			boolean shown = isProjectShown(projectName);
			String pathToClose = projectPath;
			if (pathToClose == null || pathToClose.isEmpty()) {
				pathToClose = EcProjectNative.getInstance().getProjectLocation(projectName);
			}
			
			IProject eclipseProject = getProjectHandle( projectName );
			if (eclipseProject != null) {
				logDebug(stringTable[0] + eclipseProject.getName());
				deleteProject(eclipseProject, null);
			}
			
			openProjects.remove(projectName);
			certeProjectFilePaths.remove(projectName);
			VerilogLanguage.clearTranslationUnitCash(projectName);
			fireProjectClosed(projectName, pathToClose, shown);
		} catch (CoreException e) {
			EcLog.exception(e);
			EcLog.error(stringTable[25] + projectName);
		} finally {
			EcProjectManager.closingProject = null;
			ICProject cProject = CoreModel.getDefault().getCModel().getCProject(projectName);
			if (cProject != null) {
				try {
					cProject.close();
				} catch (CModelException e) {
					EcLog.exception(e);
					EcLog.error(stringTable[1] + projectName);
				}
			}
		}
	}

	/**
	 * The location is read before the delete call. FORCE with NEVER_DELETE_PROJECT_CONTENT takes
	 * the project out of the workspace but keeps its files on disk, except the two named files
	 * that deleteProjectFiles then removes from the project directory.
	 */
	private static void deleteProject(IProject project, IProgressMonitor monitor) throws CoreException {
		IProgressMonitor useMonitor = monitor;
		if (useMonitor == null) useMonitor = EcEclipseUtils.NPM;
		String path = EcEclipseUtils.getPath(project);
		project.delete( IResource.FORCE | IResource.NEVER_DELETE_PROJECT_CONTENT , useMonitor);
		deleteProjectFiles(path);
	}

	private static void deleteProjectFiles(String path) {
		EcEclipseUtils.delete(path + File.separator + stringTable[8]);
		EcEclipseUtils.delete(path + File.separator + stringTable[28]);
	}
	
	/**
	 * Closes the project in a scheduled WorkspaceJob instead of on the caller's thread; errors are
	 * logged and the job always reports OK.
	 */
	@SuppressWarnings("unused")
	private static void closeProjectInWorkspace(final IProject project) {
		WorkspaceJob wsJob = new WorkspaceJob(stringTable[53] + project.getName()) {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				try {
					project.close(EcEclipseUtils.NPM);
				} catch (Exception e) {
					EcLog.exception(e);
				}
				return Status.OK_STATUS;
			}
		};
		wsJob.schedule();
	}
	
	/**
	 * Moves the project shallowly to newPath, refreshes the handle looked up with that same string
	 * and returns that handle; failures are logged and the handle is returned anyway.
	 */
	private static IProject moveProject(IProject project, String newPath, boolean addToLibrary) throws CoreException {
		logDebug(stringTable[61] + project.getName() + stringTable[2] + newPath + "");
			
		try {
			project.move(new Path("" + newPath), IResource.SHALLOW, EcEclipseUtils.NPM);
			getProjectHandle(newPath).refreshLocal(IResource.DEPTH_INFINITE, EcEclipseUtils.NPM);
		} catch (Exception e) {
			EcLog.exception(e);
		}

		return getProjectHandle(newPath);
	}
	
	/**
	 * The file's project must be open, since getProject returns null for a closed project.
	 */
	public static void removeFilePropertiesEclipseProjec(IFile file) {
		EcProjectManager.getProject(file.getProject()).removeFilePropertiesEclipseProjec(file);
	}
	
	/**
	 * The fire methods call these synchronously on the caller's thread, in registration order.
	 */
	public interface IEcProjectChangeListener {
		public void projectClosed(String projectName, String projectPath, boolean shown);
		public void projectOpened(String projectName);
		public void refreshVirtualFolders(String projectName);
	}
	
	/**
	 * A given location is kept only when it differs from the platform location and the native side
	 * reports that files can be created there. Otherwise it becomes null, which Eclipse treats as
	 * the default location inside the workspace. The result is null when no workspace is
	 * available.
	 */
	private static IProjectDescription createProjectDescription(IPath projectPath, String projectName) {
		IPath computedPath = Platform.getLocation();
		if (projectPath != null && 
				(!computedPath.equals(projectPath) && EcUtilsNative.getInstance().canCreateNewFiles(projectPath.toPortableString()))) 
			computedPath = projectPath;
		else computedPath = null;
		
		IWorkspace workspace = getWorkspace();
		IProjectDescription desc = null;
		if (workspace != null) {
			desc = workspace.newProjectDescription(projectName);
			if (desc != null) {
				desc.setLocation(computedPath);
			}
		}
		return desc;
	}
	
	/**
	 * The handle may name a project that does not exist; any exception during lookup is logged and
	 * gives null.
	 */
	public static IProject getProjectHandle(String projectName) {
		try {
			return getWorkspaceRoot().getProject( projectName );
		} catch (Exception e) {
			EcLog.error(stringTable[17]+ projectName);
			return null;
		}
	}
	
	/**
	 * Non-null only for names recorded by createProject that closeEclipseProject has not yet
	 * removed.
	 */
	public static String getCerteProjectFilePath(IProject project) {
		return certeProjectFilePaths.get(project.getName());
	}
	
	/**
	 * Builds and caches a wrapper the first time an open project is asked for; a null or closed
	 * project gives null and adds no cache entry.
	 */
	public static EcProject getProject(IProject project) {
		if (project == null || !project.isOpen()) return null;
		EcProject vhdlProject = openProjects.get(project.getName());
		if (vhdlProject == null) {
			vhdlProject = createProjectInstance(project);
			openProjects.put(project.getName(), vhdlProject);
		}
		
		return vhdlProject;
	}
	
	public static EcProject getProject(String projectName) {
		if (projectName == null) return null;
		IProject project = getProjectHandle(projectName);
		if (project == null || !project.isOpen()) return null;
		return getProject(project);
	}

	public static ICProject getCProject(String projectName) {
		return CoreModel.getDefault().getCModel().getCProject(projectName);
	}

	/**
	 * Always creates a VhdlProject, which is why the casts to VhdlProject further down hold for
	 * cached wrappers.
	 */
	private static EcProject createProjectInstance(IProject project) {
		return new VhdlProject(project);
	}

	/**
	 * Tests only cache membership, so it is true after any getProject call on an open project,
	 * whether or not the project is shown.
	 */
	public static boolean isOpened( String projectName ) {
		return openProjects.containsKey(projectName);
	}
	
	public static boolean hasSingleOpenedProject() {
		return openProjects.size() == 1;
	}

	/**
	 * Duplicates are kept and each copy is notified.
	 */
	public static void addProjectListener( IEcProjectChangeListener listener ) {
		projectListeners.add(listener);
	}

	/**
	 * The first listener registered for a project wins; later ones for the same name are neither
	 * stored nor registered until removeChangeListeners clears the slot. It receives POST_CHANGE
	 * and PRE_CLOSE events.
	 */
	public static void addProjectChangeListener(String projectName, IEcProjectResourceChangeListener listener) {
		if (!resourceChangeListeners.containsKey(projectName)) {
			resourceChangeListeners.put(projectName, listener);
			ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListeners.get(projectName), IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE );
		}
	}
	
	/**
	 * Not gated by projectListenersRemoved; only close notifications are.
	 */
	public static void fireProjectOpened(String project) {
		for (IEcProjectChangeListener listener: projectListeners) {
			listener.projectOpened(project);
		}
	}

	private static void fireProjectClosed(String projectName, String projectPath, boolean shown) {
		if (projectListenersRemoved) return;
		for (IEcProjectChangeListener listener: projectListeners) {
			listener.projectClosed(projectName, projectPath, shown);
		}
	}

	public static void fireRefreshVirtualFolders(String projectName) {
		for (IEcProjectChangeListener listener: projectListeners) {
			listener.refreshVirtualFolders(projectName);
		}
	}

	public static interface IEcProjectResourceChangeListener extends IResourceChangeListener {}	
	
	public static void saveProject(String projectName) {
		EcProjectNative.getInstance().saveProject(projectName);
	}
	
	private static void closeNativeProject(String projectName) {
		EcProjectNative.getInstance().closeProject(projectName);
	}
	
	/**
	 * Success is judged by asking the native side whether the project exists after creation. The
	 * default template is added only when creation succeeded and the import dialog was approved.
	 */
	public static boolean internalCreateCerteProject( String projectName, String projectPath, String projectCloneFrom, IProgressMonitor monitor, boolean importDialogApproved) {
		EcProjectNative.getInstance().createProject(projectPath, projectName, projectCloneFrom);
		boolean projectCreated = EcProjectNative.getInstance().projectExists( projectName );
		if( projectCreated && importDialogApproved ) EcProjectNative.getInstance().addDefaultTemplateProject(projectName);
		return projectCreated;
	}
	
	public static String canCreateCerteProject(String projectPath, String projectName, String projectCloneFrom) {
		return EcProjectNative.getInstance().canCreateProject( projectPath, projectName, projectCloneFrom );
	}
	
	/**
	 * Like internalCreateCerteProject but creates a template project and never adds the default
	 * template.
	 */
	public static boolean internalCreateCerteTemplateProject(String projectName, String projectPath, String projectCloneFrom, IProgressMonitor monitor) {
		EcProjectNative.getInstance().createTemplateProject(projectPath, projectName, projectCloneFrom);
		return EcProjectNative.getInstance().projectExists( projectName );
	}
	
	/**
	 * An existing project with this handle is first removed from the workspace, keeping its files.
	 * The SubMonitor has two ticks, one for CDT project creation and one for adding the nature.
	 * Three named files in the new project directory are then marked derived before listeners hear
	 * of the open.
	 */
	private static IProject createCertProject(IProjectDescription description, IProject projectHandle, String projectPath, IProgressMonitor monitor) throws CoreException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, stringTable[51], 2);
		
		try {
			if( projectHandle.exists() ) {
				deleteProject(projectHandle, monitor);
			}
		} catch (CoreException e) {
			throw e;
		}
		
		IProject createdProject = CCorePlugin.getDefault().createCProject(description, projectHandle, subMonitor.newChild(1, SubMonitor.SUPPRESS_ALL_LABELS), stringTable[21]);

		SVAssistProjectNature.addNature(createdProject, stringTable[9], true, subMonitor.newChild( 1, SubMonitor.SUPPRESS_ALL_LABELS ));			
		String projectDir = EcEclipseUtils.getPath(createdProject) + File.separator;	
		setDerived(createdProject.getName(), projectDir + stringTable[45], true);
		setDerived(createdProject.getName(), projectDir + stringTable[27], true);
		setDerived(createdProject.getName(), projectDir + stringTable[60], true);
		fireProjectOpened(createdProject.getName());				
		
		return createdProject;
	}
	
	/**
	 * Case-insensitive membership test used to compare file extensions.
	 */
	private static boolean containsString(String[] source, String existingString) {
		for (String item:source) {
			if (existingString.equalsIgnoreCase(item)) return true;
		}
		return false;
	}
	
	/**
	 * A null monitor is replaced by a NullProgressMonitor. The file path is recorded by plain
	 * concatenation, so projectPath must end with a separator: "/work/" and "alu" give "/work/alu"
	 * followed by SVAP. The decorator is disabled outside batch mode even when creation fails.
	 */
	public static IProject createProject(String projectName, String projectPath, IProgressMonitor monitor) throws OperationCanceledException, CoreException {
		IProgressMonitor mainMonitor = monitor;
		if (mainMonitor == null) {
			mainMonitor = new NullProgressMonitor();
		}
 
		IProject createdProject = null;
		createdProject = createProjectAt( projectName, projectPath, mainMonitor);
		if (createdProject != null ) {
			certeProjectFilePaths.put(projectName, projectPath + "" + projectName + SVAP);
			createdProject.refreshLocal(IResource.DEPTH_ZERO, mainMonitor);
		}
		boolean isBatchMode = EcCommandLineOptions.isBatchMode();
		if (!isBatchMode) WorkbenchPlugin.getDefault().getDecoratorManager().setEnabled(decoratorId, false);
		return createdProject;
	}	
	
	/**
	 * Virtual folders are built before the extension preferences are merged.
	 */
	public static void initializeProject(String projectName) throws OperationCanceledException, CoreException {
		IProject project = getWorkspaceRoot().getProject(projectName);
		
		EcVirtualFoldersManager.updateVirtualFolders(project, true);

		synchronizeProjectPreferences(projectName);
	}
	
	/**
	 * Returns null after logging when creation throws; the status message is logged as well when
	 * it is not blank. The elapsed time is logged in seconds.
	 */
	private static IProject createProjectAt( String projectName, String projectPath, IProgressMonitor monitor ) {
		long startTime = System.currentTimeMillis();
		logDebug(stringTable[19] + projectName);

		IProject projectHandle = null;
		IProjectDescription desc = createProjectDescription(EcEclipseUtils.getPath(projectPath), projectName );

		try {
			projectHandle = createCertProject(desc, getProjectHandle(projectName), projectPath, monitor);
		} catch (CoreException e) {
			EcLog.exception(stringTable[30] + projectName + stringTable[26] + projectPath + "", e);
			String msg = EcEclipseUtils.getStatusErrorMessage(e.getStatus());
			if (EcEclipseUtils.isValidNonWhiteString(msg)) EcLog.error(msg);
			return null;
		}
		
		EcLog.debug(stringTable[44] + projectName + stringTable[42] + ((System.currentTimeMillis() - startTime) / 1000.0) + stringTable[12]);
		return projectHandle;
	}

	private static void logDebug(String message) {
		EcLog.debug(message);
	}

	@SuppressWarnings("unused")
	private static String getUniqueProjectId(String projectName) {
		return EcProjectNative.getInstance().getUniqueProjectId(projectName);
	}
	
	/**
	 * Looks the path up through the project wrapper; a blank path, an unresolved resource or a
	 * closed project leaves everything unchanged.
	 */
	public static void setDerived(String projectName, String fullPath, boolean value) {
		IProject project = getProjectHandle(projectName);
		if (project.exists() && project.isOpen()) {
			EcProject vhdlProject = getProject(project);
			if( vhdlProject != null && EcEclipseUtils.isValidNonWhiteString(fullPath) ) {
				IResource resource = vhdlProject.getFileResource(fullPath);
				EcLog.debug(stringTable[55] + (resource != null) + stringTable[48] + fullPath);
				if (resource == null) return;
				try {
					resource.setDerived(value);
				} catch (CoreException e) {
					EcLog.exception(e);
				}
			}
		}
	}
		
	/**
	 * False for any project not in the wrapper cache.
	 */
	public static boolean needsUpdate(String projectName) {
		EcProject vhdlProject = openProjects.get(projectName);
		return vhdlProject != null && vhdlProject.requiresUpdatingVirtualFolders() ;
	}
	
	/**
	 * When the native side knows the project, the shown flag is also re-read from it. Listeners
	 * are told to refresh every time, even for an uncached project, and the modify-operation depth
	 * is not consulted.
	 */
	public static void setNeedsUpdate(String projectName, boolean value) {
		EcProject vhdlProject = openProjects.get(projectName);
		if( vhdlProject != null ) {
			vhdlProject.setRequiresUpdatingVirtualFolders(value);
			if (EcProjectNative.getInstance().projectExists(projectName))
				vhdlProject.setShown(EcProjectNative.getInstance().isProjectShown(projectName));
		}
		fireRefreshVirtualFolders(projectName);
	}

	/**
	 * Extensions the project's native list has and the global list lacks are appended after the
	 * whole global list, and the result is pushed only if something was missing. With global ".v",
	 * ".sv" and project ".SV", ".vh", ".SV" matches case-insensitively and the pushed list is
	 * ".v", ".sv", ".vh".
	 */
	public static void synchronizeProjectPreferences(String projectName) {
		String[] nativeExtensions		= EcPrefs.getPreferenceValues(stringTable[46] , projectName	);
		String[] preferenceExtensions 	= EcPrefs.getPreferenceValues(extensionsPrefKey   , stringTable[14]);
		
		List<String> extensionList = new ArrayList<>();
		for( String nativeExtension : nativeExtensions ) {
			if( !containsString( preferenceExtensions , nativeExtension ) ) extensionList.add(nativeExtension);
		}
		
		if (extensionList.size() > 0) {
			extensionList.addAll(0, Arrays.asList( preferenceExtensions ));
			EcPrefs.synchronizeVerilogExtensions( extensionList.toArray( new String[0] ) );
		}
	}

	/**
	 * False for uncached projects as well as hidden ones.
	 */
	public static boolean isProjectShown(String projectName) {
		EcProject vhdlProject = openProjects.get(projectName);
		return vhdlProject != null && vhdlProject.isShown();
	}
	
	public static boolean isProjectClosing(String projectName) {
		if (projectName.equalsIgnoreCase(closingProject)) return true;
		return false;
	}
	
	/**
	 * Visits every workspace project, passing an empty path so each close falls back to the native
	 * location.
	 */
	public static void closeAllEclipseProjects() {
		IProject[] projects = getWorkspaceRoot().getProjects();
		for (IProject project: projects) {
			removeChangeListeners(project.getName());
			closeEclipseProject(project.getName(), "");
		}
	}
	
	public static void printListOfProjects() {
		IProject[] allMyProjects = getWorkspaceRoot().getProjects();
		for( IProject project : allMyProjects ) {
			EcLog.note( project.getName() + stringTable[3] + EcEclipseUtils.getPath(project) );
		}
	}
	
	/**
	 * The first call caches ResourcesPlugin's workspace; later calls return the cached one.
	 */
	public static IWorkspace getWorkspace() {
		if( workspace != null ) return workspace;
		workspace = ResourcesPlugin.getWorkspace();
		return workspace;
	}
	
	public static IWorkspaceRoot getWorkspaceRoot() {
		IWorkspace workspace = getWorkspace();
		if(workspace != null) return workspace.getRoot();
		return null;
	}
	
	/**
	 * Removes the project from the workspace while keeping its contents; a failure is reported
	 * only when its status message is not blank.
	 */
	public static void removeInternalProject(String projectName) {
		final IProject eclipseProject = getWorkspaceRoot( ).getProject( projectName );
		if( eclipseProject == null ) return;
		try {
			deleteProject(eclipseProject, null);
		} catch (CoreException e) {
			String msg = EcEclipseUtils.getStatusErrorMessage(e.getStatus());
			if (EcEclipseUtils.isValidNonWhiteString(msg)) EcLog.error(stringTable[31] + projectName + System.getProperty(stringTable[24]) + msg);
		}
	}
	
    /**
     * Returns the parent directory of the recorded project file, or "" when no path is recorded or
     * that parent is not an existing directory.
     */
    public static String getCerteProjectFolderPath(IProject project) {
		String certeProject = EcProjectManager.getCerteProjectFilePath(project);
		String resultPath = "";
		if (EcEclipseUtils.isValidNonWhiteString(certeProject)) {
			File projectFile = new File(certeProject);
			File parentDir = projectFile.getParentFile();
			if (parentDir != null && parentDir.isDirectory()) {
				resultPath = projectFile.getParent();
			}
		}
		return resultPath;
	}
	
	/**
	 * Iterates over a snapshot of the keys, so changes to the cache during the loop cannot break
	 * the iteration; only shown projects are returned.
	 */
	public static String[] getAllOpenProjects() {
		List<String> projects = new ArrayList<String>();
		for( String projectName : openProjects.keySet().toArray( new String[0] ) ) {
			if( openProjects.get(projectName).isShown() ) projects.add(projectName);
		}
		return projects.toArray( new String[0] );
	}
	
	/**
	 * A nested folder is removed from its parent folder without flagging an update. A top-level
	 * folder, whose parent is the CDT project, goes through the folder manager and flags the
	 * project for update. Anything that is not a virtual folder is ignored.
	 */
	public static void removeVirtualFolderFromEclipseProject(String projectName, String[] vFolderName) {
		Object folder = EcVirtualFoldersManager.getVirtualFolder(projectName, vFolderName);
		EcVirtualFolder vFolder = null;
		if (folder instanceof EcVirtualFolder) vFolder = (EcVirtualFolder)folder;
		if (vFolder == null) return;
		ICElement parent = vFolder.getParent();
		if (parent instanceof EcVirtualFolder) {
			((EcVirtualFolder)parent).removeFile(vFolder);
			return;
		}
		if (parent instanceof ICProject) {
			EcVirtualFoldersManager.removeVirtualFolderorFile(projectName, vFolder);
	 		setNeedsUpdate(projectName, true);
		}
	}
	/**
	 * Compares the native project type, trimmed and case-insensitively, with one table entry.
	 */
	public static boolean isTemplateProject(String projectName) {
		if( EcProjectNative.getInstance().getProjectType(projectName).trim().equalsIgnoreCase(stringTable[15]) ) return true;
		return false;
	}
	
	/**
	 * True when either of the two project files in the project's location is writable;
	 * File.canWrite is false for a missing file, so a project with neither file is not editable.
	 */
	public static boolean isProjectEditable(String projectName) {
		IProject project = EcProjectManager.getProjectHandle(projectName);
		IPath projectPath = project.getLocation();
		String fullPath = projectPath.toPortableString();
		File projectFile = new File(fullPath + EcEclipseUtils.getPathSeparator() + project.getName() + stringTable[6]);
		File alternateProjectFile = new File(fullPath + EcEclipseUtils.getPathSeparator() + project.getName() + stringTable[18]);
		if( projectFile.canWrite() || alternateProjectFile.canWrite() ) {
			return true;
		}		
		return false;
	}
	
	/**
	 * Unregisters the listener from the workspace and frees the slot, so addProjectChangeListener
	 * can register a new one.
	 */
	public static void removeChangeListeners(String projectName) {
		if (resourceChangeListeners.get(projectName) != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener( resourceChangeListeners.get( projectName ) );
			resourceChangeListeners.remove(projectName);
		}
	}
	
	/**
	 * Schedules and returns; callers that need the result can use waitForBuildJobs.
	 */
	public static void buildProject(String projectName, int buildKind) {
		IProject project = getProjectHandle( projectName );
		if( project == null ) return;
		BuildJob buildJob = new BuildJob( project , buildKind );
		buildJob.schedule();
	}
	
	/**
	 * Schedules one job for all projects, and only when at least one project is shown.
	 */
	public static void buildProjects(int buildKind) {
		String[] projects = getAllOpenProjects();
		if (projects.length > 0) {
			BuildJob buildJob = new BuildJob( buildKind );
			buildJob.schedule();
		}
	}
	
	/**
	 * Any exception, including a failed cast, is logged rather than thrown.
	 */
	public static void updateNumberOfVerilogFilesContainsErrors(String projectName, int errorCount) {
		try {
			IProject project = getProjectHandle( projectName );
			if( project == null ) return;
			VhdlProject vhdlProject = (VhdlProject) getProject( project );
			if( vhdlProject == null ) return;
			vhdlProject.setErrorFileCount(errorCount);
		} catch( Exception e ) {
			EcLog.exception(e);
		}
	}
	
	/**
	 * Duplicates are dropped before the paths are handed to a single BuildJob; an empty array
	 * schedules nothing.
	 */
	public static void buildAffectedFiles(String projectName, String[] files) {
		if (files.length < 1) return;
		Set<String> uniqueFiles = new HashSet<String>(Arrays.asList(files));
		touchFiles(projectName, uniqueFiles);
	}
	
	public static void touchFile(String projectName, String filePath) {
		Set<String> files = new HashSet<String>();
		files.add(filePath);
		touchFiles(projectName, files);
	}
	
	/**
	 * One BuildJob covers every given path of the project.
	 */
	public static void touchFiles(String projectName, Set<String> files) {
		IProject project = getProjectHandle( projectName );
		if( project == null ) return;
		BuildJob buildJob = new BuildJob( project , files );
		buildJob.schedule();
	}
	
	/**
	 * Operation values other than the two table entries do nothing; exceptions are logged at debug
	 * level with their message only.
	 */
	public static void updateNodesMarkedAsTop(String projectName, String operation, String nodeName, boolean passingPorts) {
		try {
			EcProject vhdlProject = EcProjectManager.getProject( projectName );
			if( vhdlProject == null ) return;
			if (operation.equals(stringTable[13])) {
				vhdlProject.updateNodesMarkedAsTop( nodeName , passingPorts, false );
			} else if (operation.equals(stringTable[58])) {
				vhdlProject.updateNodesMarkedAsDefaultTop( nodeName , passingPorts, false );
			}
		} catch( Exception e ) {
			EcLog.debug(e.getMessage());
		}
	}
	
	/**
	 * Both calls pass true as the last argument where updateNodesMarkedAsTop passes false.
	 */
	public static void removeNodesMarkedAsTop(String projectName, String topNodeName) {
		try {
			EcProject vhdlProject = EcProjectManager.getProject( projectName );
			if( vhdlProject == null ) return;
			vhdlProject.updateNodesMarkedAsTop( topNodeName , false, true );
			/* Both the top marking and the default top marking are removed. */
			vhdlProject.updateNodesMarkedAsDefaultTop( topNodeName , false, true );
		} catch( Exception e ) {
			EcLog.debug(e.getMessage());
		}		
	}
	
	/**
	 * Exceptions are logged at debug level with their message only.
	 */
	public static void updateNodesMarkedAsShowHierarchy(String projectName, String oldTopNodeName, String nodeName, boolean addShowHierarchy) {
		try {
			EcProject vhdlProject = EcProjectManager.getProject( projectName );
			if( vhdlProject == null ) return;
			vhdlProject.updateNodesMarkedAsShowHierarchy( oldTopNodeName , nodeName, addShowHierarchy );
		} catch( Exception e ) {
			EcLog.debug(e.getMessage());
		}
	}
	
	/**
	 * This and the three methods below cast the wrapper to VhdlProject, return when no project is
	 * open and log any exception at debug level.
	 */
	public static void addFileToLibrary(String projectName, String library, String filePath) {
		try {
			VhdlProject vhdlProject = (VhdlProject) EcProjectManager.getProject( EcProjectManager.getProjectHandle( projectName ) );
			if( vhdlProject == null ) return;
			vhdlProject.addFileToLibrary(library, filePath);
		} catch( Exception e ) {
			EcLog.debug(e.getMessage());
		}
	}
	
	public static void addToPrevOpenedFiles(String projectName, String filePath) {
		try {
			VhdlProject vhdlProject = (VhdlProject) EcProjectManager.getProject( EcProjectManager.getProjectHandle( projectName ) );
			if( vhdlProject == null ) return;
			vhdlProject.addPrevOpenedFile(filePath);
		} catch( Exception e ) {
			EcLog.debug(e.getMessage());
		}
	}

	public static void addLibrary(String projectName, String libraryDecl, boolean logicalLib) {
		try {
			VhdlProject vhdlProject = (VhdlProject) EcProjectManager.getProject( EcProjectManager.getProjectHandle( projectName ) );
			if( vhdlProject == null ) return;
			vhdlProject.addLibrary(libraryDecl, logicalLib);
		} catch( Exception e ) {
			EcLog.debug(e.getMessage());
		}
	}
	
	public static void removeLibrary(String projectName, String libraryName) {
		try {
			VhdlProject vhdlProject = (VhdlProject) EcProjectManager.getProject( EcProjectManager.getProjectHandle( projectName ) );
			if( vhdlProject == null ) return;
			vhdlProject.removeLibrary(libraryName);
		} catch( Exception e ) {
			EcLog.debug(e.getMessage());
		}
	}
		
	/**
	 * The project is registered as opening before its description gets the nature.
	 */
	public static void addXtextNatureOnProject(String projectName) {
		XTextEditorUtility.addToProjectsInOpeningPhase(projectName);
		IProject project = EcProjectManager.getProjectHandle(projectName);
		EcProjectManager.enableXtextNature(project);
	}
	
	public static boolean isVHDLFile(String filePath) {
		return EcEclipseUtils.isVHDLFile(filePath);
	}	
	
	/**
	 * The extension keeps its dot and is lowercased, then compared exactly with the preference
	 * values, so only lowercase values with a leading dot can match. "top.SV" yields ".sv", and a
	 * name without a dot is rejected at once.
	 */
	public static boolean isVerilogFile(String filePath, String editorId) {
		int ext = filePath.lastIndexOf('.');
		if (ext < 0) return false;
		
		String extension = "";
		if (ext < filePath.length()) extension = filePath.substring(ext, filePath.length()).toLowerCase();
		
		String[] sourceValues = EcPreferencesStoreMgr.getInstance().getPreferenceValues(extensionsPrefKey, editorId);
		for (String sourceValue: sourceValues) {
			if (extension.equals(sourceValue)) return true;
		}
		return false;
	}
	
	/**
	 * VHDL is checked first; null paths are rejected.
	 */
	public static boolean isHdlFile(String filePath, String editorId) {
		if(filePath == null) return false;
		if (isVHDLFile(filePath)) return true;
		if (isVerilogFile(filePath, editorId)) return true;
		return false;
	}
	
	public static String[] getAllowedVHDLExtensions() {
		return EcEclipseUtils.getAllowedVHDLExtensions();
	}
	
	/**
	 * Lines are joined with spaces so a pattern can match across line breaks. Matches of the first
	 * pattern come before those of the second, each preceded by a space: matches "-a" and "-b"
	 * give " -a -b". A missing file or any error gives "".
	 */
	public static String getIPElaborationArgs(String configPath) {
		String result = "";
		try {
			if (!EcEclipseUtils.isFileExist(configPath)) return "";
			List<String> allLines = Files.readAllLines(Paths.get(configPath), Charset.defaultCharset());
			String fileContent = "";
			for (String line: allLines) {
				fileContent += line + " ";
			}
			Vector<String> matches = EcEclipseUtils.findByRegularExpression(fileContent, stringTable[36]);
			Vector<String> extraMatches = EcEclipseUtils.findByRegularExpression(fileContent, stringTable[57]);
			for (String item: matches) {
				result += " " + item;
			}
			for (String item: extraMatches) {
				result += " " + item;
			}
		} catch (Exception e) {
			result = "";
			EcEclipseUtils.logVendorError(stringTable[33], e);
		}
		return result;
	}
	
	/**
	 * Matches of the first pattern lose a leading part through replaceFirst and are trimmed;
	 * matches of the second are only trimmed. A missing file gives an empty array, and an error
	 * returns the libraries collected so far.
	 */
	public static String[] getIPLinkedLibraries(String configPath) {
		Vector<String> libraries = new Vector<String>();
		try {
			if (!EcEclipseUtils.isFileExist(configPath)) return libraries.toArray(new String[0]);
			List<String> allLines = Files.readAllLines(Paths.get(configPath), Charset.defaultCharset());
			String fileContent = "";
			for (String line: allLines) {
				fileContent += line + " ";
			}
			Vector<String> libraryMatches = EcEclipseUtils.findByRegularExpression(fileContent, stringTable[5]);
			for (String item: libraryMatches) {
				item = item.replaceFirst(stringTable[52], "");
				libraries.add(item.trim());
			}
			Vector<String> otherLibraryMatches = EcEclipseUtils.findByRegularExpression(fileContent, stringTable[22]);
			for (String item: otherLibraryMatches) {
				libraries.add(item.trim());
			}
		} catch (Exception e) {
			EcEclipseUtils.logVendorError(stringTable[10], e);
			return libraries.toArray(new String[0]);
		}
		return libraries.toArray(new String[libraries.size()]);
	}
	
	/**
	 * Pairs entries by index up to the shorter array, so lengths 3 and 2 give two pairs. A
	 * repeated signal keeps its last net, and the module's previous map is replaced.
	 */
	public static void setBlockDiagramUsedNets(String moduleName, String usedSignals[], String netsNames[]) {
		try {
			if (moduleName == null || moduleName.isEmpty()) return;
			HashMap<String, String> map = new HashMap<String, String>();
			for (int index = 0; index<usedSignals.length && index<netsNames.length;index++) {
				map.put(usedSignals[index], netsNames[index]);
			}
			EcVisUtilsAbstract.usedNets.put(moduleName, map);
		}catch (Exception e) {
			EcLog.error(e.getMessage());
		}
	}
	
	/**
	 * Same pairing as setBlockDiagramUsedNets, stored in protocolPorts.
	 */
	public static void setBlockDiagramProtocolPorts(String moduleName, String inputPorts[], String outputPorts[]) {
		try {
			if (moduleName == null || moduleName.isEmpty()) return;
			HashMap<String, String> map = new HashMap<String, String>();
			for (int index = 0; index<inputPorts.length && index<outputPorts.length;index++) {
				map.put(inputPorts[index], outputPorts[index]);
			}
			EcVisUtilsAbstract.protocolPorts.put(moduleName, map);
		}catch (Exception e) {
			EcLog.error(e.getMessage());
		}
	}

	/**
	 * Native refresh guard first, then the Java nesting counter; each call must be paired with
	 * endBulkOperation. longOperation is passed only to the native side.
	 */
	public static void startBulkOperation(String projectName, String caller, boolean longOperation) {
		if (projectName == null) return;
		EcProjectNative.getInstance().startProjectRefreshGuardOperation(projectName, longOperation);
		startModifyOperation(projectName, caller);
	}
	
	/**
	 * Closes the native guard before the Java counter, so the refresh fired at depth 0 runs after
	 * the native guard has ended.
	 */
	public static void endBulkOperation(String projectName, String caller) {
		if (projectName != null) {
			EcProjectNative.getInstance().endProjectRefreshGuardOperation(projectName);
			endModifyOperation(projectName, caller);
			return;
		}
		EcLog.debug(stringTable[50]);
	}

	/*
	 * Checks whether a job of the given family for the project is scheduled or running.
	 * A running job that has no thread is not counted.
	 */
	public static boolean isJobScheduled(Object family, String projectName) {
		IJobManager manager = Job.getJobManager();
		try {
			Job[] jobs = manager.find(family);
			for (Job job: jobs) {
				// Uses the same matching as waitForJob, so a job without a project name counts for
				// every project; any exception makes the result false.
				if (!isJobForProjects(job, projectName)) continue;
				if (job.getState() != Job.NONE) {
					if(job.getState() == Job.RUNNING && job.getThread() == null) continue;
					return true;
				}
			}
		} catch (Exception e) {
			EcLog.debug(stringTable[29]);
		}
		return false;
	}
	
	/**
	 * Returns without scheduling when an update job for the project is already scheduled or
	 * running, so repeated requests collapse into one. The job checks for cancellation before
	 * asking the native build manager.
	 */
	public static void updateMakefile(String projectName) {
		if (projectName == null) return;
		IProject project = getProjectHandle(projectName);
		if (project == null) return;
		if (isJobScheduled(JobsFamily.UPDATE_FAMILY, projectName)) {
			EcLog.debug(stringTable[59] + projectName);
			return;
		}
		/*
		 * The job runs under the shared job mutex rule.
		 */
		UpdateProjectJob job = new UpdateProjectJob(stringTable[34] + projectName, project) {
			@Override
			protected IStatus execute(IProgressMonitor monitor) {
				if(monitor.isCanceled()) return Status.CANCEL_STATUS;
				/*Ask makefile update checking*/
				EcBuildManagerNative.getInstance().promptForMakefileUpdate(projectName);
				return Status.OK_STATUS;
			}
		};
		job.setRule(JobMutexRule.getJobMutexRule());
		job.schedule();
	}
	
	/**
	 * Returns the path unchanged when the project is not open.
	 */
	public static String getCanonicalPath(String projectName, String filePath) {
		EcProject vhdlProject = getProject(projectName);
		if (vhdlProject == null) return filePath;
		return vhdlProject.getCanonicalPath(filePath);
	}
	
	/**
	 * Stores the array reference itself; getUpdateFlags returns that same array, so changes made
	 * through it are seen by every caller.
	 */
	private static int updateFlags[];

	public static void setUpdateFlags(int[] updateFlags) {
		EcProjectManager.updateFlags = updateFlags;
	}

	public static int[] getUpdateFlags() {
		return updateFlags;
	}
	
	/**
	 * 63 entries read by fixed index throughout the class; entries the loop does not produce keep
	 * the Arrays.fill value.
	 */
	private static final String[] stringTable;
	static {
		String[] tmpStringTable = new String[63]; 
		Arrays.fill(tmpStringTable, "");
		int[] romkeys = new int[5];
		int index = 0;
		String inputString = "";
		int inputStringLength = inputString.length();
		// Installs a new five-element array as the update flags during class initialization.
		setUpdateFlags(romkeys);
		int substingLength = 26;
		int start = -1;
		int key = 1;
		boolean secondPart = false;
		// Two blocks of length-prefixed chunks, each decoded with its own key
		while (inputStringLength > 0) {
			// With start at -1, ++start makes it 0, giving substring(0, 26). start then becomes
			// 26, and the char at 26 gives the next chunk's length, which is read from 27. Each
			// later chunk is thus preceded by one char whose code is its length.
			String separator = inputString.substring(++start, start + substingLength);
			// index keeps counting across both blocks, so the second block's strings follow the
			// first block's in the table.
			tmpStringTable[index++] = decodeString(key, toKeyChars(separator));
			if ((start += substingLength) < inputStringLength) {
				substingLength = inputString.charAt(start);
				continue;
			}
			// After the first block the loop resets to the second input with chunk length 18 and
			// key 113; once that block is used up it leaves.
			if (secondPart) break;
			inputString = "";
			inputStringLength = inputString.length();
			substingLength = 18;
			start = -1;
			key = 113;
			secondPart = true;
		}
		stringTable = tmpStringTable;
		// The final constants are assigned only here, once the table is complete.
		SVAP = stringTable[23];
		CTP = stringTable[40];
		NATURE_ID = stringTable[62];
		BUILDER_ID = stringTable[39];
		TEMPLATE_PROJECT = stringTable[20];
		extensionsPrefKey = stringTable[47];
		decoratorId = stringTable[49];
	}

	/**
	 * A one-char chunk gets an extra XOR with 0x5f before decodeString; longer chunks pass through
	 * unchanged.
	 */
	private static char[] toKeyChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) chars[0] ^= 0x5f;
		return chars;
	}
	
	/**
	 * XORs each char in place with the mask combined with a seven-value cycle chosen by j % 7 (at
	 * j = 9 the slot is 2). The result is interned, so equal table strings share one instance.
	 */
	private static String decodeString(int mask, char[] key){
		for (int j=0;j<key.length;j++) { key[j]^=(mask^((j%7==0) ? 58 : (j%7==1) ? 50 : (j%7==2) ? 50 : (j%7==3) ? 15 : (j%7==4) ? 95 : (j%7==5) ? 99 : 95));}
		return new String(key).intern();
	}
}
