package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.model.EcMissingFile;
import com.raltetor.svassist.core.model.EcModelUtils;
import com.raltetor.svassist.core.model.EcVirtualFolder;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.project.EcVirtualFoldersManager;

/** The project explorer tree of virtual folders, removing files and folders from it. */
@ExtendWith(Equinox.class)
class ProjectTreeTest {

	static final NullProgressMonitor NPM = new NullProgressMonitor();

	/**
	 * A project with sources added: a.v, c.vhd and e.vhd at the top, rtl/d.vhd in the virtual folder
	 * rtl/sub; e.vhd is then deleted from the disk. Its tree is built.
	 */
	static Path project(String name) throws Exception {
		ProjectJobsTest.create(name);
		Path src = ProjectJobsTest.sources();
		Files.writeString(src.resolve("e.vhd"), "entity e is end;\n");
		EcProject project = EcProjectManager.getProject(name);
		project.addFiles(ProjectJobsTest.files(src, "a.v", "c.vhd", "e.vhd"), new String[0], NPM);
		project.addFilesAndFolders(ProjectJobsTest.files(src, "rtl/d.vhd"), Map.of(src.resolve("rtl").toFile(), List.of(name, "rtl", "sub")), NPM);
		Files.delete(src.resolve("e.vhd"));
		assertTrue(EcVirtualFoldersManager.updateVirtualFolders(EcProjectManager.getProjectHandle(name), true));
		return src;
	}

	static Object child(List<Object> children, String path) {
		for (Object child : children) {
			if (EcVirtualFoldersManager.hasSameFilePath(child, path)) return child;
		}
		return null;
	}

	@Test
	void updateVirtualFoldersBuildsTheTree() throws Exception {
		String name = "paTree";
		Path src = project(name);
		IProject handle = EcProjectManager.getProjectHandle(name);
		ICProject cProject = EcProjectManager.getCProject(name);
		List<Object> top = EcVirtualFoldersManager.getProjectChildren(name);
		assertEquals(3, top.size(), top.toString());
		assertInstanceOf(ITranslationUnit.class, child(top, src.resolve("c.vhd").toString()));
		// The Verilog extensions are hidden preferences (""): a.v is linked but has no translation unit, so no node
		assertNull(child(top, src.resolve("a.v").toString()));
		EcMissingFile missing = assertInstanceOf(EcMissingFile.class, EcVirtualFoldersManager.getChildByPath(cProject, src.resolve("e.vhd").toString()));
		assertEquals(src.resolve("e.vhd").toString(), missing.getPath().toOSString());
		EcVirtualFolder rtl = assertInstanceOf(EcVirtualFolder.class, EcVirtualFoldersManager.getFolder(handle, cProject, "rtl"));
		assertTrue(top.contains(rtl));
		EcVirtualFolder sub = assertInstanceOf(EcVirtualFolder.class, EcVirtualFoldersManager.getVirtualFolder(name, new String[] { name, "rtl", "sub" }));
		assertSame(rtl, sub.getParent());
		assertEquals(List.of(sub), rtl.getFolderOnly());
		String d = src.resolve("rtl/d.vhd").toString();
		assertInstanceOf(ITranslationUnit.class, EcVirtualFoldersManager.getChildByPath(sub, d));
		assertSame(sub, EcVirtualFoldersManager.getContainingFolder(d, name));
		assertSame(handle, EcVirtualFoldersManager.getContainingFolder(src.resolve("c.vhd").toString(), name));
		assertNull(EcVirtualFoldersManager.getContainingFolder(src.resolve("none.vhd").toString(), name));
		assertNull(EcVirtualFoldersManager.getFolder(handle, rtl, "none"));
		assertTrue(EcModelUtils.isProject(cProject));
		assertFalse(EcModelUtils.isProject(rtl));
		// The referenced template folder's name is hidden (""): it matches the C model's empty name, so every node is in it
		assertTrue(EcModelUtils.isReferencedTemplateFolder(sub));
		// updating without recreating keeps the nodes and adds none twice
		EcVirtualFoldersManager.updateVirtualFolders(handle, false);
		assertEquals(3, EcVirtualFoldersManager.getProjectChildren(name).size());
		assertSame(rtl, EcVirtualFoldersManager.getFolder(handle, cProject, "rtl"));
		assertEquals(1, rtl.getAllChildren().size());
		assertEquals(1, sub.getAllChildren().size());
	}

	@Test
	void reopenedProjectGetsItsTreeBack() throws Exception {
		String name = "paReopen";
		Path src = project(name);
		Path file = Files.writeString(Path.of(EcProjectNative.getInstance().getProjectLocation(name), name), "");
		EcProjectManager.closeEclipseProject(name, "");
		assertNull(EcVirtualFoldersManager.getProjectChildren(name));
		EcProjectManager.openProject(file.toString());
		EcVirtualFoldersManager.updateVirtualFolders(EcProjectManager.getProjectHandle(name), true);
		assertInstanceOf(ITranslationUnit.class, child(EcVirtualFoldersManager.getProjectChildren(name), src.resolve("c.vhd").toString()));
		assertInstanceOf(ITranslationUnit.class, EcVirtualFoldersManager.getChildByPath(
				EcVirtualFoldersManager.getVirtualFolder(name, new String[] { name, "rtl", "sub" }), src.resolve("rtl/d.vhd").toString()));
	}

