/*
 * Runs protocol-prefix detection, two hierarchy-node classes, the preference store, the automount
 * keep-alive thread and the HDS bridge inside a running Equinox framework. Tests write the shared
 * plug-in preference and change the file extensions of both content types, so saveSharedState
 * records those values before each test and restoreSharedState puts them back after it, whatever
 * order the tests run in. Project-based tests go through the project helper, which creates a
 * workspace project on first use and reopens it later. Results of getCommonPrefixes are compared
 * as sets of joined rows, so row order does not matter.
 */
package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.prefs.Preferences;

import com.raltetor.svassist.common.util.EcContentTypes;
import com.raltetor.svassist.core.EcCorePlugin;
import com.raltetor.svassist.core.hds.HdsUtils;
import com.raltetor.svassist.core.preferences.EcPrefs;
import com.raltetor.svassist.core.utils.EcAutomountHelper;
import com.raltetor.svassist.core.utils.Pair;
import com.raltetor.svassist.core.utils.ProtocolUtils;
import com.raltetor.svassist.hierarchy.HierNode;
import com.raltetor.svassist.hierarchy.tree.HierarchyNode;

/**
 * Protocol detection, the hierarchy tree, preferences, the automount keep-alive and the HDS bridge.
 * Every preference name of the plug-in is hidden and comes out as "": the protocol tags, the
 * underscore-separator flag, the Verilog extensions and the automount flag are all the global
 * preference "". Each test puts back that preference and the content types' extensions.
 */
@ExtendWith(Equinox.class)
class ProtocolHierarchyPrefsTest {

	/**
	 * Instance-scope value before the test, or null when unset; null makes restore remove the key
	 * instead of writing it back.
	 */
	private String savedGlobal;
	/**
	 * Default-scope value before the test, restored the same way as savedGlobal.
	 */
	private String savedDefault;
	/**
	 * Extension specs per content type; restoreSharedState looks a row up by the type's ordinal,
	 * so the rows must be listed in ordinal order.
	 */
	private String[][] savedSpecs;

	@BeforeEach
	void saveSharedState() {
		savedGlobal = InstanceScope.INSTANCE.getNode(EcCorePlugin.PLUGIN_ID).get("", null);
		savedDefault = DefaultScope.INSTANCE.getNode(EcCorePlugin.PLUGIN_ID).get("", null);
		savedSpecs = new String[][] { specs(EcContentTypes.SV_SOURCE), specs(EcContentTypes.SV_HEADER) };
	}

	@AfterEach
	void restoreSharedState() throws CoreException {
		restore(InstanceScope.INSTANCE.getNode(EcCorePlugin.PLUGIN_ID), savedGlobal);
		restore(DefaultScope.INSTANCE.getNode(EcCorePlugin.PLUGIN_ID), savedDefault);
		// Each type first loses every extension it has now, then gets the saved ones back; adding
		// the saved specs alone would keep any extension a test introduced.
		for (EcContentTypes type : EcContentTypes.values()) {
			IContentType contentType = Platform.getContentTypeManager().getContentType(type.getId());
			for (String spec : specs(type)) {
				contentType.removeFileSpec(spec, IContentType.FILE_EXTENSION_SPEC);
			}
			for (String spec : savedSpecs[type.ordinal()]) {
				contentType.addFileSpec(spec, IContentType.FILE_EXTENSION_SPEC);
			}
		}
	}

	// ---- protocol detection

	@Test
	void protocolPrefixesOfPortNames() {
		// Rows are port, prefix and tag: each port whose name holds a tag and shares its prefix
		// with another port gives one row, and clk matches no tag, so it gives none.
		EcPrefs.setPreferenceValue("", new String[] { "axi", "apb" }, "");
		String[][] result = ProtocolUtils.getCommonPrefixes(
				new String[] { "m_axi_awvalid", "m_axi_awready", "s_apb_psel", "s_apb_pready", "clk" });
		assertEquals(Set.of("m_axi_awvalid m_axi axi", "m_axi_awready m_axi axi", "s_apb_psel s_apb apb",
				"s_apb_pready s_apb apb"), rows(result));
	}

