/*
 * Exercises EcProjectManager and its helpers on real workspace projects created inside the Equinox
 * framework. newProject() builds each project over a temporary folder holding a Verilog, a
 * SystemVerilog and a VHDL file. The tests then cover makefile generation and the update job,
 * libraries and top marks, block-diagram maps, extension-based file kinds, preference scopes,
 * translation units with markers, and on-demand model building. Projects, preferences and static
 * maps such as EcVisUtilsAbstract.usedNets last for the whole JVM, so each test uses its own
 * names. withVerilogExtensions() changes global content-type state and restores it in a finally
 * block.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.svassist.base.BrowserEditor;
import com.raltetor.svassist.common.EcVisUtilsAbstract;
import com.raltetor.svassist.common.util.EcContentTypes;
import com.raltetor.svassist.core.EcCorePlugin;
import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.preferences.EcPrefs;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.project.JobMutexRule;
import com.raltetor.svassist.core.project.JobsFamily;
import com.raltetor.svassist.core.project.ProjectBaseJob;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.internal.core.project.VhdlProject;

/** Makefile, VHDL libraries and top units, visualisation data, file kinds, problem state, model builders. */
@ExtendWith(Equinox.class)
class ProjectFilesTest {

	/** An HDL project made as the product makes it, over a temporary folder with a.v, b.sv and c.vhd added to it. */
	static Path newProject(String name) throws Exception {
		// The folder name starts with the project name, and the files are written before the
		// project exists so addFiles can find them.
		Path dir = Files.createTempDirectory(name);
		Files.writeString(dir.resolve("a.v"), "module a; endmodule\n");
		Files.writeString(dir.resolve("b.sv"), "module b; endmodule\n");
		Files.writeString(dir.resolve("c.vhd"), "entity c is end;\n");
		// Asserting the result makes a failed creation stop the test here rather than later at a
		// null project.
		assertTrue(EcProjectManager.internalCreateCerteProject(name, dir.toString(), null, new NullProgressMonitor(), false));
		// The location is passed with a trailing separator; the three manager calls run in this
		// order before getProject is read.
		EcProjectManager.createProject(name, dir + File.separator, new NullProgressMonitor());
		EcProjectManager.initializeProject(name);
		EcProject project = EcProjectManager.getProject(name);
		assertTrue(project.addFiles(List.of(dir.resolve("a.v").toFile(), dir.resolve("b.sv").toFile(), dir.resolve("c.vhd").toFile()),
				new String[0], new NullProgressMonitor()));
		// The folder is returned so tests can build absolute paths of the three files.
		return dir;
	}

	/** Runs the action with the SystemVerilog content types given these file extensions. */
	static void withVerilogExtensions(String[] extensions, ThrowingRunnable action) throws Exception {
		IContentType source = Platform.getContentTypeManager().getContentType(EcContentTypes.SV_SOURCE.getId());
		// The current extension specs are saved so they can be put back whatever the action does.
		String[] before = source.getFileSpecs(IContentType.FILE_EXTENSION_SPEC);
		EcPrefs.synchronizeVerilogExtensions(extensions);
		try {
			action.run();
		} finally {
			// Restoring in finally keeps a failing action from leaving changed extensions for
			// later tests.
			EcPrefs.synchronizeVerilogExtensions(before);
		}
	}

