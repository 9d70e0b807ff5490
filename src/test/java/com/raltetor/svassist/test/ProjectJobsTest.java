/*
 * Exercises the project manager in a running Equinox workspace. Projects are made through
 * create(), then opened, looked up, closed or removed, given linked files and virtual folders, and
 * driven through bulk operations, the command guard and build jobs. Events registers itself with
 * the manager when built and keeps only the callbacks for its own project name, so tests can
 * compare the exact ordered list of events. HDL sources are written to temp folders outside the
 * workspace and linked in, which is why several tests check that closing or removing a project
 * leaves those files on disk. All tests share one workspace and one manager, so each uses its own
 * project names.
 */
package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.project.EcProjectManager.IEcProjectChangeListener;
import com.raltetor.svassist.core.project.EcProjectManager.IEcProjectResourceChangeListener;
import com.raltetor.svassist.core.project.EcVirtualFoldersManager;
import com.raltetor.svassist.core.project.JobMutexRule;
import com.raltetor.svassist.core.project.JobsFamily;
import com.raltetor.svassist.core.project.ProjectCmdGuardJob;
import com.raltetor.svassist.internal.core.project.VhdlProject;

/** Create, open, close, look up HDL projects, add and remove their files and folders. */
@ExtendWith(Equinox.class)
class ProjectJobsTest {

	/**
	 * One no-op monitor shared by every long-running call; it never reports progress or cancels.
	 */
	static final NullProgressMonitor NPM = new NullProgressMonitor();

	/** Project creation as the product runs it: the UI asks, the engine makes its project and calls back createProject and initializeProject. */
	static Path create(String name) throws Exception {
		// The steps must run in this order: the check returns "" when nothing stands in the way,
		// the engine project is made next, then the workspace project at the location, and only
		// then does initializeProject build the EcProject that getProject returns.
		Path dir = Files.createTempDirectory(name);
		// The trailing separator is kept in the location, and it comes back in close
		// notifications, as checked in closeEclipseProjectKeepsTheUsersFiles.
		String location = dir + File.separator;
		assertEquals("", EcProjectManager.canCreateCerteProject(location, name, null));
		assertTrue(EcProjectManager.internalCreateCerteProject(name, location, null, NPM, false));
		EcProjectManager.createProject(name, location, NPM);
		EcProjectManager.initializeProject(name);
		return dir;
	}

	/** Small HDL sources in a folder of their own: a.v, b.sv, c.vhd and rtl/d.vhd. */
	static Path sources() throws Exception {
		Path dir = Files.createTempDirectory("paSrc");
		Files.writeString(dir.resolve("a.v"), "module a; endmodule\n");
		Files.writeString(dir.resolve("b.sv"), "module b; endmodule\n");
		Files.writeString(dir.resolve("c.vhd"), "entity c is end;\n");
		Files.createDirectories(dir.resolve("rtl"));
		Files.writeString(dir.resolve("rtl/d.vhd"), "entity d is end;\n");
		return dir;
	}

	/**
	 * Resolves each relative name against dir, keeping the given order; it does not check that the
	 * files exist.
	 */
	static List<File> files(Path dir, String... names) {
		List<File> files = new ArrayList<>();
		for (String name : names) {
			files.add(dir.resolve(name).toFile());
		}
		return files;
	}

	/** Records the project events of one project. */
	static class Events implements IEcProjectChangeListener {
		final String name;
		/**
		 * Thread-safe list, so appends from any callback thread and reads by the test don't
		 * conflict.
		 */
		final List<String> list = new CopyOnWriteArrayList<>();

		Events(String name) {
			this.name = name;
			EcProjectManager.addProjectListener(this);
		}

		@Override
		public void projectOpened(String projectName) {
			if (name.equals(projectName)) list.add("opened");
		}

		@Override
		public void projectClosed(String projectName, String projectPath, boolean shown) {
			// Records the path and shown flag in one string so a whole close notice can be
			// compared at once, e.g. "closed /tmp/paClose1/ false".
			if (name.equals(projectName)) list.add("closed " + projectPath + " " + shown);
		}