	@Test
	void protocolNeedsATagAndTwoPortsSharingIt() {
		EcPrefs.setPreferenceValue("", new String[0], "");
		// With no tags the result is null, even though both ports share m_axi.
		assertNull(ProtocolUtils.getCommonPrefixes(new String[] { "m_axi_a", "m_axi_b" }));
		EcPrefs.setPreferenceValue("", new String[] { "AXI" }, "");
		// A tag needs two ports under one prefix: m_axi and s_axi each hold a single port, so
		// nothing is found.
		assertNull(ProtocolUtils.getCommonPrefixes(new String[] { "m_axi_a", "s_axi_b", "clk" }));
		// Tag AXI matches M_Axi, and each row keeps the port's own spelling for the prefix and the
		// tag's spelling for the tag.
		assertEquals(Set.of("M_Axi_a M_Axi AXI", "M_Axi_b M_Axi AXI"),
				rows(ProtocolUtils.getCommonPrefixes(new String[] { "M_Axi_a", "M_Axi_b" })));
		// The Vector overload fills the given map keyed by port name; the null and empty entries
		// end up with no key.
		Vector<String> ports = new Vector<String>(Arrays.asList("m_axi_a", null, "", "m_axi_b"));
		Map<String, Pair<String, String>> found = new HashMap<String, Pair<String, String>>();
		ProtocolUtils.getCommonPrefixes(ports, found);
		assertEquals(Set.of("m_axi_a", "m_axi_b"), found.keySet());
	}

	@Test
	void protocolPrefixEndsAtUnderscoreWhenUnderscoreSeparates() {
		// the separator flag is the first value of the same preference "" as the tags
		String[] ports = { "m_axis_a", "m_axis_b", "m_axi_c", "m_axi_d" };
		// With the flag false the prefix ends right after the tag, so m_axis_a gives m_axi just
		// like m_axi_c, and all four ports share one prefix.
		EcPrefs.setPreferenceValue("", new String[] { "false", "axi" }, "");
		assertEquals(Set.of("m_axis_a m_axi axi", "m_axis_b m_axi axi", "m_axi_c m_axi axi", "m_axi_d m_axi axi"),
				rows(ProtocolUtils.getCommonPrefixes(ports)));
		// With the flag true the prefix runs on to the next underscore, so m_axis and m_axi become
		// two prefixes of two ports each.
		EcPrefs.setPreferenceValue("", new String[] { "true", "axi" }, "");
		assertEquals(Set.of("m_axis_a m_axis axi", "m_axis_b m_axis axi", "m_axi_c m_axi axi", "m_axi_d m_axi axi"),
				rows(ProtocolUtils.getCommonPrefixes(ports)));
		// Only m_axi_c and m_axi_d contain axi_, since m_axis_ has an s before its underscore, and
		// the prefix m_axi_ includes the tag's own underscore.
		EcPrefs.setPreferenceValue("", new String[] { "true", "axi_" }, "");
		assertEquals(Set.of("m_axi_c m_axi_ axi_", "m_axi_d m_axi_ axi_"),
				rows(ProtocolUtils.getCommonPrefixes(ports)));
	}

	// ---- hierarchy tree

	@Test
	void hierarchyNodeFindsNodesByHierId() {
		// Each node is built with its parent, which lists it as a child in creation order, as
		// getChildren shows for u.
		HierarchyNode root = new HierarchyNode("top", null);
		HierarchyNode u = new HierarchyNode("u", root);
		HierarchyNode v = new HierarchyNode("v", u);
		HierarchyNode w = new HierarchyNode("w", u);
		// getHierChild resolves a full hierarchical ID from any node, not only among descendants:
		// from v it finds its sibling w, and from w it finds its parent and the root.
		assertSame(w, v.getHierChild(w.getHierId()));
		assertSame(u, w.getHierChild(u.getHierId()));
		assertSame(root, w.getHierChild(root.getHierId()));
		assertSame(v, u.getChild("v"));
		assertNull(u.getChild("x"));
		// ux names no node, so the lookup gives null.
		assertNull(root.getHierChild("ux"));
		assertEquals(List.of(v, w), u.getChildren());
	}

