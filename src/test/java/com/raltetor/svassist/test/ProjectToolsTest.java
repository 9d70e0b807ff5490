/*
 * Checks the project utilities: build libraries and fileset import settings, IP configuration
 * parsing, Tcl evaluation, path hardening and softening with environment variables, the licence
 * check, and code generation with templates. The projects come from ProjectFilesTest.newProject,
 * and each test uses its own names.
 */
package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.raltetor.svassist.core.project.EcCodeGenerators;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcBuildManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.core.utils.EcProjectSetup;
import com.raltetor.svassist.core.utils.EcTemplateUtilities;
import com.raltetor.svassist.core.utils.TclCommand;

/** Imports, Tcl, environment, paths and licence, code generation and templates. */
@ExtendWith(Equinox.class)
class ProjectToolsTest {

	@Test
	void importsLibrariesAndFilesets() throws Exception {
		String name = "pbImports";
		Path dir = ProjectFilesTest.newProject(name);
		EcProject project = EcProjectManager.getProject(name);
		// A new build library makes ip_lib the project's only library name.
		EcBuildManager.createNewBuildLibrary(name, "ip_lib", "", dir.toString(), new String[0], "", "", false);
		assertArrayEquals(new String[] { "ip_lib" }, project.getAllLibraryNamesForProject());
		// Reading simulator set-ups is the HDL engine's: its stand-in imports nothing
		assertEquals("", project.importFromMSimIni(dir.resolve("modelsim.ini").toString(), new String[0], new String[0], false, new String[0], false));
		assertEquals(0, EcCoreUtilities.getMSimIniLibraries(dir.toString()).length);

		// The fileset's location and precompiled library are stored under its name and read back
		// by it; a name never set gives "".
		EcProjectSetup.setImportFilesetInProject("pbFileset", dir.toString(), dir.resolve("lib").toString(), false);
		assertTrue(Arrays.asList(EcProjectSetup.getDefinedFilesetNamesToImport()).contains("pbFileset"));
		assertEquals(dir.toString(), EcProjectSetup.getFilesetImportLocation("pbFileset"));
		assertArrayEquals(new String[] { dir.resolve("lib").toString() }, EcProjectSetup.getFilesetPrecompiledLibrary("pbFileset"));
		assertEquals("", EcProjectSetup.getFilesetImportLocation("pbNoFileset"));
		assertFalse(EcProjectSetup.getNewProjectDefaultFilesets().isEmpty());
	}

	@Test
	void ipConfigRegexesAreHidden() throws Exception { // getIPElaborationArgs, getIPLinkedLibraries
		Path config = Files.createTempDirectory("pbIp").resolve("ip.cfg");
		// Before the configuration file exists both calls return empty results.
		assertEquals("", EcProjectManager.getIPElaborationArgs(config.toString()));
		assertEquals(0, EcProjectManager.getIPLinkedLibraries(config.toString()).length);
		// The regular expressions are hidden ("" here): each matches the empty text at every place of "x "
		Files.writeString(config, "x\n");
		assertEquals("      ", EcProjectManager.getIPElaborationArgs(config.toString()));
		assertArrayEquals(new String[] { "", "", "", "", "", "" }, EcProjectManager.getIPLinkedLibraries(config.toString()));
	}

