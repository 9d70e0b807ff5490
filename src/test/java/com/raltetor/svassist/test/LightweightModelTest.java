/*
 * Builds the in-memory model of one VHDL file through its public constructors and registers it
 * with LWEObjectUtils' static registry. The tests then query it by file path, by project and by
 * URI fragment, read file flags, and turn objects into browser elements and tooltips. model() is
 * the shared fixture and file() gives a fresh path for each call. Because the registry is static
 * and lives for the whole JVM, each test uses its own project name and new temporary files. The
 * Equinox extension runs everything inside the framework.
 */
package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.raltetor.svassist.base.BaseElement;
import com.raltetor.svassist.base.ElementChildProvider;
import com.raltetor.svassist.core.lightweightmodel.LWArchitectureEObject;
import com.raltetor.svassist.core.lightweightmodel.LWConfigurationEObject;
import com.raltetor.svassist.core.lightweightmodel.LWEObject;
import com.raltetor.svassist.core.lightweightmodel.LWEObjectType;
import com.raltetor.svassist.core.lightweightmodel.LWEObjectUtils;
import com.raltetor.svassist.core.lightweightmodel.LWEntityEObject;
import com.raltetor.svassist.core.lightweightmodel.LWGenericEObject;
import com.raltetor.svassist.core.lightweightmodel.LWInstanceEObject;
import com.raltetor.svassist.core.lightweightmodel.LWPortEObject;
import com.raltetor.svassist.core.lightweightmodel.LWProtocolEObject;
import com.raltetor.svassist.core.lightweightmodel.LWResource;
import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.project.EcProjectManager;

/** The lightweight model the native engine hands in, its registry, queries and browser elements. */
@ExtendWith(Equinox.class)
class LightweightModelTest {

	/**
	 * The model of one VHDL file as the engine builds it (every constructor takes the URI first, the name second):
	 * entity top (generic W, ports clk and d, a protocol declaring both), architecture rtl of top, configuration
	 * cfg of top binding rtl, and an instance u1 in rtl.
	 */
	static LWResource model(String project, Path file) {
		// The path string serves as the resource URI and as the prefix of every object URI,
		// "<path>#<name>" or "<path>#<parent>.<name>". For example, /tmp/lw1/Top.vhd gives
		// "/tmp/lw1/Top.vhd#top" and "/tmp/lw1/Top.vhd#top.clk".
		String f = file.toString();
		// The third argument stays false here; fileFlags shows that passing true makes
		// isFileContainsErrors report the file as having errors.
		LWResource res = new LWResource(f, file.getFileName().toString(), false);
		// File path and project name are what getLWRootObject and getProjectLWResources look
		// resources up by.
		res.setFilePath(f);
		res.setProjectName(project);
		// Each object is attached to the parent passed last, so top, rtl and cfg sit under the
		// resource and the ports and generic sit under top.
		LWEntityEObject top = new LWEntityEObject(f + "#top", "top", res);
		new LWGenericEObject(f + "#top.W", "W", top);
		LWPortEObject clk = new LWPortEObject(f + "#top.clk", "clk", LWEObjectType.PORT, top);
		LWPortEObject d = new LWPortEObject(f + "#top.d", "d", LWEObjectType.PORT, top);
		LWProtocolEObject bus = new LWProtocolEObject(f + "#top.bus", "bus", LWEObjectType.PROTOCOL, top);
		// The protocol holds the same port objects; the protocol tooltip test expects one line per
		// declaration, in this order.
		bus.addDeclaration(clk);
		bus.addDeclaration(d);
		LWArchitectureEObject rtl = new LWArchitectureEObject(f + "#rtl", "rtl", res);
		// References are stored as URIs and resolved later through the registry, so they work only
		// once the resource is registered below.
		rtl.setEntity(f + "#top");
		LWInstanceEObject u1 = new LWInstanceEObject(f + "#rtl.u1", "u1", rtl);
		u1.setBindEntity(f + "#top");
		u1.setBindArchitecture(f + "#rtl");
		// The component points at a port URI, and entityQueriesAndReferencesByUri expects
		// getComponent() to resolve to clk.
		u1.setComponent(f + "#top.clk");
		LWConfigurationEObject cfg = new LWConfigurationEObject(f + "#cfg", "cfg", res);
		cfg.setEntity(f + "#top");
		cfg.setArchitecture(f + "#rtl");
		// Registering last lets the references above resolve; a second model of the same path
		// replaces this one, as the next test shows.
		LWEObjectUtils.addLWRootObject(res);
		return res;
	}