	/**
	 * Unlike Runnable, this interface lets the action throw checked exceptions.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	void generateMakefileListsTheProjectFiles() throws Exception {
		Path dir = newProject("pbMakefile");
		EcProject project = EcProjectManager.getProject("pbMakefile");
		project.generateMakefile();
		// The generated makefile is read back from the path the project reports, and each file
		// must appear with its absolute path.
		String makefile = Files.readString(Path.of(project.getMakefilePath()));
		for (String file : new String[] { "a.v", "b.sv", "c.vhd" })
			assertTrue(makefile.contains(dir.resolve(file).toString()), makefile);
	}

	@Test
	void updateMakefileSchedulesOneJobThatStopsWithoutWorkbench() throws Exception {
		String name = "pbUpdateMakefile";
		newProject(name);
		IJobManager manager = Job.getJobManager();
		// While this thread holds the mutex rule, the scheduled job cannot run, so its scheduled
		// state and job count can be checked first; endRule in finally releases it even when an
		// assertion fails.
		manager.beginRule(JobMutexRule.getJobMutexRule(), null); // the job waits for the shared mutex rule
		Job[] jobs;
		try {
			EcProjectManager.updateMakefile(name);
			assertTrue(EcProjectManager.isJobScheduled(JobsFamily.UPDATE_FAMILY, name));
			EcProjectManager.updateMakefile(name); // one is scheduled already: no second job
			// Jobs are filtered by project name because other projects' update jobs may share the
			// family.
			jobs = Stream.of(manager.find(JobsFamily.UPDATE_FAMILY))
					.filter(job -> name.equals(((ProjectBaseJob) job).getProjectName())).toArray(Job[]::new);
			assertEquals(1, jobs.length);
		} finally {
			manager.endRule(JobMutexRule.getJobMutexRule());
		}
		// Joining after the rule is released waits for the job to finish before its result is
		// read.
		jobs[0].join();
		assertFalse(EcProjectManager.isJobScheduled(JobsFamily.UPDATE_FAMILY, name));
		// It stops where it asks the workbench's display to run the makefile prompt: no workbench runs here
		IStatus result = jobs[0].getResult();
		// The job must end with an ERROR status carrying an IllegalStateException.
		assertEquals(IStatus.ERROR, result.getSeverity());
		assertInstanceOf(IllegalStateException.class, result.getException());
	}

	@Test
	void librariesTopUnitsAndErrorCounts() throws Exception {
		String name = "pbLibraries";
		Path dir = newProject(name);
		String vhd = dir.resolve("c.vhd").toString();
		BrowserEditor browser = BrowserEditor.getInstance();
		// The third argument marks the library as external, as isExternalLibrary shows for ip_lib
		// and work.
		EcProjectManager.addLibrary(name, "ip_lib", true);
		EcProjectManager.addLibrary(name, "work", false);
		EcProjectManager.addFileToLibrary(name, "ip_lib", vhd);
		assertEquals("ip_lib", browser.getLibraryName(name, vhd));
		assertEquals(Set.of("ip_lib", "work"), browser.getLibrariesForProject(name));
		assertTrue(browser.isExternalLibrary(name, "ip_lib"));
		assertFalse(browser.isExternalLibrary(name, "work"));
		// Removing a library drops it from the project's set and clears its external flag.
		EcProjectManager.removeLibrary(name, "ip_lib");
		assertEquals(Set.of("work"), browser.getLibrariesForProject(name));
		assertFalse(browser.isExternalLibrary(name, "ip_lib"));
		EcProjectManager.addToPrevOpenedFiles(name, vhd);
		assertArrayEquals(new String[] { vhd }, browser.getPrevOpenedFiles(name));

		// The operation names are hidden ("" here): "" is the top marking's, the default-top one can't be reached
		VhdlProject project = (VhdlProject) EcProjectManager.getProject(name);
		// isTopDesignUnit answers with the strings "true" and "false", not a boolean.
		EcProjectManager.updateNodesMarkedAsTop(name, "", "c", false);
		assertEquals("true", project.isTopDesignUnit("c"));
		EcProjectManager.removeNodesMarkedAsTop(name, "c");
		assertEquals("false", project.isTopDesignUnit("c"));
		// Passing true stores the given status; passing false clears it back to "".
		EcProjectManager.updateNodesMarkedAsShowHierarchy(name, "c", "hidden", true);
		assertEquals("hidden", project.getShowHierarchyStatus("c"));
		EcProjectManager.updateNodesMarkedAsShowHierarchy(name, "c", "hidden", false);
		assertEquals("", project.getShowHierarchyStatus("c"));

		ICProject cProject = EcProjectManager.getCProject(name);
		assertFalse(EcCoreUtilities.hasErrors(cProject));
		// Any non-zero count of Verilog files with errors makes the C project report errors; 0
		// clears it again.
		EcProjectManager.updateNumberOfVerilogFilesContainsErrors(name, 2);
		assertTrue(EcCoreUtilities.hasErrors(cProject));
		EcProjectManager.updateNumberOfVerilogFilesContainsErrors(name, 0);
		assertFalse(EcCoreUtilities.hasErrors(cProject));
		// The expected value uses toRealPath, so ".." is folded away and a temporary folder
		// reached through a symbolic link still compares equal.
		assertEquals(dir.resolve("c.vhd").toRealPath().toString(), EcProjectManager.getCanonicalPath(name, dir + "/x/../c.vhd"));
	}

	@Test
	void libraryCallsForAProjectThatIsNotOpenDoNothing() throws Exception {
		String name = "pbNoSuchProject";
		// None of these calls throws for a project that was never created, and none of them
		// creates it.
		EcProjectManager.addLibrary(name, "lib", false);
		EcProjectManager.addFileToLibrary(name, "lib", "/d/c.vhd");
		EcProjectManager.updateNodesMarkedAsTop(name, "", "c", false);
		EcProjectManager.updateNumberOfVerilogFilesContainsErrors(name, 3);
		assertFalse(EcProjectManager.isOpened(name));
		assertEquals("", BrowserEditor.getInstance().getLibraryName(name, "/d/c.vhd"));
		// With no open project, the library name is "" and the path comes back unchanged, "x/.."
		// included.
		assertEquals("/d/x/../c.vhd", EcProjectManager.getCanonicalPath(name, "/d/x/../c.vhd"));
	}

	@Test
	void visualisationAndBlockDiagramData() throws Exception {
		String name = "pbVisualize";
		Path dir = newProject(name);
		EcProject project = EcProjectManager.getProject(name);
		// Drawing the design is the HDL engine's: its stand-in answers empty
		assertEquals("", project.visualizeFileByFilePath(dir.resolve("b.sv").toString()));
		assertEquals("", project.visualizeClassByFilePath(dir.resolve("b.sv").toString(), "b"));
		assertEquals(0, project.visualizeProject().length);
		project.dynamicVisualizeProject();

		// Names and nets pair by position and unmatched extras are dropped: clk and rst get n_clk
		// and n_rst, while en has no net and is left out.
		EcProjectManager.setBlockDiagramUsedNets("pbTop", new String[] { "clk", "rst", "en" }, new String[] { "n_clk", "n_rst" });
		assertEquals(Map.of("clk", "n_clk", "rst", "n_rst"), EcVisUtilsAbstract.usedNets.get("pbTop"));
		// Only req pairs with ack; err has no partner and is dropped.
		EcProjectManager.setBlockDiagramProtocolPorts("pbTop", new String[] { "req" }, new String[] { "ack", "err" });
		assertEquals(Map.of("req", "ack"), EcVisUtilsAbstract.protocolPorts.get("pbTop"));
		// No module name, or missing lists: nothing is kept
		EcProjectManager.setBlockDiagramUsedNets("", new String[] { "a" }, new String[] { "b" });
		EcProjectManager.setBlockDiagramUsedNets(null, new String[] { "a" }, new String[] { "b" });
		// A null second list leaves the earlier map for pbTop as it was instead of clearing it.
		EcProjectManager.setBlockDiagramProtocolPorts("pbTop", new String[] { "x" }, null);
		assertFalse(EcVisUtilsAbstract.usedNets.containsKey(""));
		assertFalse(EcVisUtilsAbstract.usedNets.containsKey(null));
		assertEquals(Map.of("req", "ack"), EcVisUtilsAbstract.protocolPorts.get("pbTop"));
	}

	@Test
	void classifyHdlFilesByExtension() throws Exception {
		// VHDL is recognised by .vhd or .vhdl in any case.
		assertTrue(EcProjectManager.isVHDLFile("/d/C.VHD"));
		assertTrue(EcProjectManager.isVHDLFile("/d/c.vhdl"));
		assertFalse(EcProjectManager.isVHDLFile("/d/a.v"));
		// The key of the extensions preference is hidden ("" here); the editor id is its scope
		EcPreferencesStoreMgr.getInstance().setPreferenceValue("", new String[] { ".sv", ".v" }, "pbEditor");
		EcPreferencesStoreMgr.getInstance().setPreferenceValue("", new String[] { ".v" }, "pbOtherEditor");
		// The comparison ignores case, and a name with no dot before its last part is not taken as
		// an extension.
		assertTrue(EcProjectManager.isVerilogFile("/d/B.SV", "pbEditor"));
		assertFalse(EcProjectManager.isVerilogFile("/d/c.vhd", "pbEditor"));
		assertFalse(EcProjectManager.isVerilogFile("/d/sv", "pbEditor"));
		assertFalse(EcProjectManager.isVerilogFile("/d/b.sv", "pbOtherEditor"));
		// isHdlFile accepts VHDL whatever the editor's list says, takes Verilog by the editor's
		// list, and rejects a null path.
		assertTrue(EcProjectManager.isHdlFile("/d/c.vhd", "pbOtherEditor"));
		assertTrue(EcProjectManager.isHdlFile("/d/a.v", "pbEditor"));
		assertFalse(EcProjectManager.isHdlFile(null, "pbEditor"));

		newProject("pbPrefsA");
		newProject("pbPrefsB");
		// Project preferences are kept per project, and an unset key reads as "" in another
		// project.
		EcProjectManager.getProject("pbPrefsA").setPrefValue("pbKey", "one");
		assertEquals("one", EcProjectManager.getProject("pbPrefsA").getPrefValue("pbKey"));
		assertEquals("", EcProjectManager.getProject("pbPrefsB").getPrefValue("pbKey"));
	}

	@Test
	void projectExtensionsAreAddedToTheGlobalOnes() throws Exception { // synchronizeProjectPreferences
		String name = "pbExtensions";
		Path dir = newProject(name);
		Files.writeString(dir.resolve("d.vp"), "module d; endmodule\n");
		// d.vp is written after the project exists, so the workspace must be refreshed before it
		// can become a translation unit.
		ResourcesPlugin.getWorkspace().getRoot().getProject(name).refreshLocal(IResource.DEPTH_ONE, null);
		try {
			// Key and global scope are hidden ("" here)
			EcPrefs.setPreferenceValue("", new String[] { ".sv", ".v" }, "");
			EcPrefs.setPreferenceValue("", new String[] { ".sv", ".vp" }, name);
			// After synchronizing, both the project-only .vp and the global .sv extension give
			// translation units.
			EcProjectManager.synchronizeProjectPreferences(name);
			assertNotNull(EcCoreUtilities.getTranslationUnit(name, dir.resolve("d.vp").toString()));
			assertNotNull(EcCoreUtilities.getTranslationUnit(name, dir.resolve("b.sv").toString()));
		} finally {
			// The global list is reset in finally so later tests do not inherit .sv and .v.
			EcPrefs.setPreferenceValue("", new String[0], "");
		}
	}

	@Test
	void translationUnitsAndProblemState() throws Exception {
		String name = "pbProblems";
		Path dir = newProject(name);
		String vhd = dir.resolve("c.vhd").toString();
		// A unit is found by project and absolute path, and looking it up again by its IFile
		// returns the same instance; a file that does not exist gives null.
		ITranslationUnit tu = EcCoreUtilities.getTranslationUnit(name, vhd);
		assertNotNull(tu);
		IFile file = (IFile) tu.getResource();
		assertSame(tu, EcCoreUtilities.getTranslationUnit(file));
		assertEquals(vhd, EcCoreUtilities.getFilePath(tu));
		assertNull(EcCoreUtilities.getTranslationUnit(name, dir.resolve("missing.vhd").toString()));

		Files.writeString(Path.of(vhd), "entity c is\nend;\n");
		// Moving the modification time 5 seconds ahead makes the change visible even when the
		// write lands within the timestamp resolution of the earlier one; the file then stays out
		// of sync until it is refreshed.
		new File(vhd).setLastModified(System.currentTimeMillis() + 5000);
		assertFalse(file.isSynchronized(IResource.DEPTH_ZERO));
		EcProjectManager.refreshFileInEclipseProject(name, vhd);
		assertTrue(file.isSynchronized(IResource.DEPTH_ZERO));
		EcProjectManager.refreshFileInEclipseProject(name, dir.resolve("missing.vhd").toString()); // no unit: nothing to refresh

		// The marker type and the severity attribute read are hidden ("" here): the plug-in's error markers
		// are not seen, markers of type "" with the severity under "" are
		EcCorePlugin.addMarker(file, EcCorePlugin.ERROR_MARKER, 1, "error", vhd, "");
		// A marker added through addMarker with ERROR_MARKER does not count. The marker created
		// directly below does, and its severity attribute decides the result: switching it to
		// error turns warnings off and errors on.
		assertFalse(EcCoreUtilities.hasErrors(file));
		IMarker marker = file.createMarker("");
		marker.setAttribute("", IMarker.SEVERITY_WARNING);
		assertFalse(EcCoreUtilities.hasErrors(tu));
		assertTrue(EcCoreUtilities.hasWarnings(tu));
		marker.setAttribute("", IMarker.SEVERITY_ERROR);
		assertTrue(EcCoreUtilities.hasErrors(tu));
		assertFalse(EcCoreUtilities.hasWarnings(file));
		// A bare file name is not resolved to the project file, so it reports no errors.
		assertFalse(EcCoreUtilities.hasErrors("c.vhd"));
		// Entities and modules may be top units; classes may not.
		assertTrue(EcCoreUtilities.canBeTop(EcElementType.ENTITY) && EcCoreUtilities.canBeTop(EcElementType.MODULE));
		assertFalse(EcCoreUtilities.canBeTop(EcElementType.CLASS));
	}

	@Test
	void modelBuildersParseTheUnitsOfOpenProjects() throws Exception {
		String name = "pbBuilders";
		Path dir = newProject(name);
		String sv = dir.resolve("b.sv").toString();
		// The SystemVerilog content type is limited to .sv while the body runs.
		withVerilogExtensions(new String[] { ".sv" }, () -> {
			ITranslationUnit svUnit = EcCoreUtilities.getTranslationUnit(name, sv);
			ITranslationUnit vhdUnit = EcCoreUtilities.getTranslationUnit(name, dir.resolve("c.vhd").toString());
			// Neither unit has a known structure until its children are asked for, and
			// findTranslationUnit returns null until then.
			assertFalse(svUnit.isStructureKnown() || vhdUnit.isStructureKnown());
			assertNull(EcCoreUtilities.findTranslationUnit(name, sv));
			svUnit.getChildren(); // VerilogLanguage: TranslationUnitModelBuilder
			vhdUnit.getChildren(); // EcCommonLanguage: ProjectModelBuilder
			assertTrue(svUnit.isStructureKnown() && vhdUnit.isStructureKnown());
			// Once built, the unit is found by path and by IFile as the same instance.
			assertSame(svUnit, EcCoreUtilities.findTranslationUnit(name, sv));
			assertSame(svUnit, EcCoreUtilities.findTranslationUnit((IFile) svUnit.getResource()));

			// A workspace project that is not an open HDL project: its units are not built
			IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("pbPlain");
			// The project is created through the workspace API only, never through
			// EcProjectManager.
			plain.create(null);
			plain.open(null);
			for (String file : new String[] { "d.sv", "d.vhd" }) {
				Files.writeString(plain.getLocation().toFile().toPath().resolve(file), "\n");
				// The refresh makes the workspace aware of the file before its unit is looked up.
				plain.getFile(file).refreshLocal(IResource.DEPTH_ZERO, null);
				ITranslationUnit unit = EcCoreUtilities.getTranslationUnit("pbPlain", plain.getLocation().append(file).toOSString());
				unit.getChildren();
				// Asking for children leaves the structure unknown for both the .sv and the .vhd
				// file.
				assertFalse(unit.isStructureKnown(), file);
			}
		});
	}
}
