/*
 * Exercises the element layer that sits over the HDL translation units of temporary projects:
 * nodes built by hand or from the engine's ids, their children, line ranges, equality and property
 * sources. It also covers wrappers that place an element under a different parent, the tree the
 * child provider loads from the lightweight model, and the BrowserEditor queries on labels,
 * libraries, files and configuration bindings. ElementChildProvider and BrowserEditor are
 * singletons, and projects are registered by name in one project manager, so every test picks its
 * own project name to keep its state apart from the others. Tests that need units or ports first
 * build the lightweight model of the file with LightweightModelTest.model.
 */
package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.ui.views.properties.IPropertySource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.raltetor.svassist.base.BaseElement;
import com.raltetor.svassist.base.BrowserEditor;
import com.raltetor.svassist.base.CElementFactory;
import com.raltetor.svassist.base.ClassElement;
import com.raltetor.svassist.base.ElementChildProvider;
import com.raltetor.svassist.base.FunctionElement;
import com.raltetor.svassist.core.lightweightmodel.LWEObject;
import com.raltetor.svassist.core.lightweightmodel.LWEObjectUtils;
import com.raltetor.svassist.core.lightweightmodel.LWInstanceEObject;
import com.raltetor.svassist.core.model.EcElementFactory;
import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.EcElementWrraper;
import com.raltetor.svassist.core.model.IEcElement;
import com.raltetor.svassist.core.model.IEcFunction.AccessLevel;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;

/** Elements of the HDL units, their properties, the browser tree and the editor queries. */
@ExtendWith(Equinox.class)
class ElementJobsTest {

	/**
	 * CDT element type codes for the four engine types; elements are built from these ints, and
	 * getType maps them back, as asserted for MODULE in nodesOfAUnit.
	 */
	static final int MODULE = EcElementType.MODULE.getCDTType();
	static final int ENTITY = EcElementType.ENTITY.getCDTType();
	static final int CONFIGURATION = EcElementType.CONFIGURATION.getCDTType();
	static final int DUMMY = EcElementType.DUMMY.getCDTType();

	/** Path of top.vhd in a new HDL project of that name. */
	static Path project(String name) throws Exception {
		// Each call makes a fresh temporary folder, so childRules can create two files both named
		// top.vhd that still have distinct paths.
		Path dir = Files.createTempDirectory("ea");
		// The text has only an entity and an architecture; the units and ports asserted later,
		// such as cfg, W or bus, are not in it, so they come from the model that
		// LightweightModelTest.model builds for the path.
		Path file = Files.writeString(dir.resolve("top.vhd"), "entity top is\nend top;\narchitecture rtl of top is\nbegin\nend rtl;\n");
		EcProjectManager.createProject(name, dir.toString(), null);
		// Every later lookup goes by project name, so a failed registration would break them all;
		// this stops the test at its cause.
		assertNotNull(EcProjectManager.getProject(name));
		return file;
	}

	static ITranslationUnit unit(String name) throws Exception {
		// The unit is found by project name and absolute file path; the tests attach elements to
		// it as children.
		return EcCoreUtilities.getTranslationUnit(name, project(name).toString());
	}

	static List<String> names(ICElement[] elements) {
		// Order is kept, so assertions on these lists check the order of children as well as their
		// names.
		return Arrays.stream(elements).map(ICElement::getElementName).collect(Collectors.toList());
	}

	@Test
	void nodesOfAUnit() throws Exception {
		ITranslationUnit tu = unit("eaUnit");
		// The engine id is passed as a string: "7" parses to the reference tree node 7 checked
		// below, while an id that is not a number yields null.
		IEcElement pkg = EcElementFactory.createNode("pkg", tu, MODULE, "7");
		ClassElement cls = new ClassElement(pkg, "packet", "item");
		// With a null access level the method reports PUBLIC, as asserted below.
		FunctionElement send = new FunctionElement(cls, "send", false, true, false, null);
		// Giving a parent in the constructor appends the element to that parent's children, so cls
		// holds send and then len, in order of creation.
		new BaseElement(cls, "len", DUMMY, 9L);
		pkg.init("2", "6");

		assertArrayEquals(new ICElement[] { pkg }, tu.getChildren());
		assertEquals("pkg", pkg.getName());
		assertEquals(EcElementType.MODULE, pkg.getType());
		assertEquals(7, pkg.getRefTreeNode());
		assertEquals(List.of("send", "len"), names(cls.getChildren()));
		assertEquals(List.of(send), cls.getMethods());
		assertEquals("item", cls.getExtendsFrom());
		assertEquals(AccessLevel.PUBLIC, send.getAccessLevel());
		assertEquals("2", pkg.getStartLineNumber());
		assertEquals("6", pkg.getEndLineNumber());
		assertEquals(2, pkg.getSourceRange().getStartLine());
		// icons: the engine has none for the node; the class and method icon names are hidden strings ("")
		assertNull(pkg.getIconFileName());
		assertEquals("", cls.getIconFileName());
		assertEquals("", send.getIconFileName());
		// rename refuses names holding a hidden character: it is "", every name holds it, so nothing is renamed
		pkg.rename("pkg2");
		assertEquals("pkg", pkg.getName());
	}

