package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.raltetor.svassist.core.EcCorePlugin;
import com.raltetor.svassist.core.designChecker.DesignCheckerRunSession;
import com.raltetor.svassist.core.designChecker.DesignCheckerUtils;
import com.raltetor.svassist.core.dll.EcDesignCheckerNative;
import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.EcVirtualFolder;
import com.raltetor.svassist.core.model.EcVirtualFolderType;
import com.raltetor.svassist.core.model.IEcVirtualFolder;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcBuildManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.core.utils.EcProcessStreamLog;
import com.raltetor.svassist.core.utils.EcRunBuildTask;

/** Violations to markers, black-box files, the external build command, build configuration. */
@ExtendWith(Equinox.class)
class BuildAndMarkersTest {

	/** The smallest DesignCheckerUtils, as the product's UI plug-in hands it in. */
	static class UiDesignCheckerUtils extends DesignCheckerUtils {
		UiDesignCheckerUtils() {
			instance = this;
		}

		@Override
		protected void performCrossRef(String name, int line) {
		}

		@Override
		protected void resetAnalysisState() {
		}

		@Override
		protected IResource findFileResource(String fullFileName) {
			return null;
		}

		@Override
		protected void collectOpenedFiles(Vector<String> openedFiles) {
		}

		@Override
		protected void refreshViolationViews() {
		}
	}

	/** What the plug-in logs (the make log included), as the platform's log listeners get it: asynchronously. */
	static class Log implements ILogListener, AutoCloseable {
		final List<IStatus> entries = Collections.synchronizedList(new ArrayList<>());

		Log() {
			Platform.addLogListener(this);
		}

		@Override
		public void logging(IStatus status, String plugin) {
			entries.add(status);
		}

		boolean await(Predicate<IStatus> wanted) throws InterruptedException {
			for (int i = 0; i < 200; i++) {
				synchronized (entries) {
					if (entries.stream().anyMatch(wanted)) {
						return true;
					}
				}
				Thread.sleep(50);
			}
			return false;
		}

		boolean awaitLine(String line) throws InterruptedException {
			return await(status -> line.equals(status.getMessage()));
		}

		boolean has(Predicate<IStatus> wanted) {
			synchronized (entries) {
				return entries.stream().anyMatch(wanted);
			}
		}

		@Override
		public void close() {
			Platform.removeLogListener(this);
		}
	}