	static Path file(String name) throws Exception {
		// Each call makes a new temporary directory, so two calls with the same name give
		// different paths. The text written is a minimal entity, but the model is built by hand,
		// not parsed from it.
		return Files.writeString(Files.createTempDirectory("lw").resolve(name), "entity top is\nend top;\n");
	}

	// the registry
	@Test
	void registryKeepsTheModelOfAFileUntilItsUnitsAreRemoved() throws Exception {
		Path f = file("Top.vhd");
		LWResource res = model("lwRegistry", f);
		// The registry returns the very object registered, not a copy or a rebuilt model.
		assertSame(res, LWEObjectUtils.getLWRootObject(f.toString()));
		assertEquals(Set.of(res), LWEObjectUtils.getProjectLWResources("lwRegistry"));
		// The part before "#" selects the registered file and the part after it selects the object
		// in that file.
		LWEObject top = LWEObjectUtils.getEObjectFromFragment(f + "#top");
		assertEquals("top", top.getName());
		assertEquals(f.toString(), top.getFilePath());
		assertEquals("Top.vhd", top.getFileName());
		assertEquals("lwRegistry", LWEObjectUtils.getProjectNameFromLWEObject(top));

		// Removing the primary units drops the file from the registry and empties the resource's
		// children, so later fragment lookups find nothing.
		LWEObjectUtils.removeVHDLPrimaryUnits(f.toString());
		assertNull(LWEObjectUtils.getLWRootObject(f.toString()));
		assertTrue(res.getChildren().isEmpty());
		assertNull(LWEObjectUtils.getEObjectFromFragment(f + "#top"));
	}

	@Test
	void registryKeysByPathIgnoringCaseAndClearsByProject() throws Exception {
		Path f1 = file("a.vhd"), f2 = file("b.vhd");
		LWResource r1 = model("lwClear", f1), r2 = model("lwClear", f2);
		// The upper-cased path finds the same resource, so keys are compared without regard to
		// case.
		assertSame(r1, LWEObjectUtils.getLWRootObject(f1.toString().toUpperCase()));
		// a new model of the same file replaces the old one
		LWResource again = model("lwClear", f1);
		assertSame(again, LWEObjectUtils.getLWRootObject(f1.toString()));
		// The project's set holds again and r2 but not r1, so replacement removes the old resource
		// from its project too.
		assertEquals(Set.of(again, r2), LWEObjectUtils.getProjectLWResources("lwClear"));
		// Null project or path yields an empty set or null rather than an exception.
		assertTrue(LWEObjectUtils.getProjectLWResources(null).isEmpty());
		assertNull(LWEObjectUtils.getLWRootObject(null));

		// Clearing by project removes every resource of lwClear, so f2's path no longer resolves
		// either.
		LWEObjectUtils.clearProjectResources("lwClear");
		assertTrue(LWEObjectUtils.getProjectLWResources("lwClear").isEmpty());
		assertNull(LWEObjectUtils.getLWRootObject(f2.toString()));
		LWEObjectUtils.removeVHDLPrimaryUnits(f2.toString()); // nothing left: no error
	}

	// queries
	@Test
	void entityQueriesAndReferencesByUri() throws Exception {
		Path f = file("q.vhd");
		String u = f.toString();
		model("lwQueries", f);
		// names() sorts, so the order in which the returned sets iterate does not matter.
		assertEquals(List.of("W"), names(LWEObjectUtils.getGenericsOfEntity(u + "#top")));
		assertEquals(List.of("clk", "d"), names(LWEObjectUtils.getPortsOfEntity(u + "#top")));
		assertEquals(List.of("rtl"), names(LWEObjectUtils.getArchitecturesOfEntity(u + "#top")));
		assertEquals(List.of("cfg"), names(LWEObjectUtils.getConfigurationsOfEntity(u + "#top")));

		// The instance is found by full URI, and its bind and component getters resolve the stored
		// URIs to the registered objects.
		LWInstanceEObject u1 = (LWInstanceEObject) LWEObjectUtils.getLWEObjectByURI(u + "#rtl.u1");
		assertEquals("top", u1.getBindEntity().getName());
		assertEquals("rtl", u1.getBindArchitecture().getName());
		assertEquals("clk", u1.getComponent().getName());
		// No bind configuration was set in model(), so this reference resolves to null.
		assertNull(u1.getBindConfiguration());
		assertEquals("rtl", ((LWConfigurationEObject) LWEObjectUtils.getEObjectFromFragment(u + "#cfg")).getArchitecture().getName());
	}