	@Test
	void nodeRules() throws Exception {
		ITranslationUnit tu = unit("eaNodes");
		// an engine id that is no number gives no node
		assertNull(EcElementFactory.createNode("bad", tu, MODULE, "x7"));
		// A failed create attaches nothing to the unit.
		assertEquals(0, tu.getChildren().length);
		// lines are taken only when both are given
		BaseElement a = new BaseElement(tu, "a", MODULE, 3L);
		// The start line is empty, so neither line is taken and the end line stays 0 even though
		// "5" was given.
		a.init("", "5");
		assertEquals(0, a.getSourceRange().getEndLine());
		// children by type, removal
		FunctionElement f = new FunctionElement(a, "f", true, false, false, AccessLevel.PROTECTED);
		BaseElement c = new ClassElement(a, "c", null);
		// The filter compares CDT type codes, so the function f is left out and only the class c
		// is returned.
		assertEquals(List.of(c), a.getChildrenOfType(EcElementType.CLASS.getCDTType()));
		a.removeChild(f);
		assertEquals(List.of("c"), names(a.getChildren()));
		assertTrue(a.hasChildren());
		// library elements have the project's path, others their unit's
		assertEquals(tu.getCProject().getPath(), new BaseElement(a, "work", EcElementType.LIBRARY.getCDTType()).getPath());
		// An ordinary element takes its unit's path, unlike the library element above, which takes
		// the project's path.
		assertEquals(tu.getPath(), c.getPath());
		// equality: same name, type, place and parent; the hash is the engine node
		BaseElement twin = new BaseElement(tu, "a", MODULE, 3L);
		// Name, type, node id and parent all match a, yet the two differ because they sit at
		// different places among the unit's children.
		assertNotEquals(a, twin); // the second "a" of the unit
		assertEquals(new BaseElement(null, "n", ENTITY, 5L), new BaseElement(null, "n", ENTITY, 5L));
		assertEquals(5, new BaseElement(null, "n", ENTITY, 5L).hashCode());
		// Only the type differs here, which is enough to make the two unequal.
		assertNotEquals(new BaseElement(null, "n", ENTITY, 5L), new BaseElement(null, "n", MODULE, 5L));
		// without an engine node, equal elements have one hash too
		assertEquals(1, new HashSet<>(List.of(new BaseElement(null, "m", MODULE), new BaseElement(null, "m", MODULE))).size());
	}

	@Test
	void propertiesOfAnElement() throws Exception {
		ITranslationUnit tu = unit("eaProps");
		// BaseElement is its own IPropertySource, so the element is queried directly for
		// properties.
		IPropertySource node = new BaseElement(tu, "top", ENTITY, 5L);
		// the engine names no core properties here and answers "" for a node's property
		assertEquals(0, node.getPropertyDescriptors().length);
		assertEquals("", node.getPropertyValue(IEcElement.TYPE));
		assertSame(node, node.getEditableValue());
		assertFalse(node.isPropertySet(IEcElement.TYPE));
		// With a null parent, the wrapper passes property queries through to the wrapped node and
		// gives the same empty answers.
		EcElementWrraper w = new EcElementWrraper(null, (IEcElement) node);
		assertEquals("", w.getPropertyValue(IEcElement.TYPE));
		assertEquals(0, w.getPropertyDescriptors().length);
		// an element of the lightweight model has no engine node, so no value
		BaseElement lw = CElementFactory.createElement("e", tu, ENTITY, new LWEObject("u#e", "e", null, null));
		// The element is built from an LWEObject whose URI has the form file#element, the same
		// form used with getEObjectFromFragment further down.
		assertNull(lw.getPropertyValue(IEcElement.TYPE));
		assertNull(new EcElementWrraper(null, lw).getNodeProperty(IEcElement.TYPE));
		// An element made without an engine node id gives null as well.
		assertNull(new EcElementWrraper(null, new BaseElement(tu, "d", DUMMY)).getNodeProperty(IEcElement.TYPE));
	}