	/** An open workspace project in a new temp folder holding the given small HDL files. */
	private static IProject project(String name, String... files) throws Exception {
		Path dir = Files.createTempDirectory(name);
		for (String file : files) {
			Files.writeString(dir.resolve(file), "entity " + file.replace('.', '_') + " is end;\n");
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		description.setLocation(org.eclipse.core.runtime.Path.fromOSString(dir.toString()));
		project.create(description, null);
		project.open(null);
		return project;
	}

	private static ITranslationUnit unit(IProject project, String file) throws Exception {
		return (ITranslationUnit) EcProjectManager.getCProject(project.getName())
				.findElement(new org.eclipse.core.runtime.Path(file));
	}

	/** A private step of DesignCheckerUtils, run as exportingViolationsHandler's UI runnable runs it. */
	private static void call(DesignCheckerUtils utils, String name, Object... args) throws Throwable {
		for (Method method : DesignCheckerUtils.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				try {
					method.invoke(utils, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static String field(String text) {
		return text.length() + " " + text;
	}

	/** A line of the design checker's violations file: index, length-prefixed fields, three bare numbers (6: line). */
	private static String violation(String line, String type) {
		return "1 " + field("top.vhd") + field("rtl_checker") + field("style") + "2 0 " + line + " " + field(type)
				+ field("R_017") + field("signal never read");
	}

	private static IMarker[] markers(IResource resource) throws Exception {
		return resource.findMarkers(null, true, IResource.DEPTH_INFINITE);
	}

	// violations to markers
	@Test
	void violationsFileMarksFileAndDestroySessionClearsIt() throws Throwable {
		IProject project = project("dbViolations", "top.vhd");
		IFile file = project.getFile("top.vhd");
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		session.setProject(EcProjectManager.getCProject("dbViolations"));
		Path violations = Files.createTempDirectory("dbViolationsv").resolve("top.viol");
		Files.writeString(violations, violation("12", "Error") + "\n" + violation("14", "Warning") + "\n");
		try (Log log = new Log()) {
			call(new UiDesignCheckerUtils(), "loadViolationsFile", violations.toString(), file.getLocation().toOSString());
			assertTrue(session.isResourceHoldingViolations(file));
			// The marker text joins hidden system property names: with "" System.getProperty refuses, so the
			// first line stops with that error, logged, and no violation marker is made.
			assertTrue(log.await(s -> s.getException() != null
					&& s.getException().getClass() == IllegalArgumentException.class));
			assertEquals(0, markers(file).length);
		}
		EcCorePlugin.addMarker(file, EcCorePlugin.ERROR_MARKER, 12, "R_017", "top.vhd", "2");
		session.destroySession();
		assertEquals(0, markers(file).length);
		assertFalse(session.isResourceHoldingViolations(file));
	}

	// the violation line's fields as parseViolationLine reads them, up to the marker step
	@Test
	void parseViolationLineReadsLengthPrefixedFields() throws Throwable {
		IProject project = project("dbViolationsparse", "top.vhd");
		IFile file = project.getFile("top.vhd");
		UiDesignCheckerUtils utils = new UiDesignCheckerUtils();
		// a whole line reaches the marker (the hidden property name refuses there); any other error is the parser's
		Throwable whole = assertThrows(Throwable.class, () -> call(utils, "parseViolationLine", violation("12", "Error"), file));
		assertEquals(IllegalArgumentException.class, whole.getClass(), whole.toString());
		assertThrows(NumberFormatException.class, () -> call(utils, "parseViolationLine", violation("x", "Error"), file));
		String cut = "1 " + field("top.vhd") + field("rtl_checker") + field("style") + "2 0";
		assertThrows(NumberFormatException.class, () -> call(utils, "parseViolationLine", cut, file));
		assertEquals(0, markers(file).length);
	}

	// where loading the violations stops
	@Test
	void violationsLoadingErrorPaths() throws Throwable {
		IProject project = project("dbViolationserr", "top.vhd");
		IFile file = project.getFile("top.vhd");
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		session.setProject(EcProjectManager.getCProject("dbViolationserr"));
		UiDesignCheckerUtils utils = new UiDesignCheckerUtils();
		Path outside = Files.createTempDirectory("dbViolationsout").resolve("other.vhd");
		Files.writeString(outside, violation("3", "Error") + "\n");
		// the callback's handler runs the loading in the UI thread, which cannot start here
		assertThrows(IllegalStateException.class,
				() -> utils.exportingViolationsHandler(file.getLocation().toOSString(), outside.toString()));
		// a file outside the project: loading stops before reading; the project's file: kept as holding
		// violations, then reading the missing violations file fails (logged once, for the second call only)
		String missing = outside.resolveSibling("none.viol").toString();
		try (Log log = new Log()) {
			call(utils, "loadViolationsFile", missing, outside.toString());
			call(utils, "loadViolationsFile", missing, file.getLocation().toOSString());
			assertTrue(log.await(s -> s.getException() instanceof java.io.FileNotFoundException));
			assertEquals(1, log.entries.stream().filter(s -> s.getException() instanceof java.io.FileNotFoundException).count());
		}
		assertTrue(session.isResourceHoldingViolations(file));
		session.destroySession();
	}

	// markers as EcCorePlugin makes and removes them, and what clearResourceMarkers and destroySession clear
	@Test
	void markerSeverityAndRemoval() throws Exception {
		IProject project = project("dbViolationsmarkers", "a.vhd", "b.vhd");
		IFile a = project.getFile("a.vhd");
		IFile b = project.getFile("b.vhd");
		EcCorePlugin.addMarker(a, EcCorePlugin.ERROR_MARKER, 4, "e", "a.vhd", "2");
		EcCorePlugin.addMarker(a, EcCorePlugin.WARNING_MARKER, 5, "w", "a.vhd", "high");
		EcCorePlugin.addMarker(a, IMarker.TASK, 6, "t", "a.vhd", "");
		IMarker error = a.findMarkers(EcCorePlugin.ERROR_MARKER, false, IResource.DEPTH_ZERO)[0];
		assertEquals(IMarker.SEVERITY_ERROR, error.getAttribute(IMarker.SEVERITY));
		assertEquals(4, error.getAttribute(IMarker.LINE_NUMBER));
		assertEquals("e", error.getAttribute(IMarker.MESSAGE));
		assertEquals("a.vhd", error.getAttribute(IMarker.LOCATION));
		assertEquals(IMarker.PRIORITY_HIGH, error.getAttribute(IMarker.PRIORITY));
		IMarker warning = a.findMarkers(EcCorePlugin.WARNING_MARKER, false, IResource.DEPTH_ZERO)[0];
		assertEquals(IMarker.SEVERITY_WARNING, warning.getAttribute(IMarker.SEVERITY));
		assertNull(warning.getAttribute(IMarker.PRIORITY));
		assertEquals(IMarker.SEVERITY_INFO, a.findMarkers(IMarker.TASK, false, 0)[0].getAttribute(IMarker.SEVERITY));
		// the plug-in's marker types are problem markers
		assertEquals(2, a.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);

		// by id (and its subtypes), then by exact type, through the members of a container
		EcCorePlugin.addMarker(b, EcCorePlugin.ERROR_MARKER, 1, "e", "b.vhd", "");
		EcCorePlugin.removeMarkers(project, "", IMarker.PROBLEM);
		assertEquals(1, markers(project).length);
		EcCorePlugin.addMarker(a, EcCorePlugin.ERROR_MARKER, 4, "e", "a.vhd", "");
		EcCorePlugin.removeMarkers(a, IMarker.TASK, "");
		assertEquals(EcCorePlugin.ERROR_MARKER, markers(project)[0].getType());
		assertEquals(1, markers(project).length);

		// clearResourceMarkers's marker id is hidden: with "" it clears every marker of that resource only
		EcCorePlugin.addMarker(a, IMarker.TASK, 6, "t", "a.vhd", "");
		EcCorePlugin.addMarker(b, EcCorePlugin.WARNING_MARKER, 1, "w", "b.vhd", "");
		DesignCheckerUtils.clearResourceMarkers(a);
		assertEquals(0, markers(a).length);
		assertEquals(1, markers(b).length);
		// destroySession clears only the files the session holds as having violations
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		session.addToResourcesHoldingViolations(a);
		EcCorePlugin.addMarker(a, EcCorePlugin.ERROR_MARKER, 4, "e", "a.vhd", "");
		session.destroySession();
		assertEquals(0, markers(a).length);
		assertEquals(1, markers(b).length);
	}

	// black-box files
	@Test
	void setBlackBoxExcludesFileFromChecks() throws Exception {
		IProject project = project("dbBlackBox", "ip.vhd");
		ITranslationUnit unit = unit(project, "ip.vhd");
		String path = EcCoreUtilities.getFilePath(unit);
		UiDesignCheckerUtils utils = new UiDesignCheckerUtils();
		utils.setBlackBox(new Object[] { unit }, true, "vendor IP");
		assertEquals("vendor IP", EcDesignCheckerNative.getInstance().getExcludedFileComment(path, "dbBlackBox"));
		utils.setBlackBox(new Object[] { unit }, false, null);
		assertEquals("", EcDesignCheckerNative.getInstance().getExcludedFileComment(path, "dbBlackBox"));
	}

	// black-box virtual folders (deep), objects that are neither, and the design checker's callback form
	@Test
	void blackBoxFoldersAndCallback() throws Exception {
		IProject project = project("dbBlackBoxrules", "a.vhd", "b.vhd", "c.vhd");
		EcDesignCheckerNative checker = EcDesignCheckerNative.getInstance();
		// folders as the project explorer builds them (EcVirtualFoldersManager adds through IEcVirtualFolder)
		IEcVirtualFolder folder = new EcVirtualFolder(EcProjectManager.getCProject("dbBlackBoxrules"), "ip",
				EcElementType.KNOWN_DUMMY, EcVirtualFolderType.SOURCE);
		IEcVirtualFolder sub = new EcVirtualFolder((EcVirtualFolder) folder, "sub", EcElementType.KNOWN_DUMMY,
				EcVirtualFolderType.SOURCE);
		folder.addChild(unit(project, "a.vhd"));
		folder.addChild(sub);
		sub.addChild(unit(project, "b.vhd"));
		String a = EcCoreUtilities.getFilePath(unit(project, "a.vhd"));
		String b = EcCoreUtilities.getFilePath(unit(project, "b.vhd"));
		String c = EcCoreUtilities.getFilePath(unit(project, "c.vhd"));
		UiDesignCheckerUtils utils = new UiDesignCheckerUtils();
		utils.setBlackBox(new Object[] { "not a file", folder, unit(project, "c.vhd") }, true, "ip");
		assertEquals("ip", checker.getExcludedFileComment(a, "dbBlackBoxrules"));
		assertEquals("ip", checker.getExcludedFileComment(b, "dbBlackBoxrules"));
		assertEquals("ip", checker.getExcludedFileComment(c, "dbBlackBoxrules"));
		utils.setBlackBox(new Object[] { sub }, false, "ip");
		assertEquals("", checker.getExcludedFileComment(b, "dbBlackBoxrules"));
		assertEquals("ip", checker.getExcludedFileComment(a, "dbBlackBoxrules"));

		// the callback form works on the design check session's project
		DesignCheckerRunSession.getInstance().setProject(EcProjectManager.getCProject("dbBlackBoxrules"));
		utils.setUnsetFileBlackBox(new String[] { b }, "from checker", true);
		assertEquals("from checker", checker.getExcludedFileComment(b, "dbBlackBoxrules"));
		utils.setUnsetFileBlackBox(new String[] { a, b }, "", false);
		assertEquals("", checker.getExcludedFileComment(a, "dbBlackBoxrules"));
		assertEquals("", checker.getExcludedFileComment(b, "dbBlackBoxrules"));
	}

	private static Path script(String name, String text) throws Exception {
		Path dir = Files.createTempDirectory(name);
		Path script = dir.resolve("build.sh");
		Files.writeString(script, text);
		return script;
	}

	private static Job buildJob(String provider) throws InterruptedException {
		// the job's name is a hidden prefix ("") and the build provider
		for (int i = 0; i < 100; i++) {
			for (Job job : Job.getJobManager().find(null)) {
				if (job.getName().equals(provider)) {
					return job;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Waits for the end of the last build job: its done() resets the build-job status all builds share, last. */
	private static void awaitBuildJobEnd() throws InterruptedException {
		for (int i = 0; i < 500 && EcRunBuildTask.getBuildJobStatus() != 0; i++) {
			Thread.sleep(10);
		}
	}

	// the external build command
	@Test
	void buildCommandLogsOutputAndTellsListenersAfterItEnds() throws Exception {
		Path script = script("dbBuild", "echo dbBuild compiling\necho dbBuild warning >&2\nsleep 0.3\necho dbBuild done\ntouch ended\n");
		BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
		EcRunBuildTask.IEcBuildChangeListener listener = results::add;
		EcRunBuildTask.removeAllBuildChangeListener();
		EcRunBuildTask.addBuildChangeListener(listener);
		try (Log log = new Log()) {
			assertTrue(EcBuildManager.runBuildProcess("dbBuild", "dbBuildmake", new String[] { "sh", script.toString() },
					script.getParent().toString(), true, true));
			assertEquals(Boolean.TRUE, results.poll(20, TimeUnit.SECONDS));
			assertTrue(Files.exists(script.resolveSibling("ended")), "the listeners were told before the process ended");
			awaitBuildJobEnd();
			assertTrue(log.awaitLine("dbBuild compiling"));
			assertTrue(log.awaitLine("dbBuild warning"));
			assertTrue(log.awaitLine("dbBuild done"));
		} finally {
			EcRunBuildTask.removeBuildChangeListener(listener);
		}
	}

	// the exit status, which builds tell the listeners, a command that cannot start
	@Test
	void buildExitStatusListenersAndStartFailure() throws Exception {
		BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
		EcRunBuildTask.IEcBuildChangeListener listener = results::add;
		EcRunBuildTask.removeAllBuildChangeListener();
		EcRunBuildTask.addBuildChangeListener(listener);
		try (Log log = new Log()) {
			// the job waits for every run: the listeners hear each build only once its process has ended
			Path quick = script("dbBuildwait", "sleep 0.1\necho x >> runs\n");
			for (int i = 1; i <= 6; i++) {
				EcBuildManager.runBuildProcess("dbBuild", "dbBuildwait", new String[] { "sh", quick.toString() },
						quick.getParent().toString(), true, true);
				assertEquals(Boolean.TRUE, results.poll(20, TimeUnit.SECONDS));
				assertEquals(i, Files.readAllLines(quick.resolveSibling("runs")).size());
				awaitBuildJobEnd();
			}

			// not a design-check target: the listeners are not told; the exit status goes to the log
			// (provider, hidden text, status), and with hidden texts "" the failed-build log branch names the folder
			Path failing = script("dbBuildexit", "exit 3\n");
			EcBuildManager.runBuildProcess("dbBuild", "dbBuildexit", new String[] { "sh", failing.toString() },
					failing.getParent().toString(), false, false);
			assertTrue(log.awaitLine("dbBuildexit3"));
			assertTrue(log.awaitLine(failing.getParent().toString()));
			awaitBuildJobEnd();
			// a design-check target that completes: the listeners hear true whatever the exit status
			EcBuildManager.runBuildProcess("dbBuild", "dbBuildexit", new String[] { "sh", failing.toString() },
					failing.getParent().toString(), true, true);
			assertEquals(Boolean.TRUE, results.poll(20, TimeUnit.SECONDS));
			awaitBuildJobEnd();

			// a command that cannot start: logged, no job, the listeners are not told, the run reports it
			assertFalse(EcBuildManager.runBuildProcess("dbBuild", "dbBuildnone", new String[] { "/nonexistent/dbBuild" },
					failing.getParent().toString(), true, true));
			assertTrue(log.await(s -> s.getException() instanceof java.io.IOException));
			assertEquals(0, EcRunBuildTask.getBuildJobStatus());
			assertNull(results.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			EcRunBuildTask.removeBuildChangeListener(listener);
		}
	}

	// cancelling the build job stops the process and its children
	@Test
	void cancelStopsBuildProcess() throws Exception {
		Path script = script("dbBuildcancel", "echo $$ > pid\nsleep 30\n");
		BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
		EcRunBuildTask.IEcBuildChangeListener listener = results::add;
		EcRunBuildTask.removeAllBuildChangeListener();
		EcRunBuildTask.addBuildChangeListener(listener);
		try {
			EcBuildManager.runBuildProcess("dbBuild", "dbBuildcancel", new String[] { "sh", script.toString() },
					script.getParent().toString(), true, true);
			Job job = buildJob("dbBuildcancel");
			assertNotNull(job);
			Path pid = script.resolveSibling("pid");
			for (int i = 0; i < 200 && !(job.getState() == Job.RUNNING && Files.exists(pid) && Files.size(pid) > 0); i++) {
				Thread.sleep(50);
			}
			assertEquals(Job.RUNNING, job.getState());
			job.cancel();
			assertEquals(Boolean.FALSE, results.poll(20, TimeUnit.SECONDS));
			awaitBuildJobEnd();
			assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
			long shell = Long.parseLong(Files.readString(pid).trim());
			for (int i = 0; i < 100 && ProcessHandle.of(shell).map(ProcessHandle::isAlive).orElse(false); i++) {
				Thread.sleep(50);
			}
			assertFalse(ProcessHandle.of(shell).map(ProcessHandle::isAlive).orElse(false));
		} finally {
			EcRunBuildTask.removeBuildChangeListener(listener);
		}
	}

	// a stream of a process to the make log, or buffered for dumpLog; a cancel stops the process
	@Test
	void processStreamLog() throws Exception {
		try (Log log = new Log()) {
			Process process = new ProcessBuilder("sh", "-c", "echo dbBuild stream one; echo dbBuild stream two").start();
			new EcProcessStreamLog(process, "dbBuild", process.getInputStream(), new NullProgressMonitor(), true).run();
			assertTrue(log.awaitLine("dbBuild stream one"));
			assertTrue(log.awaitLine("dbBuild stream two"));

			// buffered: the line separator dumpLog splits on is hidden; with "" it sends one make line per character
			process = new ProcessBuilder("sh", "-c", "echo Q7; echo Z9").start();
			EcProcessStreamLog buffered = new EcProcessStreamLog(process, "dbBuild", process.getInputStream(),
					new NullProgressMonitor(), false);
			buffered.run();
			buffered.dumpLog();
			assertTrue(log.awaitLine("9"));
			assertTrue(log.has(s -> "7".equals(s.getMessage())));
			assertFalse(log.has(s -> "Q7".equals(s.getMessage())));

			NullProgressMonitor canceled = new NullProgressMonitor();
			canceled.setCanceled(true);
			process = new ProcessBuilder("sh", "-c", "echo dbBuild first; echo dbBuild second; exec sleep 30").start();
			new EcProcessStreamLog(process, "dbBuild", process.getInputStream(), canceled, true).run();
			assertTrue(process.waitFor(10, TimeUnit.SECONDS));
			assertTrue(log.awaitLine("dbBuild first"));
			assertFalse(log.has(s -> "dbBuild second".equals(s.getMessage())));
		}
	}

	// build configuration
	@Test
	void buildConfigurationThroughBuildManager() throws Exception {
		String name = "dbConfig";
		EcProjectManager.internalCreateCerteProject(name, Files.createTempDirectory(name).toString(), null, new NullProgressMonitor(), false);
		EcBuildManager.setProjectActiveBuildCfg(name, "debug");
		EcBuildManager.setProjBldCfgToolCmdTemplate(name, "debug", "compile", "echo built");
		EcBuildManager.setProjBldCfgToolLocation(name, "debug", "/opt/sim/bin");
		EcBuildManager.createNewBuildLibrary(name, "work", "vhdl", "/tmp/work", new String[0], "", "", false);
		EcBuildManager.addPathToBuildLibrary(name, new String[] { "/src/top.vhd" }, "work");
		assertEquals("debug", EcBuildManager.getProjectActiveBuildCfg(name));
		assertArrayEquals(new String[] { "debug" }, EcBuildManager.getProjectBuildCfgs(name));
		assertArrayEquals(new String[] { "compile" }, EcBuildManager.getProjectBuildCfgToolNames(name, "debug"));
		assertEquals("echo built", EcBuildManager.getProjectBuildCfgToolCmd(name, "debug", "compile"));
		assertEquals("/opt/sim/bin", EcBuildManager.getProjBldCfgToolLocation(name, "debug"));
		assertEquals("work", EcBuildManager.getLibraryForFile(name, "/src/top.vhd"));
		// the engine builds with the tool commands of the active configuration, and compiles the files given
		try (Log log = new Log()) {
			EcBuildManager.buildProject(name);
			assertTrue(log.awaitLine("built"));
			awaitBuildJobEnd();
			EcBuildManager.compileFile(name, new String[] { "/src/top.vhd", "/src/sub.vhd" });
			assertTrue(log.awaitLine("built /src/top.vhd /src/sub.vhd"));
			awaitBuildJobEnd();
		}
	}

	// what the forwarding calls pass on: three variable setters, two library argument orders, tools, libraries
	@Test
	void buildManagerForwardingRules() throws Exception {
		String name = "dbConfigrules";
		EcBuildManager.setProjBldCfgVariables(name, "rel", new String[] { "OPT", "2" });
		EcBuildManager.setProjBldCfgToolVariables(name, "rel", "compile", new String[] { "V", "1" });
		EcBuildManager.setProjBldCfgCleanToolVariables(name, "rel", new String[] { "C", "1" });
		assertArrayEquals(new String[] { "OPT", "2" }, EcBuildManager.getProjBldCfgVariables(name, "rel"));
		assertArrayEquals(new String[] { "V", "1" }, EcBuildManager.getProjectBuildCfgToolVariables(name, "rel", "compile"));
		assertArrayEquals(new String[] { "C", "1" }, EcBuildManager.getProjBldCfgDefCleanToolVariables(name, "rel"));

		// createNewBuildLibrary takes (type, path), editLibraryProperties (path, type)
		EcBuildManager.createNewBuildLibrary(name, "lib1", "vhdl", "/l/lib1", new String[] { "ieee" }, "inc", "D=1", false);
		assertArrayEquals(new String[] { "/l/lib1", "vhdl", "", "inc", "D=1", "ieee" },
				EcBuildManager.getLibraryProperties(name, "lib1"));
		EcBuildManager.editLibraryProperties(name, "lib1", "/l/new", "verilog", "2", new String[0], "", "");
		assertArrayEquals(new String[] { "/l/new", "verilog", "2", "", "" }, EcBuildManager.getLibraryProperties(name, "lib1"));
		EcBuildManager.addLibraryLinkedLibraries(name, "lib1", new String[] { "std" });
		EcBuildManager.addPathToBuildLibraryNoBuild(name, new String[] { "/s/a.vhd" }, "lib1");
		assertEquals("lib1", EcBuildManager.getLibraryForFile(name, "/s/a.vhd"));
		assertArrayEquals(new String[] { "lib1" }, EcBuildManager.getAllLibraryNamesForProject(name));
		assertTrue(EcBuildManager.deleteBuildLibrary(name, "lib1"));
		assertEquals("", EcBuildManager.getLibraryForFile(name, "/s/a.vhd"));
		assertFalse(EcBuildManager.deleteBuildLibraries(name, new String[] { "lib1" }));

		assertTrue(EcBuildManager.canDuplicateBuildTool(name, "rel", "compile"));
		String copy = EcBuildManager.duplicateBuildTool(name, "rel", "compile");
		assertTrue(EcBuildManager.isCustomizedBuildTool(name, "rel", copy));
		EcBuildManager.setBuildToolName(name, "rel", copy, "lint");
		EcBuildManager.setBuildToolUILabel(name, "rel", "lint", "Lint");
		assertEquals("Lint", EcBuildManager.getBuildToolUILabel(name, "rel", "lint"));
		EcBuildManager.deleteBuildTool(name, "rel", "lint");
		assertArrayEquals(new String[] { "compile" }, EcBuildManager.getProjectBuildCfgToolNames(name, "rel"));
		EcBuildManager.restoreBuildConfig(name, "rel");
		assertArrayEquals(new String[0], EcBuildManager.getProjectBuildCfgToolNames(name, "rel"));
	}
}