	@Test
	void hierNodeFindsFirstLevelNodesByHierId() {
		// From a deeper node, HierNode resolves an ID one level below the root, and "." gives the
		// root itself.
		HierNode root = new HierNode("top", null);
		HierNode u = new HierNode("u", root);
		HierNode v = new HierNode("v", u);
		assertSame(u, v.getHierChild(u.getHierId()));
		assertSame(root, v.getHierChild("."));
		assertSame(v, u.getChild("v"));
		assertNull(root.getHierChild("x"));
		// the pattern splitting a hierarchical ID is hidden: split("") cuts it into characters, so
		// the separator of a deeper ID becomes a step of its own
		assertEquals("u.v", v.getHierId());
		assertNull(root.getHierChild(v.getHierId()));
	}

	// ---- preferences

	@Test
	void preferencesOfAProjectAndTheGlobalScope() throws Exception {
		// A plain workspace project is enough, since project values are kept in its .settings
		// folder.
		IProject project = project("lbPrefsJob");
		// A String[] value is stored as several values and read back the same way, keeping the
		// space inside "b c" as part of one value.
		EcPrefs.setPreferenceValue("lbJob", new String[] { "a", "b c" }, "");
		EcPrefs.setPreferenceValue("lbJob", "p", project.getName());
		assertArrayEquals(new String[] { "a", "b c" }, EcPrefs.getPreferenceValues("lbJob", ""));
		assertArrayEquals(new String[] { "p" }, EcPrefs.getPreferenceValues("lbJob", project.getName()));
		// kept with the Eclipse preferences of the workspace and of the project
		assertNotNull(InstanceScope.INSTANCE.getNode(EcCorePlugin.PLUGIN_ID).get("lbJob", null));
		Properties stored = new Properties();
		// Reads the project's preference file directly, in the Properties format, to show the
		// value reached disk under the plug-in ID.
		try (InputStream in = project.getFolder(".settings").getFile(EcCorePlugin.PLUGIN_ID + ".prefs").getContents()) {
			stored.load(in);
		}
		assertEquals("p", stored.getProperty("lbJob"));
		// Closing and reopening the project shows the project value survives a reopen.
		project.close(null);
		project.open(null);
		assertArrayEquals(new String[] { "p" }, EcPrefs.getPreferenceValues("lbJob", project.getName()));
	}

	@Test
	void defaultsAndTheUserStoreListener() throws Exception {
		IProject project = project("lbPrefsDefaults");
		// A default reaches both a project and the global scope while neither has its own value.
		EcPrefs.setDefaultPreferenceValue("lbDef", new String[] { "d" }, "");
		assertArrayEquals(new String[] { "d" }, EcPrefs.getPreferenceValues("lbDef", project.getName()));
		assertArrayEquals(new String[] { "d" }, EcPrefs.getPreferenceValues("lbDef", ""));
		// a global value becomes the default of every scope (the user-store listener)
		EcPrefs.setPreferenceValue("lbDef", "g", "");
		assertArrayEquals(new String[] { "g" }, EcPrefs.getPreferenceValues("lbDef", project.getName()));
		// a project value stays in its project
		EcPrefs.setPreferenceValue("lbDef", "p", project.getName());
		assertArrayEquals(new String[] { "p" }, EcPrefs.getPreferenceValues("lbDef", project.getName()));
		assertArrayEquals(new String[] { "g" }, EcPrefs.getPreferenceValues("lbDef", ""));
		// After reloading the definitions, a new global value still answers for a name that is no
		// project, as lbPrefsNoProject is never created.
		EcPrefs.loadPreferenceDefinitions();
		EcPrefs.setPreferenceValue("lbDef", new String[] { "g2", "h" }, "");
		assertArrayEquals(new String[] { "g2", "h" }, EcPrefs.getPreferenceValues("lbDef", "lbPrefsNoProject"));
	}