	@Test
	void removeFilesAndFolders() throws Exception {
		String name = "paRemoveTree";
		Path src = project(name);
		IProject handle = EcProjectManager.getProjectHandle(name);
		EcProject project = EcProjectManager.getProject(name);
		String c = src.resolve("c.vhd").toString();
		// the UI has the engine drop the file; the engine calls back to drop it from the tree and the workspace
		project.removeFilePathFromProject(new String[] { c }, false, false, true);
		assertFalse(List.of(project.getFilesInVirtualFolder(new String[] { name })).contains(c));
		EcProjectManager.setNeedsUpdate(name, false);
		EcProjectManager.removeFileFromEclipseProject(name, c);
		assertNull(child(EcVirtualFoldersManager.getProjectChildren(name), c));
		assertFalse(handle.getFile("c.vhd").exists());
		assertTrue(Files.exists(src.resolve("c.vhd")));
		assertTrue(EcProjectManager.needsUpdate(name));
		// a file in a folder
		EcVirtualFolder sub = (EcVirtualFolder) EcVirtualFoldersManager.getVirtualFolder(name, new String[] { name, "rtl", "sub" });
		EcProjectManager.removeFileFromEclipseProject(name, src.resolve("rtl/d.vhd").toString());
		assertEquals(List.of(), sub.getAllChildren());
		// a file with no node: only its link goes
		EcProjectManager.removeFileFromEclipseProject(name, src.resolve("a.v").toString());
		assertFalse(handle.getFile("a.v").exists());
		// a missing file
		EcProjectManager.removeMissingFileFromProject(name, src.resolve("e.vhd").toString());
		assertNull(EcVirtualFoldersManager.getChildByPath(EcProjectManager.getCProject(name), src.resolve("e.vhd").toString()));
		// a missing file after a folder in the tree (updated, not made again), its path with signs of regular expressions
		Path odd = Files.createDirectories(src.resolve("x(2"));
		String m = Files.writeString(odd.resolve("m.vhd"), "").toString();
		project.addFiles(ProjectJobsTest.files(odd, "m.vhd"), new String[0], NPM);
		Files.delete(Path.of(m));
		EcVirtualFoldersManager.updateVirtualFolders(handle, false);
		assertNotNull(EcVirtualFoldersManager.getChildByPath(EcProjectManager.getCProject(name), m));
		EcProjectManager.removeMissingFileFromProject(name, m);
		assertNull(EcVirtualFoldersManager.getChildByPath(EcProjectManager.getCProject(name), m));
	}

	@Test
	void removeAndRenameVirtualFolders() throws Exception {
		String name = "paFolders";
		project(name);
		EcProject project = EcProjectManager.getProject(name);
		EcVirtualFolder rtl = (EcVirtualFolder) EcVirtualFoldersManager.getVirtualFolder(name, new String[] { name, "rtl" });
		// The folder path separator is hidden (""): the folder's full path falls apart into single characters,
		// so the engine finds no folder to rename and the tree stays as it is
		rtl.rename("hw");
		assertEquals("rtl", rtl.getName());
		assertEquals(List.of(name + "/rtl", name + "/rtl/sub"), folders(project));
		// a sub-folder leaves its parent folder
		EcVirtualFolder sub = (EcVirtualFolder) EcVirtualFoldersManager.getVirtualFolder(name, new String[] { name, "rtl", "sub" });
		EcProjectManager.removeVirtualFolderFromEclipseProject(name, new String[] { name, "rtl", "sub" });
		assertFalse(rtl.getAllChildren().contains(sub));
		assertFalse(rtl.getFolderOnly().contains(sub));
		// a top folder leaves the project's tree; the engine drops it when asked
		EcProjectManager.setNeedsUpdate(name, false);
		EcProjectManager.removeVirtualFolderFromEclipseProject(name, new String[] { name, "rtl" });
		assertFalse(EcVirtualFoldersManager.getProjectChildren(name).contains(rtl));
		assertTrue(EcProjectManager.needsUpdate(name));
		project.removeVirtualFolderFromProject(new String[] { name, "rtl" }, "");
		assertEquals(List.of(), folders(project));
		EcProjectManager.removeVirtualFolderFromEclipseProject(name, new String[] { name, "none" });
	}

	/** The engine's folders of the project, but the project itself, as paths. */
	static List<String> folders(EcProject project) {
		List<String> folders = new ArrayList<>();
		for (Object folder : project.getVirtualFoldersInProject()) {
			if (((String[]) folder).length > 1) folders.add(String.join("/", (String[]) folder));
		}
		return folders;
	}
}