	@Test
	void elementUnderAnotherParent() throws Exception {
		Path f = project("eaWrapper");
		ITranslationUnit tu = EcCoreUtilities.getTranslationUnit("eaWrapper", f.toString());
		BaseElement top = new BaseElement(tu, "top", MODULE, 1L);
		BaseElement u1 = new BaseElement(top, "u1", MODULE, 3L);
		BaseElement clk = new BaseElement(u1, "clk", DUMMY, 7L);
		// The wrapper pairs an element with a parent other than its own, so wclk reports wu1 as
		// its parent, not u1.
		EcElementWrraper wu1 = new EcElementWrraper(top, u1);
		EcElementWrraper wclk = new EcElementWrraper(wu1, clk);
		assertEquals("clk", wclk.getName());
		assertEquals(EcElementType.DUMMY, wclk.getType());
		assertSame(wu1, wclk.getParent());
		// Children are read from the wrapped element, not from the wrapper.
		assertArrayEquals(u1.getChildren(), wu1.getChildren());
		assertEquals("eaWrapper", wclk.getCProject().getElementName());
		// The path is made of engine node ids from the topmost element down: top 1, u1 3, clk 7.
		// An element with no node id gives an empty array.
		assertArrayEquals(new Long[] { 1L, 3L, 7L }, EcElementWrraper.getFullPath(wclk));
		assertEquals(0, EcElementWrraper.getFullPath(new BaseElement(tu, "x", DUMMY)).length);
		// Wrappers are equal, and hash alike, when both the element and the parent match; the same
		// element under a null parent is a different wrapper.
		assertEquals(new EcElementWrraper(top, u1), wu1);
		assertEquals(new EcElementWrraper(top, u1).hashCode(), wu1.hashCode());
		assertNotEquals(new EcElementWrraper(null, u1), wu1);
		assertFalse(wu1.isVHDLElementType());
		// protocol ports: the names up the chain of wrappers
		EcElementWrraper axi = new EcElementWrraper(null, new BaseElement(null, "axi", DUMMY));
		EcElementWrraper aw = new EcElementWrraper(axi, new BaseElement(null, "aw", DUMMY));
		// The name is built from the element upward through each wrapper parent and joined with
		// underscores: addr, then aw, then axi.
		assertEquals("addr_aw_axi", new EcElementWrraper(aw, new BaseElement(null, "addr", DUMMY)).getFullPathName());
		// URIs from the design unit down, without the file
		LightweightModelTest.model("eaWrapper", f);
		LWEObject d = LWEObjectUtils.getEObjectFromFragment(f + "#top.d");
		// One URI for each level, from the design unit top down to top.d; a null object gives an
		// empty array.
		assertArrayEquals(new String[] { f + "#top", f + "#top.d" }, EcElementWrraper.getVHDLFullPath(d));
		assertEquals(0, EcElementWrraper.getVHDLFullPath(null).length);
		// A wrapper around an element built from a lightweight object counts as a VHDL element,
		// unlike wu1 above.
		assertTrue(new EcElementWrraper(wu1, CElementFactory.createElement("d", null, DUMMY, d)).isVHDLElementType());
	}

	@Test
	void browserTreeChildren() throws Exception {
		Path f = project("eaTree");
		ITranslationUnit tu = EcCoreUtilities.getTranslationUnit("eaTree", f.toString());
		LightweightModelTest.model("eaTree", f);
		ElementChildProvider provider = ElementChildProvider.getInstance();
		// The units come back in model order, and the architecture rtl has the DUMMY type, as the
		// next line checks.
		ICElement[] units = provider.getChildrenForProject("eaTree", "units");
		assertEquals(List.of("top", "rtl", "cfg"), names(units));
		assertEquals(List.of(ENTITY, DUMMY, CONFIGURATION), Arrays.stream(units).map(ICElement::getElementType).collect(Collectors.toList()));
		assertEquals(3, provider.getChildrenForProject("eaTree", "units").length); // attached again, not twice

		assertTrue(provider.hasElements(tu));
		assertEquals(List.of("top", "rtl", "cfg"), names(provider.getUnitChildren(tu)));
		IEcElement top = (IEcElement) tu.getChildren()[0];
		// Called twice: the second call, made after the first has loaded the ports, must still
		// answer true.
		assertTrue(provider.hasChildrenOrLoad(top, "ports"));
		assertTrue(provider.hasChildrenOrLoad(top, "ports"));
		// The entity's ports, in model order.
		assertEquals(List.of("W", "clk", "d", "bus"), names(provider.getParentChildren(top, "ports")));
	}