		@Override
		public void refreshVirtualFolders(String projectName) {
			if (name.equals(projectName)) list.add("refresh");
		}
	}

	@Test
	void createProjectMakesTheWorkspaceProjectAtItsLocation() throws Exception {
		String name = "paCreate";
		Path dir = Files.createTempDirectory(name);
		String location = dir + File.separator;
		assertEquals("", EcProjectManager.canCreateCerteProject(location, name, null));
		assertTrue(EcProjectManager.internalCreateCerteProject(name, location, null, NPM, false));
		// The nature id is hidden (""): the workspace refuses it, so createProject returns null once the project is made
		assertNull(EcProjectManager.createProject(name, location, NPM));
		// The handle is still found by name even though createProject returned null.
		IProject project = EcProjectManager.getProjectHandle(name);
		assertTrue(project.isOpen());
		assertEquals(dir.toString(), project.getLocation().toOSString());
		EcProjectManager.initializeProject(name);
		assertInstanceOf(VhdlProject.class, EcProjectManager.getProject(name));
		// A fresh project has an empty child list rather than null; null is what
		// closeEclipseProject leaves behind.
		assertEquals(List.of(), EcVirtualFoldersManager.getProjectChildren(name));

		// with the skip-checks flag set, the new project's empty nature list is not read past its end
		EcVirtualFoldersManager.setSkipChecks(true);
		try {
			create("paCreateSkip");
		} finally {
			// Reset in finally so a failing create does not leave the checks skipped for later
			// tests.
			EcVirtualFoldersManager.setSkipChecks(false);
		}
		assertTrue(EcProjectManager.getProjectHandle("paCreateSkip").isOpen());
	}

	@Test
	void openProjectOpensTheProjectFile() throws Exception {
		Path dir = Files.createTempDirectory("paOpen");
		// The project file extension is hidden (""): the project file is named as the project
		Path file = Files.writeString(dir.resolve("paOpen"), "");
		Events events = new Events("paOpen");
		EcProject project = EcProjectManager.openProject(file.toString());
		assertNotNull(project);
		assertTrue(EcProjectManager.isOpened("paOpen"));
		assertTrue(EcProjectManager.isProjectShown("paOpen"));
		assertEquals(dir.toString(), EcProjectManager.getProjectHandle("paOpen").getLocation().toOSString());
		// Exactly one event, because the listener was registered before the open.
		assertEquals(List.of("opened"), events.list);
		EcProjectManager.addXtextNatureOnProject("paOpen");
		// its nature id is hidden too: the workspace refuses it and the natures stay as they were
		assertArrayEquals(new String[0], EcProjectManager.getProjectHandle("paOpen").getDescription().getNatureIds());
	}

	@Test
	void openProjectBranches() throws Exception {
		Path dir = Files.createTempDirectory("paOpenB");
		Path file = Files.writeString(dir.resolve("paOpenB"), "");
		assertNotNull(EcProjectManager.openProject(file.toString()));
		assertNull(EcProjectManager.openProject(file.toString()), "opened and shown already");
		assertNull(EcProjectManager.openProject(dir.resolve("none").toString()), "no such project file");
		// The extension is hidden (""): for a file named with one the engine's project name is not the Java side's
		assertNull(EcProjectManager.openProject(Files.writeString(dir.resolve("paExt.prj"), "").toString()));
		// A workspace project left from an earlier session: it is opened and handed back
		Path dir2 = Files.createTempDirectory("paOpenW");
		IProject left = ResourcesPlugin.getWorkspace().getRoot().getProject("paOpenW");
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("paOpenW");
		description.setLocation(org.eclipse.core.runtime.Path.fromOSString(dir2.toString()));
		// IProject.create leaves the project closed, so the isOpen check below shows that
		// openProject opened it.
		left.create(description, NPM);
		EcProject project = EcProjectManager.openProject(Files.writeString(dir2.resolve("paOpenW"), "").toString());
		assertNotNull(project);
		assertTrue(left.isOpen());
		assertTrue(EcProjectManager.isProjectShown("paOpenW"));
	}