	@Test
	void globalVerilogExtensionsSetTheContentTypes() throws Exception {
		// the extensions preference is hidden (""): setting "" globally synchronizes the content types
		EcPrefs.setPreferenceValue("", new String[] { ".v", "sv" }, "");
		// The leading dot is dropped; the specs are sorted because the order getFileSpecs returns
		// is not fixed.
		assertArrayEquals(new String[] { "sv", "v" }, sorted(specs(EcContentTypes.SV_SOURCE)));
		assertArrayEquals(new String[] { "sv", "v" }, sorted(specs(EcContentTypes.SV_HEADER)));
		assertTrue(Arrays.asList(EcContentTypes.SV_SOURCE.getId(), EcContentTypes.SV_HEADER.getId())
				.contains(Platform.getContentTypeManager().findContentTypeFor("a.sv").getId()));
		// A project value for the same key and a global value of another key leave the extensions
		// as they were.
		EcPrefs.setPreferenceValue("", "vh", project("lbPrefsExt").getName());
		EcPrefs.setPreferenceValue("lbExt", "vhd", "");
		assertArrayEquals(new String[] { "sv", "v" }, sorted(specs(EcContentTypes.SV_SOURCE)));
		// Called directly, it replaces the extensions: ".svh" loses its dot while a lone "." is
		// kept as it is.
		EcPrefs.synchronizeVerilogExtensions(new String[] { ".svh", "." });
		assertArrayEquals(new String[] { ".", "svh" }, sorted(specs(EcContentTypes.SV_HEADER)));
	}

	@Test
	void savePreferencesWritesTheGlobalScopeAsTcl() throws Exception {
		// A fresh temporary directory, passed as the second argument too, so each run writes its
		// own file.
		java.nio.file.Path dir = Files.createTempDirectory("lbSave");
		EcPrefs.setPreferenceValue("lbSave", new String[] { "a b", "c" }, "");
		EcPrefs.setPreferenceValue("lbSave", "p", project("lbPrefsSave").getName());
		EcPrefs.savePreferences(dir.resolve("prefs.tcl").toString(), dir.toString());
		List<String> lines = Files.readAllLines(dir.resolve("prefs.tcl"));
		// the version comes from the engine and the scope saved is hidden: "" (global)
		assertEquals("# ", lines.get(0));
		// Each line is a key followed by its values, and a value holding a space is wrapped in Tcl
		// braces.
		assertTrue(lines.contains("lbSave {a b} c"), lines.toString());
	}

	// ---- automount keep-alive

	@Test
	void automountThreadRunsWhileMountPointsAreKept() throws Exception {
		EcPrefs.setPreferenceValue("", "true", "");
		try {
			// Adding mount points for a task starts the keep-alive thread, which
			// awaitAutomountThread finds by its stack frames.
			EcAutomountHelper.addMountPoints("lbTask", new String[] { "/tmp" });
			Thread thread = awaitAutomountThread(true);
			// Removing the only task lets the thread end; join waits up to five seconds before the
			// check.
			EcAutomountHelper.removeMountPoints("lbTask");
			thread.join(5000);
			assertFalse(thread.isAlive());
		} finally {
			// Removes the task again even when an assertion failed, so the thread does not outlive
			// the test.
			EcAutomountHelper.removeMountPoints("lbTask");
		}
	}

	@Test
	void automountThreadStopsWithTheLastTaskOrWhenDisabled() throws Exception {
		// With an empty value list the thread still starts further down, unlike after "false" at
		// the end of this test.
		EcPrefs.setPreferenceValue("", new String[0], "");
		try {
			// An empty task name and a null mount list are both added without a thread appearing.
			EcAutomountHelper.addMountPoints("", new String[] { "/tmp" });
			EcAutomountHelper.addMountPoints("lbTaskA", null);
			assertNull(awaitAutomountThread(false));
			EcAutomountHelper.addMountPoints("lbTaskA", new String[] { "/tmp" });
			Thread thread = awaitAutomountThread(true);
			// A second task keeps the same thread running after the first is removed; join(500) is
			// a short wait during which it must not end.
			EcAutomountHelper.addMountPoints("lbTaskB", new String[] { "/var" });
			EcAutomountHelper.removeMountPoints("lbTaskA");
			thread.join(500);
			assertSame(thread, awaitAutomountThread(true));
			EcAutomountHelper.removeMountPoints("lbTaskB");
			thread.join(5000);
			assertFalse(thread.isAlive());
			// automount switched off: the thread ends by itself
			EcPrefs.setPreferenceValue("", "false", "");
			EcAutomountHelper.addMountPoints("lbTaskC", new String[] { "/tmp" });
			assertNull(awaitAutomountThread(false));
		} finally {
			EcAutomountHelper.removeMountPoints("lbTaskA");
			EcAutomountHelper.removeMountPoints("lbTaskB");
			EcAutomountHelper.removeMountPoints("lbTaskC");
		}
	}