	@Test
	void childRules() throws Exception {
		Path fa = project("eaKidsA"), fb = project("eaKidsB");
		LightweightModelTest.model("eaKidsA", fa);
		LightweightModelTest.model("eaKidsB", fb);
		ElementChildProvider provider = ElementChildProvider.getInstance();
		// only the project's own units
		for (ICElement unit : provider.getChildrenForProject("eaKidsA", "units")) {
			// Both files are named top.vhd, so this check on the full path shows that no unit of
			// eaKidsB leaks into eaKidsA.
			assertEquals(fa.toString(), ((BaseElement) unit).getFilePath());
		}
		// the kinds asked for are compared with hidden keys, which are "": asking for "" gives nothing
		assertNull(provider.getChildrenForProject("eaKidsA", ""));
		// The same empty kind on a unit also gives null rather than an empty array.
		ITranslationUnit tu = EcCoreUtilities.getTranslationUnit("eaKidsB", fb.toString());
		assertNull(provider.getParentChildren(tu, ""));
		// loadChildren attaches the unit's children and returns them; the first is the entity top.
		IEcElement top = (IEcElement) provider.loadChildren(tu)[0];
		assertFalse(provider.hasChildrenOrLoad(top, ""));
		// no project, no unit, a unit without a model
		assertNull(provider.getChildrenForProject("eaNoSuch", "units"));
		// A null unit is answered with false, not with an exception.
		assertFalse(provider.hasElements(null));
		// other.vhd lies in the same folder, but no model was built for it, so the provider finds
		// no elements.
		Path other = Files.writeString(fb.resolveSibling("other.vhd"), "entity o is\nend o;\n");
		assertFalse(provider.hasElements(EcCoreUtilities.getTranslationUnit("eaKidsB", other.toString())));
	}

	@Test
	void editorQueriesAndLabels() throws Exception {
		Path f = project("eaEditor");
		String path = f.toString();
		ITranslationUnit tu = EcCoreUtilities.getTranslationUnit("eaEditor", path);
		BrowserEditor editor = BrowserEditor.getInstance();
		BaseElement top = new BaseElement(tu, "top", ENTITY, 2L);
		BaseElement cfg = new BaseElement(tu, "cfg", CONFIGURATION, 4L);
		// Labels are grouped by the element's project; getElements returns every labelled element
		// of that project, three here.
		editor.putLabel(top, "red");
		editor.putLabel(new BaseElement(tu, "rtl", DUMMY, 3L), "red");
		editor.putLabel(cfg, "blue");
		assertEquals(3, BrowserEditor.getElements("eaEditor").size());
		// Removing a label drops every element that carries it, so both red elements go and only
		// cfg is left.
		editor.removeLabel("eaEditor", "red");
		assertEquals(Set.of(cfg), BrowserEditor.getElements("eaEditor"));
		assertEquals("eaEditor", BrowserEditor.getProjectName(top));

		EcProjectManager.addLibrary("eaEditor", "work", false);
		EcProjectManager.addLibrary("eaEditor", "ext", true);
		// The file is put into the work library, which getLibraryName then reports for its path.
		EcProjectManager.addFileToLibrary("eaEditor", "work", path);
		EcProjectManager.addToPrevOpenedFiles("eaEditor", path);
		assertEquals("work", editor.getLibraryName("eaEditor", path));
		assertEquals(Set.of("work", "ext"), editor.getLibrariesForProject("eaEditor"));
		assertTrue(editor.isExternalLibrary("eaEditor", "ext"));
		assertFalse(editor.isExternalLibrary("eaEditor", "work"));
		assertArrayEquals(new String[] { path }, editor.getPrevOpenedFiles("eaEditor"));
		assertTrue(editor.isFileInProject("eaEditor", path));
		assertFalse(editor.isFileInProject("eaEditor", f.resolveSibling("none.vhd").toString()));
		// The project holds top.vhd, so the check for VHDL files is true.
		assertTrue(editor.hasVhdlFiles2("eaEditor"));

		// Clearing the browser removes the elements attached to the unit above: top, rtl and cfg.
		editor.clearBrowserContent("eaEditor");
		assertEquals(0, tu.getChildren().length);
	}