	@Test
	void fragmentLookupsCheckLevelTypeAndFile() throws Exception {
		Path f = file("r.vhd");
		String u = f.toString();
		model("lwFrag", f);
		// nested objects are found by getEObjectFromFragment, only top level ones as primary objects
		assertEquals("d", LWEObjectUtils.getEObjectFromFragment(u + "#top.d", LWPortEObject.class).getName());
		// Primary lookups see only objects directly under the resource, so the nested port
		// "#top.d" is not found.
		assertNull(LWEObjectUtils.getPrimaryLWEObjectFromFragment(u + "#top.d", LWEObject.class));
		// A kind mismatch gives null: top is an entity, not an architecture, and rtl is not an
		// entity.
		assertNull(LWEObjectUtils.getEObjectFromFragment(u + "#top", LWArchitectureEObject.class));
		assertNull(LWEObjectUtils.getPrimaryLWEObjectFromFragment(u + "#rtl", LWEntityEObject.class));
		assertNull(LWEObjectUtils.getEObjectFromFragment(u + "#none"));
		// "<path>x" names a different, unregistered file, so nothing is found there.
		assertNull(LWEObjectUtils.getEObjectFromFragment(u + "x#top"));
		assertNull(LWEObjectUtils.getEObjectFromFragment(""));
		assertNull(LWEObjectUtils.getLWEObjectByURI(u + "#none"));
		// entity queries on what is no entity
		assertNull(LWEObjectUtils.getPortsOfEntity(u + "#rtl"));
		assertNull(LWEObjectUtils.getGenericsOfEntity(u + "#none"));
		assertTrue(LWEObjectUtils.getArchitecturesOfEntity(null).isEmpty());
		assertTrue(LWEObjectUtils.getConfigurationsOfEntity(u + "#rtl").isEmpty());
		// A null parent gives null; with the entity as parent, the generic is found by its URI.
		assertNull(LWEObjectUtils.getChildLWEobject(null, u + "#top.d"));
		assertEquals("W", LWEObjectUtils.getChildLWEobject(LWEObjectUtils.getEObjectFromFragment(u + "#top"), u + "#top.W").getName());
	}

	@Test
	void fileFlags() throws Exception {
		// A real project over the folder provides the IFile needed by the IFile overloads of the
		// flag queries.
		Path dir = Files.createTempDirectory("lwflags");
		Path f = Files.writeString(dir.resolve("flags.vhd"), "entity e is\nend e;\n");
		EcProjectManager.createProject("lwFlags", dir.toString(), null);
		IProject p = EcProjectManager.getProjectHandle("lwFlags");
		IFile res = p.getFile("flags.vhd");
		String path = f.toString();

		// Before any model is registered, the flags are false and the library list is an empty
		// array, not null.
		assertFalse(LWEObjectUtils.isFFT(res));
		assertFalse(LWEObjectUtils.isScalabilityEnabled(path));
		assertEquals(0, LWEObjectUtils.getExternalLibraries(path).length);
		LWResource lw = model("lwFlags", f);
		// a file whose model holds no external libraries
		assertEquals(0, LWEObjectUtils.getExternalLibraries(path).length);
		// The registry holds this same object, so flags set after registration are seen by every
		// query.
		lw.setExternalLibs(Set.of("ieee"));
		lw.setIsFFT(true);
		lw.setScalabilityEnabled(true);
		assertArrayEquals(new String[] { "ieee" }, LWEObjectUtils.getExternalLibraries(path));
		assertTrue(LWEObjectUtils.isFFT(res));
		assertTrue(LWEObjectUtils.isFFT(path));
		// A child object reports the FFT flag of its file's resource.
		assertTrue(LWEObjectUtils.getEObjectFromFragment(path + "#top.clk").isFFT());
		assertTrue(LWEObjectUtils.isScalabilityEnabled(res));
		assertTrue(LWEObjectUtils.isScalabilityEnabled(path));
		assertFalse(LWEObjectUtils.isFileContainsErrors(path));
		assertFalse(LWEObjectUtils.isFFT((String) null));
		assertFalse(LWEObjectUtils.isScalabilityEnabled((IFile) null));

		// A second resource for the same path replaces the first, so the FFT flag set earlier is
		// gone while the error flag is now true.
		LWResource bad = new LWResource(path, "flags.vhd", true);
		bad.setFilePath(path);
		LWEObjectUtils.addLWRootObject(bad);
		assertTrue(LWEObjectUtils.isFileContainsErrors(path));
		assertFalse(LWEObjectUtils.isFFT(res));
	}