	@Test
	void closeEclipseProjectKeepsTheUsersFiles() throws Exception {
		String name = "paClose";
		Path dir = create(name);
		Files.writeString(dir.resolve("c.vhd"), "entity c is end;\n");
		EcProjectManager.getProject(name).addFiles(files(dir, "c.vhd"), new String[0], NPM);
		// Saving after adding c.vhd means the closed project has a file of its own.
		EcProjectManager.saveProject(name);
		Events events = new Events(name);
		EcProjectManager.closeEclipseProject(name, "");
		assertFalse(EcProjectManager.getProjectHandle(name).exists());
		assertFalse(EcProjectManager.isOpened(name));
		assertNull(EcProjectManager.getCProject(name));
		assertNull(EcVirtualFoldersManager.getProjectChildren(name));
		assertFalse(EcProjectManager.isProjectClosing(name));
		// The flag is false because this project was never refreshed; a new project only becomes
		// shown once setNeedsUpdate triggers a refresh, as lookUpProjects shows.
		assertEquals(List.of("closed " + dir + File.separator + " false"), events.list);
		// The project lies in the user's folder: closing it leaves the user's HDL files there
		assertTrue(Files.exists(dir.resolve("c.vhd")));
	}

	@Test
	void removeRecreateAndCloseAllKeepTheUsersFiles() throws Exception {
		Path dir = create("paRemove");
		Files.writeString(dir.resolve("a.v"), "module a; endmodule\n");
		// a.v was written after creation, so its survival shows that removal deletes only the
		// workspace project.
		EcProjectManager.removeInternalProject("paRemove");
		assertFalse(EcProjectManager.getProjectHandle("paRemove").exists());
		assertTrue(Files.exists(dir.resolve("a.v")));
		// createProject over an existing workspace project deletes that project first
		Path dir2 = create("paRecreate");
		Files.writeString(dir2.resolve("b.sv"), "module b; endmodule\n");
		EcProjectManager.createProject("paRecreate", dir2 + File.separator, NPM);
		assertTrue(EcProjectManager.getProjectHandle("paRecreate").isOpen());
		assertTrue(Files.exists(dir2.resolve("b.sv")));
		// Closing through the CProject also drops the engine's project, which projectExists then
		// reports.
		EcProjectManager.closeProject(EcProjectManager.getCProject("paRecreate"));
		assertFalse(EcProjectNative.getInstance().projectExists("paRecreate"));
		// Removes every workspace project, including those other tests have left, so the count
		// checked next is zero.
		EcProjectManager.closeAllEclipseProjects();
		assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
		assertTrue(Files.exists(dir2.resolve("b.sv")));
	}

	@Test
	void closeThatFailsLeavesTheProjectNotClosing() throws Exception { // from resource listeners
		String name = "paCloseFail";
		Path dir = create(name);
		Files.writeString(dir.resolve("a.v"), "");
		List<Integer> seen = new CopyOnWriteArrayList<>();
		// The listener closes the project from inside a resource event to reach the path where the
		// delete fails.
		EcProjectManager.addProjectChangeListener(name, (IEcProjectResourceChangeListener) event -> {
			seen.add(event.getType());
			// the resource tree is locked while listeners run: the workspace project can't be deleted now
			EcProjectManager.closeEclipseProject(name, "");
		});
		// The refresh picks up a.v written outside the workspace, which produces the POST_CHANGE
		// event.
		EcProjectManager.getProjectHandle(name).refreshLocal(IResource.DEPTH_INFINITE, NPM);
		assertTrue(seen.contains(IResourceChangeEvent.POST_CHANGE));
		assertTrue(EcProjectManager.getProjectHandle(name).exists());
		// After the failed delete the project must not stay marked as closing.
		assertFalse(EcProjectManager.isProjectClosing(name));
		EcProjectManager.removeChangeListeners(name);
		// Once the listeners are removed, a touch that changes the file must add no event to seen.
		int count = seen.size();
		EcProjectManager.getProjectHandle(name).getFile("a.v").touch(NPM);
		assertEquals(count, seen.size());
	}

