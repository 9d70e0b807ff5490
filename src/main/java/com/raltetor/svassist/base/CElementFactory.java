package com.raltetor.svassist.base;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.lightweightmodel.LWEObject;
import com.raltetor.svassist.core.lightweightmodel.LWEObjectType;
import com.raltetor.svassist.core.lightweightmodel.LWEObjectUtils;
import com.raltetor.svassist.core.lightweightmodel.LWResource;
import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.EcElementWrraper;
import com.raltetor.svassist.core.model.IEcElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;

/**
 * Creates the BaseElements of the lightweight model objects: the design units
 * of a translation unit and the children of an element.
 */
public class CElementFactory {

	private static CElementFactory instance = null;

	public static CElementFactory getInstance() {
		if (instance == null) {
			instance = new CElementFactory();
		}
		return instance;
	}

	/**
	 * Load the design units of the translation unit as its children.
	 * 
	 * @param tu
	 */
	public void loadChildren(ITranslationUnit tu) {
		createChildren(getResource(tu), tu);
	}

	/**
	 * Attach the design units of the translation unit to the project.
	 * 
	 * @param cp
	 * @param tu
	 */
	public void attachUnit(ICProject cp, ITranslationUnit tu) {
		createChildren(getResource(tu), cp);
	}

	/**
	 * Load the children of an element from its lightweight model object.
	 * 
	 * @param element - element to load
	 * @param wantedType - kind of children asked for
	 * @param recursive - load the children of the children too
	 * @param brTreeNodeRef - browser tree node of the element, 0 if unknown
	 * @param childRefs - browser tree nodes of the children, may be null
	 * @param childUris - URIs of the children, same order as childRefs
	 * @return true if children were loaded
	 */
	public boolean loadElement(IEcElement element, String wantedType, boolean recursive,
			long brTreeNodeRef, long[] childRefs, String[] childUris) {
		if (element == null || ElementChildProvider.hiddenKeyA.equals(wantedType)) {
			return false;
		}
		if (element instanceof EcElementWrraper) {
			element = ((EcElementWrraper) element).getObject();
		}
		LWEObject lwObject = element.getXTextRefTreeNode();
		if (lwObject == null) {
			return false;
		}
		if (brTreeNodeRef != 0) {
			lwObject.setBrTreeNodeRef(brTreeNodeRef);
		}
		LWEObjectUtils.setChildrenTreeNodeRefs(lwObject, childRefs, childUris);
		boolean loaded = false;
		for (BaseElement child : createChildren(lwObject, element)) {
			loaded = true;
			if (recursive) {
				loadElement(child, wantedType, true, 0L, null, null);
			}
		}
		return loaded;
	}

	/**
	 * Create the element of a lightweight model object.
	 * 
	 * @param name
	 * @param parent - may be null
	 * @param cdtType - CDT element type code
	 * @param lwObject
	 * @return BaseElement
	 */
	public static BaseElement createElement(String name, ICElement parent, int cdtType, LWEObject lwObject) {
		return new BaseElement(parent, name, cdtType, lwObject);
	}

	/**
	 * Get the CDT element type code for a lightweight model object type.
	 * 
	 * @param type
	 * @return int
	 */
	public static int getElementType(LWEObjectType type) {
		if (type == LWEObjectType.ENTITY) {
			return EcElementType.ENTITY.getCDTType();
		}
		if (type == LWEObjectType.CONFIGURATION) {
			return EcElementType.CONFIGURATION.getCDTType();
		}
		if (type == LWEObjectType.MODULE) {
			return EcElementType.MODULE.getCDTType();
		}
		return EcElementType.DUMMY.getCDTType();
	}

	private static LWResource getResource(ITranslationUnit tu) {
		if (tu == null || tu.getResource() == null) {
			return null;
		}
		return LWEObjectUtils.getLWRootObject(EcEclipseUtils.getPath(tu.getResource()));
	}

	private static List<BaseElement> createChildren(LWEObject lwObject, ICElement parent) {
		List<BaseElement> created = new ArrayList<BaseElement>();
		if (lwObject == null) {
			return created;
		}
		for (LWEObject child : lwObject.getChildren().toArray(new LWEObject[0])) {
			created.add(createElement(child.getName(), parent, getElementType(child.getType()), child));
		}
		return created;
	}
}