	@Test
	void tclEvaluation() throws Exception {
		// The printed text comes back without puts' trailing newline.
		assertEquals("3", EcCoreUtilities.evaluate("puts [expr {1 + 2}]"));
		// The result of the last evaluation is kept and can be read again.
		assertEquals("3", EcCoreUtilities.getTCLResultAsString());
		// The braces keep "b c" as one element of the list.
		assertArrayEquals(new String[] { "a", "b c", "d" }, EcCoreUtilities.runTCLAndResultAsStringArray("puts [list a {b c} d]"));
		assertArrayEquals(new Object[] { "x", "y" }, EcCoreUtilities.runTCLAndResultAsObjectArray("puts {x y}"));
		assertEquals("x y", EcCoreUtilities.runTCLAndResultAsString("puts {x y}"));
		TclCommand command = new TclCommand("puts");
		command.appendArgument("a b");
		// The argument with a space is passed as one word, so puts prints it whole.
		assertEquals("a b", command.evaluate());

		File script = Files.createTempFile("pb", ".tcl").toFile();
		// An empty script file gives null, not "".
		assertNull(EcCoreUtilities.evaluate(script)); // no script
		Files.writeString(script.toPath(), "puts ok\n");
		assertEquals("ok", EcCoreUtilities.evaluate(script));

		// The text that closes each element of a list argument is hidden (""): the command is not whole Tcl
		TclCommand list = new TclCommand("puts");
		list.appendArgument(new String[] { "a", "b" });
		assertEquals("", list.evaluate());
		// The shell commands' script is hidden (""): nothing runs
		EcCoreUtilities.constructShellCommands();
		assertEquals("", EcCoreUtilities.getTCLResultAsString());
	}

	@Test
	void environmentPathsAndLicence() throws Exception {
		String home = System.getenv("HOME");
		assertEquals(home, EcCoreUtilities.getEnvVarValue("HOME"));
		// $HOME is expanded and the path gets the platform's separators.
		assertEquals(home + File.separator + "a.v", EcCoreUtilities.hardenAndMakeAbsolutePath("$HOME/a.v", "", ""));
		// Softening replaces the HOME prefix with $HOME and also rewrites the separators.
		assertEquals("$HOME" + File.separator + "src" + File.separator + "a.v",
				EcCoreUtilities.softenUsingSpecificVariable(home + "/src/a.v", "", "HOME"));
		Path dir = Files.createTempDirectory("pbPaths");
		// A relative path is resolved against the given base folder.
		assertEquals(dir.resolve("src/a.v").toString(), EcCoreUtilities.hardenAndMakeAbsolutePath("src/a.v", dir.toString(), ""));
		// PB_NONE is unset, so the path is made relative to the base folder instead.
		assertEquals("src" + File.separator + "a.v", EcCoreUtilities.softenUsingSpecificVariable(dir + "/src/a.v", dir.toString(), "PB_NONE"));
		// The name of the installation variable is hidden (""): no such variable
		assertEquals("", EcCoreUtilities.getInstallationLocation());
		// The licence check refuses every feature
		assertFalse(EcCoreUtilities.lfkCheckFeature("design_checker"));
		assertFalse(EcCoreUtilities.lfkCheckFeature(""));
	}

	@Test
	void codeGenerationAndTemplates() throws Exception { // generating code is the HDL engine's
		String name = "pbCodeGen";
		Path dir = ProjectFilesTest.newProject(name);
		Path out = Files.createTempDirectory("pbGenerated");
		String sv = dir.resolve("b.sv").toString();
		// Both generators return 0 and write nothing, which the empty output folder below
		// confirms.
		assertEquals(0, EcCodeGenerators.generateInterfaceByFilePath(dir.toString(), sv, new String[0], "", out.toString(), "work", true, "gen_"));
		assertEquals(0, EcCodeGenerators.extendSelectedClassByFilePath(dir.toString(), sv, new String[0], "", out.toString(), "work", true,
				"ext_", false, "true", "4", "4", new String[] { "b" }));
		assertEquals("", EcCodeGenerators.getDefaultExtendedTemplatePath(dir.toString(), sv, "ext_"));
		assertEquals("", EcCodeGenerators.getDefaultGeneratedInterfacePath());
		assertEquals(0, EcCodeGenerators.getExtendedClassVariableValues(dir.toString(), sv, "WIDTH").length);
		assertEquals(0, out.toFile().list().length);
		assertEquals(0, EcTemplateUtilities.getTemplateFileHierPathsInTemplateProject(name).length);
	}
}