	@Test
	void lookUpProjects() throws Exception {
		String name = "paLookUp";
		Path dir = create(name);
		IProject handle = EcProjectManager.getProjectHandle(name);
		EcProject project = EcProjectManager.getProject(name);
		// Looking up by name and by handle give the same instance.
		assertSame(project, EcProjectManager.getProject(handle));
		assertSame(handle, EcProjectManager.getCProject(name).getProject());
		assertTrue(EcProjectManager.isOpened(name));
		// made but not shown until the project is refreshed
		assertFalse(EcProjectManager.isProjectShown(name));
		assertFalse(Arrays.asList(EcProjectManager.getAllOpenProjects()).contains(name));
		Events events = new Events(name);
		// needsUpdate starts false; setting it to true sends one refresh event and makes the
		// project shown and listed among the open projects.
		assertFalse(EcProjectManager.needsUpdate(name));
		EcProjectManager.setNeedsUpdate(name, true);
		assertTrue(EcProjectManager.needsUpdate(name));
		assertEquals(List.of("refresh"), events.list);
		assertTrue(EcProjectManager.isProjectShown(name));
		assertTrue(Arrays.asList(EcProjectManager.getAllOpenProjects()).contains(name));
		// The project file name is hidden (""): it is named as the project, in the project's folder
		assertFalse(EcProjectManager.isProjectEditable(name));
		Files.writeString(dir.resolve(name), "");
		assertTrue(EcProjectManager.isProjectEditable(name));
		// a project given the workspace folder goes in the workspace's default location
		EcProjectManager.createProject("paDefault", Platform.getLocation().toOSString(), NPM);
		assertFalse(EcProjectManager.isProjectEditable("paDefault"));
		Files.writeString(Path.of(Platform.getLocation().toOSString(), "paDefault", "paDefault"), "");
		assertTrue(EcProjectManager.isProjectEditable("paDefault"));
		// createProject returned null (hidden nature id), so the project file path was not recorded
		assertNull(EcProjectManager.getCerteProjectFilePath(handle));
		assertEquals("", EcProjectManager.getCerteProjectFolderPath(handle));
		// The template project type is hidden (""): a template project is not told apart, an unknown project is
		assertTrue(EcProjectManager.internalCreateCerteTemplateProject("paTemplate", dir + File.separator, null, NPM));
		assertFalse(EcProjectManager.isTemplateProject("paTemplate"));
		assertFalse(EcProjectManager.isTemplateProject(name));
		assertTrue(EcProjectManager.isTemplateProject("paNoSuchProject"));
		assertNull(EcProjectManager.getProject("paNoSuchProject"));
		assertNull(EcProjectManager.getProject((String) null));
	}

