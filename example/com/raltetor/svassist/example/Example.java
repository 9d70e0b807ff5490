/*
 * Runs one project through its lifecycle over a folder of files. It collects every regular file
 * under the folder, checks that a project may be created at the folder's absolute path, then
 * creates, initializes and fetches it. It adds the files, refreshes the virtual folders, lists
 * each folder's files with their kind, runs a full build, waits for it and closes the project.
 * Each step prints its result, and the exit status is 1 when creation is refused or no project
 * comes back, else 0.
 */
package com.raltetor.svassist.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.project.EcVirtualFoldersManager;

/**
 * The example, run inside the plug-in's bundle: the calls the product's UI makes on its main path, over a
 * folder of HDL files. Creates the project, adds the folder's files, prints the project's virtual folders and
 * files with how each file is classified, builds the project and closes it.
 */
public class Example {

	public static int run(String folder, String projectName) throws Exception {
		// The trailing separator is appended, so a folder "hdl" becomes something like
		// "/abs/hdl/".
		String location = new File(folder).getAbsolutePath() + File.separator;
		List<File> files;
		try (Stream<Path> walk = Files.walk(Path.of(folder))) {
			files = walk.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
		} catch (IOException e) {
			// A failed walk leaves files null, and it is still passed on to addFiles.
			files = null;
		}
		String reason = EcProjectManager.canCreateCerteProject(location, projectName, null);
		System.out.println("canCreateCerteProject: " + (reason.isEmpty() ? "yes" : reason));
		// An empty reason means creation is allowed; any other text ends the run with status 1.
		if (!reason.isEmpty()) return 1;
		System.out.println("internalCreateCerteProject: " + EcProjectManager.internalCreateCerteProject(projectName, location, null, null, false));
		System.out.println("createProject: " + EcProjectManager.createProject(projectName, location, null));
		EcProjectManager.initializeProject(projectName);
		EcProject project = EcProjectManager.getProject(projectName);
		System.out.println("initializeProject: " + (project == null ? "no project" : project.getClass().getSimpleName() + " " + project.getName()));
		if (project == null) return 1;

		System.out.println("addFiles: " + project.addFiles(files, new String[0], new NullProgressMonitor()));
		EcProjectManager.setNeedsUpdate(projectName, true);
		EcVirtualFoldersManager.updateVirtualFolders(EcProjectManager.getProjectHandle(projectName), false);
		System.out.println("virtual folders and files:");
		Object[] folders = project.getVirtualFoldersInProject();
		// A null folder array is treated as having no folders.
		for (Object virtualFolder : folders == null ? new Object[0] : folders) {
			// Each entry is an array of path segments, so {"src","rtl"} prints as "src/rtl/".
			String[] folderPath = (String[]) virtualFolder;
			System.out.println("  " + String.join("/", folderPath) + "/");
			for (String path : project.getFilesInVirtualFolder(folderPath)) {
				// VHDL is tested first, so a file it matches is never reported as
				// Verilog/SystemVerilog.
				System.out.println("    " + path + ": " + (EcProjectManager.isVHDLFile(path) ? "VHDL"
						: EcProjectManager.isHdlFile(path, projectName) ? "Verilog/SystemVerilog" : "not HDL")
						+ (EcVirtualFoldersManager.getChildByPath(EcProjectManager.getCProject(projectName), path) == null ? "" : ", in the explorer tree"));
			}
		}

		EcProjectManager.buildProject(projectName, IncrementalProjectBuilder.FULL_BUILD);
		// Waiting here makes hasErrors report on the finished build.
		EcProjectManager.waitForBuildJobs(projectName);
		System.out.println("buildProject: done, hasErrors=" + project.hasErrors());

		EcProjectManager.closeEclipseProject(projectName, location);
		System.out.println("closeEclipseProject: opened=" + EcProjectManager.isOpened(projectName));
		return 0;
	}
}