	// browser elements
	@Test
	void objectsBecomeBrowserElementsWithTreeRefsAndTooltips() throws Exception {
		// The model is registered under project lwElements, so that project's browser tree can
		// hold its unit.
		Path f = ElementJobsTest.project("lwElements");
		String u = f.toString();
		model("lwElements", f);
		LWEObject top = LWEObjectUtils.getEObjectFromFragment(u + "#top");
		// Tree references are paired with URIs by position: W gets 11 and clk gets 0, and the
		// third pair, with a null URI, sets nothing.
		LWEObjectUtils.setChildrenTreeNodeRefs(top, new long[] { 11, 0, 13 }, new String[] { u + "#top.W", u + "#top.clk", null });
		assertEquals(11, LWEObjectUtils.getEObjectFromFragment(u + "#top.W").getBrTreeNodeRef());
		assertEquals(0, LWEObjectUtils.getEObjectFromFragment(u + "#top.clk").getBrTreeNodeRef());

		// The element takes its name, its CDT type (mapped from ENTITY), a back reference to the
		// model object and the file path from the object.
		ICElement element = LWEObjectUtils.getICElementFromLWEObject(top);
		assertEquals("top", element.getElementName());
		assertEquals(EcElementType.ENTITY.getCDTType(), element.getElementType());
		assertSame(top, ((BaseElement) element).getXTextRefTreeNode());
		assertEquals(u, ((BaseElement) element).getFilePath());
		// A second call returns the same element, so elements are cached per model object.
		assertSame(element, LWEObjectUtils.getICElementFromLWEObject(top));
		assertNull(LWEObjectUtils.getICElementFromLWEObject(null));
		// the browser's children made again: the element in the tree now
		ElementChildProvider.getInstance().getChildrenForProject("lwElements", "units");
		// The browser's rebuilt children reuse the cached element rather than creating another one
		// for top.
		assertSame(ElementChildProvider.getInstance().getChildrenForProject("lwElements", "units")[0], LWEObjectUtils.getICElementFromLWEObject(top));

		// the tooltip prefixes are hidden strings: they come out as ""
		StringBuilder tip = new StringBuilder();
		LWEObjectUtils.createProtocolToolTip((LWProtocolEObject) LWEObjectUtils.getEObjectFromFragment(u + "#top.bus"), tip);
		// One line per declaration, in the order added, each ending in a newline.
		assertEquals("port clk\nport d\n", tip.toString());
	}

	@Test
	void recordTooltipListsTheFieldsOfNestedRecords() throws Exception {
		Path f = file("rec.vhd");
		String u = f.toString();
		LWResource res = model("lwRec", f);
		// record type inner (x, y), record type outer (a, b of type inner); a signal s of type outer
		LWEObject inner = new LWEObject(u + "#inner", "inner", LWEObjectType.SIGNAL, res);
		new LWEObject(u + "#inner.x", "x", LWEObjectType.SIGNAL, inner);
		new LWEObject(u + "#inner.y", "y", LWEObjectType.SIGNAL, inner);
		LWEObject outer = new LWEObject(u + "#outer", "outer", LWEObjectType.SIGNAL, res);
		new LWEObject(u + "#outer.a", "a", LWEObjectType.SIGNAL, outer);
		LWEObject b = new LWEObject(u + "#outer.b", "b", LWEObjectType.SIGNAL, outer);
		// A field with a record type URI is listed as that type's fields, not as its own children.
		// Tracing s: the type is outer, then a is printed, then b leads to inner, giving x and y.
		// So b's own child x is never printed, and the result is "a\nx\ny\n".
		b.setRecordTypeURI(u + "#inner");
		new LWEObject(u + "#outer.b.x", "x", LWEObjectType.SIGNAL, b);
		// The port has no parent; only its record type URI matters to the tooltip.
		LWPortEObject s = new LWPortEObject(u + "#s", "s", LWEObjectType.PORT, null);
		s.setRecordTypeURI(u + "#outer");
		StringBuilder tip = new StringBuilder();
		LWEObjectUtils.createRecordToolTip(s, tip);
		assertEquals("a\nx\ny\n", tip.toString());
		// A null object appends nothing, so the builder keeps its earlier text.
		LWEObjectUtils.createRecordToolTip(null, tip);
		assertEquals("a\nx\ny\n", tip.toString());
		// a record type in a file that is not loaded: no fields to list
		s.setRecordTypeURI(file("unloaded.vhd") + "#outer");
		LWEObjectUtils.createRecordToolTip(s, tip);
		assertEquals("a\nx\ny\n", tip.toString());
	}

	static List<String> names(Set<? extends LWEObject> objects) {
		// Sorted names make assertions independent of set order.
		return objects.stream().map(LWEObject::getName).sorted().collect(Collectors.toList());
	}
}