	@Test
	void addFilesAndFolders() throws Exception {
		String name = "paAdd";
		create(name);
		Path src = sources();
		EcProject project = EcProjectManager.getProject(name);
		// Each file is added as a linked resource that points at its original location, not as a
		// copy.
		assertTrue(project.addFiles(files(src, "a.v", "b.sv", "c.vhd"), new String[0], NPM));
		IProject handle = EcProjectManager.getProjectHandle(name);
		for (String file : new String[] { "a.v", "b.sv", "c.vhd" }) {
			assertTrue(handle.getFile(file).isLinked(), file);
			assertEquals(src.resolve(file).toString(), handle.getFile(file).getLocation().toOSString());
		}
		// Asking for the root virtual folder, given as the project name alone, returns the three
		// files just added.
		assertEquals(3, project.getFilesInVirtualFolder(new String[] { name }).length);
		assertTrue(EcProjectManager.needsUpdate(name));
		// folders of files go under their virtual folder paths, and into the explorer tree
		Files.writeString(src.resolve("rtl/e.vhd"), "entity e is end;\n");
		Files.createDirectories(src.resolve("rtl/deep"));
		Files.writeString(src.resolve("rtl/deep/f.vhd"), "entity f is end;\n");
		// Each real folder is mapped to its virtual folder path, given as segments from the
		// project root down.
		assertTrue(project.addFilesAndFolders(files(src, "rtl/d.vhd", "rtl/e.vhd", "rtl/deep/f.vhd"), Map.of(src.resolve("rtl").toFile(),
				List.of(name, "rtl"), src.resolve("rtl/deep").toFile(), List.of(name, "rtl", "deep")), NPM));
		// The virtual folder tree is rebuilt here so that getVirtualFolder can find rtl and
		// rtl/deep.
		EcVirtualFoldersManager.updateVirtualFolders(handle, true);
		Object rtl = EcVirtualFoldersManager.getVirtualFolder(name, new String[] { name, "rtl" });
		assertNotNull(EcVirtualFoldersManager.getChildByPath(rtl, src.resolve("rtl/d.vhd").toString()));
		assertNotNull(EcVirtualFoldersManager.getChildByPath(rtl, src.resolve("rtl/e.vhd").toString()));
		assertNotNull(EcVirtualFoldersManager.getChildByPath(EcVirtualFoldersManager.getVirtualFolder(name, new String[] { name, "rtl", "deep" }),
				src.resolve("rtl/deep/f.vhd").toString()));
		// a new file in a new folder: the engine makes it, then calls back to link it into the workspace
		project.createVirtualFolder("tb", new String[] { name });
		String newFile = src.resolve("tb.sv").toString();
		// Cleared first, so the check at the end shows that addNewFile sets the flag again.
		EcProjectManager.setNeedsUpdate(name, false);
		project.addNewFile(newFile, null, new String[] { name, "tb" });
		assertArrayEquals(new String[] { newFile }, project.getFilesInVirtualFolder(new String[] { name, "tb" }));
		assertTrue(handle.getFile("tb.sv").isLinked());
		assertTrue(EcProjectManager.needsUpdate(name));
	}

	@Test
	void linkingFilesIntoTheWorkspace() throws Exception {
		String name = "paLink";
		create(name);
		Path src = sources();
		EcProject project = EcProjectManager.getProject(name);
		// A null file list adds nothing and returns false.
		assertFalse(project.addFiles(null, new String[0], NPM));
		project.addFiles(files(src, "c.vhd"), new String[0], NPM);
		// Adding the same file twice makes no second link; the member list below holds one c.vhd.
		project.addFiles(files(src, "c.vhd"), new String[0], NPM);
		// a second file of the same name is linked under its folder's name
		Files.writeString(src.resolve("rtl/c.vhd"), "entity c2 is end;\n");
		project.addFiles(files(src, "rtl/c.vhd"), new String[0], NPM);
		IProject handle = EcProjectManager.getProjectHandle(name);
		// The clashing name is linked as the parent folder name, an underscore and the file name:
		// rtl/c.vhd becomes rtl_c.vhd.
		assertEquals(src.resolve("rtl/c.vhd").toString(), handle.getFile("rtl_c.vhd").getLocation().toOSString());
		// .project is the workspace's own description file; apart from it only the two links
		// exist.
		assertEquals(List.of(".project", "c.vhd", "rtl_c.vhd"),
				Arrays.stream(handle.members()).map(r -> r.getName()).sorted().toList());
		// a file that does not exist is not linked
		EcProjectManager.addNewFileInEclipseProject(name, src.resolve("none.v").toString());
		assertFalse(handle.getFile("none.v").exists());
	}