	@Test
	void editorQueriesOnUnknownProjectsAndLightweightElements() throws Exception {
		BrowserEditor editor = BrowserEditor.getInstance();
		// An unknown project gives empty or null answers rather than throwing: an empty library
		// name, null for previously opened files and an empty set of libraries.
		assertEquals("", editor.getLibraryName("eaNone", "a.vhd"));
		assertFalse(editor.isFileInProject("eaNone", "a.vhd"));
		assertNull(editor.getPrevOpenedFiles("eaNone"));
		assertEquals(new HashSet<String>(), editor.getLibrariesForProject("eaNone"));
		assertFalse(editor.isExternalLibrary("eaNone", "ext"));
		assertNull(BrowserEditor.getElements("eaNone"));
		assertNull(BrowserEditor.getProjectName(null));
		assertFalse(editor.hasVhdlFiles2("eaNone"));
		editor.clearBrowserContent("eaNone");
		// an element of the lightweight model belongs to its file's project, also through a wrapper
		Path f = Files.createTempDirectory("ea").resolve("lw.vhd");
		// The element gets no unit; its project is found from the file of the lightweight object,
		// which was modelled under eaLwProject.
		BaseElement e = CElementFactory.createElement("top", null, ENTITY, LightweightModelTest.model("eaLwProject", f).getChildren().iterator().next());
		assertEquals("eaLwProject", BrowserEditor.getProjectName(new EcElementWrraper(null, e)));
		editor.putLabel(e, "green");
		assertEquals(Set.of(e), BrowserEditor.getElements("eaLwProject"));
	}

	@Test
	void configurationAndInstanceBinding() throws Exception {
		Path f = project("eaBinding");
		ITranslationUnit tu = EcCoreUtilities.getTranslationUnit("eaBinding", f.toString());
		LightweightModelTest.model("eaBinding", f);
		LWInstanceEObject u1 = (LWInstanceEObject) LWEObjectUtils.getEObjectFromFragment(f + "#rtl.u1");
		BaseElement cfg = CElementFactory.createElement("cfg", tu, CONFIGURATION, LWEObjectUtils.getEObjectFromFragment(f + "#cfg"));
		BaseElement inst = CElementFactory.createElement("u1", cfg, DUMMY, u1);
		BaseElement clk = CElementFactory.createElement("clk", inst, DUMMY, LWEObjectUtils.getEObjectFromFragment(f + "#top.clk"));
		// inst's direct parent is the configuration; clk, whose parent is the instance, gets null
		// even though cfg lies further up.
		assertSame(cfg, BrowserEditor.getParentConfiguration(inst));
		assertNull(BrowserEditor.getParentConfiguration(clk));
		// clk's parent instance is inst; inst, whose parent is a configuration, has none.
		assertSame(inst, BrowserEditor.getParentInstance(clk));
		assertNull(BrowserEditor.getParentInstance(inst));
		// The configuration resolves to the architecture rtl from the model; an instance yields
		// null.
		assertEquals("rtl", BrowserEditor.getArchitecture2(cfg).getName());
		assertNull(BrowserEditor.getArchitecture2(inst));
		// the configurations up the tree: tree of the file (the engine holds none: 0) and key
		Vector<String> refs = new Vector<String>();
		// For each configuration above clk, two entries are appended: a tree number and the
		// configuration's key. One configuration gives two entries.
		BrowserEditor.collectBindingRefs("eaBinding", refs, clk);
		assertEquals(List.of("0", f + "#cfg"), refs);
		// bindings come from the engine's trees: none here
		assertNull(BrowserEditor.findBindingModule("eaBinding", f.getParent().toString(), u1));
		// Without a binding tree from the engine, no bound object is found either.
		assertNull(BrowserEditor.findBoundObject("eaBinding", u1, clk));
		// With no tree to search, the bound instance comes back as an empty string.
		assertEquals("", BrowserEditor.getInstance().getBindInstance("eaBinding", f.getParent().toString(), 5L, true));
	}

	@Test
	void blockDiagramElementsAndTopElement() throws Exception {
		ITranslationUnit tu = unit("eaDiagram");
		BaseElement top = new BaseElement(tu, "top", MODULE, 1L);
		BaseElement u1 = new BaseElement(top, "u1", MODULE, 2L);
		BaseElement clk = new BaseElement(u1, "clk", DUMMY, 3L);
		// getTopElement climbs parents to the root, through a wrapper as well. The root returns
		// itself, and null gives null.
		assertSame(top, BrowserEditor.getTopElement(clk));
		assertSame(top, BrowserEditor.getTopElement(new EcElementWrraper(u1, clk)));
		assertSame(top, BrowserEditor.getTopElement(top));
		assertNull(BrowserEditor.getTopElement(null));
		// the roots of a binding tree come from the engine: none here, none without a tree
		assertTrue(BrowserEditor.getBlockDiagramElements(tu.getCModel(), 5L).isEmpty());
		// A tree id of 0 also gives an empty list, not null.
		assertTrue(BrowserEditor.getBlockDiagramElements(tu.getCModel(), 0L).isEmpty());
	}
}