	// ---- HDS bridge

	@Test
	void hdsHandlersCallTheHandedInSubclass() {
		// HdsUtils holds one static instance that the subclass constructor sets, so clearing it
		// first lets getInstance be checked as null before construction.
		Hds.clear();
		assertNull(HdsUtils.getInstance());
		Hds hds = new Hds();
		assertSame(hds, HdsUtils.getInstance());
		// Each public handler reaches the matching protected method of the instance, which Hds
		// records in call order.
		HdsUtils.getInstance().createAddFilesProjectHandler("a.lts", "/foundry", "/proj");
		HdsUtils.getInstance().evaluateTclHandler("set x 1");
		HdsUtils.getInstance().crossRefHandler("top.v", 12);
		assertEquals(List.of("add a.lts /foundry /proj", "tcl set x 1", "xref top.v 12"), hds.calls);
	}

	/** The smallest subclass, as the HDS plug-in hands it in. */
	static class Hds extends HdsUtils {
		/**
		 * One line per recorded call, in call order.
		 */
		final List<String> calls = new ArrayList<String>();

		Hds() {
			// Sets the protected static field that HdsUtils.getInstance returns.
			instance = this;
		}

		static void clear() {
			instance = null;
		}

		protected void crossReference(String filename, int lineNum) {
			calls.add("xref " + filename + " " + lineNum);
		}

		protected void addFilesProject(String ltsFile, String foundryDir, String projDir) {
			calls.add("add " + ltsFile + " " + foundryDir + " " + projDir);
		}

		/**
		 * This and the remaining empty overrides are needed by the subclass but not driven by the
		 * test.
		 */
		public void performCreateAddFilesProject(String ltsFile, String foundryDir, String projDir) {
		}

		protected void refreshState() {
		}

		protected void evaluateTcl(String tclStr) {
			calls.add("tcl " + tclStr);
		}

		protected IResource resolveResource(String path) {
			return null;
		}

		protected void processFiles(Vector<String> filePathList) {
		}

		protected void releaseResources() {
		}
	}

	// ---- helpers

	private static Set<String> rows(String[][] result) {
		// Joins each row with spaces into a set, so duplicates collapse and order is ignored;
		// result must not be null.
		Set<String> rows = new HashSet<String>();
		for (String[] row : result) {
			rows.add(String.join(" ", row));
		}
		return rows;
	}

	private static IProject project(String name) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		// The project is created only once per name, at a fresh temporary directory holding top.v,
		// so tests can reuse a name; open runs either way because an existing project may be
		// closed.
		if (!project.exists()) {
			IProjectDescription description = workspace.newProjectDescription(name);
			java.nio.file.Path dir = Files.createTempDirectory(name);
			Files.writeString(dir.resolve("top.v"), "module top; endmodule\n");
			description.setLocation(new Path(dir.toString()));
			project.create(description, null);
		}
		project.open(null);
		return project;
	}

	private static String[] specs(EcContentTypes type) {
		return Platform.getContentTypeManager().getContentType(type.getId()).getFileSpecs(IContentType.FILE_EXTENSION_SPEC);
	}

	private static String[] sorted(String[] values) {
		// Sorts in place and returns the same array, for use inside an assertion.
		Arrays.sort(values);
		return values;
	}

	private static void restore(Preferences node, String value) {
		// Removing rather than writing null restores a key that was unset before the test.
		if (value == null) {
			node.remove("");
		} else {
			node.put("", value);
		}
	}

	/** The thread of the automount task, once it is (alive) or is not (!alive) there; else the last seen. */
	private static Thread awaitAutomountThread(boolean alive) throws InterruptedException {
		Thread found = null;
		// Polls up to 50 times at 100 ms, about five seconds, for a thread with a frame of
		// EcAutomountHelper or of any class whose name starts with it, such as nested ones.
		for (int i = 0; i < 50; i++) {
			found = null;
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : entry.getValue()) {
					if (frame.getClassName().startsWith(EcAutomountHelper.class.getName())) {
						found = entry.getKey();
					}
				}
			}
			// Returns as soon as presence matches the wanted state; after the last try it returns
			// what the final scan found, which the callers then assert on.
			if ((found != null) == alive) {
				return found;
			}
			Thread.sleep(100);
		}
		return found;
	}
}