	@Test
	void bulkOperationHoldsTheRefreshUntilItEnds() throws Exception {
		String name = "paBulk";
		create(name);
		Events events = new Events(name);
		// Refresh is allowed while no bulk operation is open.
		assertTrue(EcProjectManager.allowRefresh());
		EcProjectManager.startBulkOperation(name, "test", true);
		// A modify operation nested in the bulk one ends without releasing the hold on refresh.
		EcProjectManager.startModifyOperation(name, "test");
		EcProjectManager.endModifyOperation(name, "test");
		assertFalse(EcProjectManager.allowRefresh());
		assertEquals(List.of(), events.list);
		// Ending the bulk operation sends the deferred refresh, once.
		EcProjectManager.endBulkOperation(name, "test");
		assertTrue(EcProjectManager.allowRefresh());
		assertEquals(List.of("refresh"), events.list);
		// adding more than one file at once is such an operation
		Path src = sources();
		EcProjectManager.getProject(name).addFiles(files(src, "c.vhd"), new String[0], NPM);
		// A single file sends no refresh, so the list keeps its one earlier event.
		assertEquals(1, events.list.size());
		EcProjectManager.getProject(name).addFiles(files(src, "a.v", "b.sv"), new String[0], NPM);
		assertEquals(List.of("refresh", "refresh"), events.list);
		// without a project nothing starts
		EcProjectManager.startBulkOperation(null, "test", true);
		assertTrue(EcProjectManager.allowRefresh());
		EcProjectManager.endBulkOperation(null, "test");
		// Ending operations that were never started leaves refresh allowed.
		EcProjectManager.endModifyOperation("paNeverStarted", "test");
		assertTrue(EcProjectManager.allowRefresh());
	}

	@Test
	void commandGuardHoldsTheJobsOfTheMutexRule() throws Exception {
		// The guard job is scheduled in the command family and holds the mutex rule, so any job
		// with that rule must wait.
		ProjectCmdGuardJob.createJob();
		Job waiting = Job.create("paWaiting", monitor -> Status.OK_STATUS);
		try {
			assertTrue(EcProjectManager.isJobScheduled(JobsFamily.COMMAND_FAMILY, ""));
			waiting.setRule(JobMutexRule.getJobMutexRule());
			waiting.schedule();
			// Gives the scheduler time to start the waiting job if it could; it stays WAITING
			// while the guard holds.
			Thread.sleep(300);
			assertEquals(Job.WAITING, waiting.getState());
		} finally {
			// Released in finally so a failed assertion does not leave the guard blocking later
			// jobs.
			ProjectCmdGuardJob.releaseGuard();
		}
		EcProjectManager.waitForBackgroundJobs(NPM);
		// After release the waiting job runs and finishes within five seconds, and no command job
		// is left.
		assertTrue(waiting.join(5000, null));
		assertFalse(EcProjectManager.isJobScheduled(JobsFamily.COMMAND_FAMILY, ""));
	}

	@Test
	void touchFilesTouchesThemInABuildJob() throws Exception {
		String name = "paTouch";
		create(name);
		Path src = sources();
		EcProjectManager.getProject(name).addFiles(files(src, "a.v", "c.vhd"), new String[0], NPM);
		IFile a = EcProjectManager.getProjectHandle(name).getFile("a.v");
		IFile c = EcProjectManager.getProjectHandle(name).getFile("c.vhd");
		long stampA = a.getModificationStamp(), stampC = c.getModificationStamp();
		// Files are named by their file-system path, the target of the link, not by their
		// workspace name.
		EcProjectManager.touchFile(name, src.resolve("c.vhd").toString());
		EcProjectManager.waitForBuildJobs(name);
		// Only c.vhd was touched, so the stamp of a.v must not change.
		assertEquals(stampA, a.getModificationStamp());
		assertTrue(c.getModificationStamp() > stampC);
		stampC = c.getModificationStamp();
		// The list holds a.v twice; both files end up touched.
		EcProjectManager.buildAffectedFiles(name, new String[] { src.resolve("a.v").toString(), src.resolve("a.v").toString(), src.resolve("c.vhd").toString() });
		EcProjectManager.waitForBuildJobs(name);
		assertTrue(a.getModificationStamp() > stampA);
		assertTrue(c.getModificationStamp() > stampC);
	}

	@Test
	void buildProjectRunsABuildJobOfTheProject() throws Exception {
		String name = "paBuild";
		create(name);
		List<Object> built = new CopyOnWriteArrayList<>();
		IResourceChangeListener listener = event -> built.add(event.getSource());
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_BUILD);
		IJobManager manager = Job.getJobManager();
		// While this thread holds the workspace root rule, the build jobs can be scheduled but
		// cannot run, so the checks below still find them queued.
		manager.beginRule(ResourcesPlugin.getWorkspace().getRoot(), null); // the build jobs wait for the workspace
		try {
			EcProjectManager.buildProject(name, IncrementalProjectBuilder.FULL_BUILD);
			assertTrue(EcProjectManager.isJobScheduled(ResourcesPlugin.FAMILY_MANUAL_BUILD, name));
			// A project build job counts only for its own project name.
			assertFalse(EcProjectManager.isJobScheduled(ResourcesPlugin.FAMILY_MANUAL_BUILD, "paOther"));
			// all shown projects: one build of the workspace, which counts for every project
			EcProjectManager.setNeedsUpdate(name, false);
			// This builds the whole workspace, so the job now counts for a name that is not a
			// project here, "paOther".
			EcProjectManager.buildProjects(IncrementalProjectBuilder.INCREMENTAL_BUILD);
			assertTrue(EcProjectManager.isJobScheduled(ResourcesPlugin.FAMILY_MANUAL_BUILD, "paOther"));
		} finally {
			// Released in finally; otherwise the build jobs could never run and waitForBuildJobs
			// would block.
			manager.endRule(ResourcesPlugin.getWorkspace().getRoot());
		}
		// An empty name waits for the build jobs of every project.
		EcProjectManager.waitForBuildJobs("");
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
		assertFalse(EcProjectManager.isJobScheduled(ResourcesPlugin.FAMILY_MANUAL_BUILD, name));
		// POST_BUILD events carry the project as their source for the project build and the
		// workspace for the workspace build.
		assertTrue(built.contains(EcProjectManager.getProjectHandle(name)), built.toString());
		assertTrue(built.contains(ResourcesPlugin.getWorkspace()), built.toString());
	}

	/** A job of the family; an asynchronous one stays running after its run, with no thread. */
	static Job job(Object family, boolean async) {
		return new Job("paJob") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (!async) return Status.OK_STATUS;
				setThread(null); // its work goes on elsewhere
				// ASYNC_FINISH keeps the job RUNNING until done() is called on it.
				return ASYNC_FINISH;
			}

			@Override
			public boolean belongsTo(Object jobFamily) {
				// Membership is by identity, so only the exact family object matches.
				return jobFamily == family;
			}
		};
	}

	@Test
	void isJobScheduledLooksPastARunningJobWithoutThread() throws Exception {
		Object family = new Object();
		Job async = job(family, true), later = job(family, false);
		async.schedule();
		// Polls at most 100 times 20 ms, about two seconds, until the async job runs with no
		// thread.
		for (int i = 0; i < 100 && (async.getState() != Job.RUNNING || async.getThread() != null); i++) Thread.sleep(20);
		// The 60-second delay keeps this job asleep, so isJobScheduled must look past the
		// threadless running job to find it.
		later.schedule(60000);
		try {
			assertTrue(EcProjectManager.isJobScheduled(family, "paAny"));
		} finally {
			later.cancel();
			// Cancelling one job and finishing the other leaves nothing in the family, so the
			// check after this block is false.
			async.done(Status.OK_STATUS);
		}
		assertFalse(EcProjectManager.isJobScheduled(family, "paAny"));
	}
}
