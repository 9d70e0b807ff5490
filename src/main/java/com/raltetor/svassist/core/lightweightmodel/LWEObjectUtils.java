package com.raltetor.svassist.core.lightweightmodel;

import com.raltetor.svassist.base.CElementFactory;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;

public class LWEObjectUtils {

	/** Map of LWResource files keyed by normalized file path.
	 * This map is updated only through addLWRootObject(LWResource lwrootobject) and removeLWRootObject(LWResource resource).  
	 */
	private static Map<String,LWResource> lwRootObjects = new ConcurrentHashMap<String,LWResource>();
	
	 
	/**
	 * Finds the object from primary object.
	 * 
	 * @param uri the uri
	 * @return the LWE object by uri
	 */
	public static LWEObject getLWEObjectByURI(String uri) {
		LWEObject foundObject = null;
		for(LWEObject obj : lwRootObjects.values()){
			foundObject = findChildByURI(obj, uri, foundObject);
			if(foundObject != null){
				break;
			}
		}
		return foundObject;
	}

	/**
	 * finds the children associated with LWE object.
	 * 
	 * @param lwObject the lw object
	 * @param uri the uri
	 * @param foundObject the found object
	 * @return the found object, or null
	 */
	private static LWEObject findChildByURI(LWEObject lwObject, String uri, LWEObject foundObject) {
		if(foundObject != null){
			return foundObject;
		}
		for(LWEObject child : lwObject.getChildren()){
			if(uri.equals(child.getURI())){
				foundObject = child;
			}
			foundObject = findChildByURI(child, uri, foundObject);
			if(foundObject != null){
				break;
			}
		}
		return foundObject;
	}
	
	/**
	 * Gets the top level object with the given uri if it is of the given type.
	 * 
	 * @param uri the uri
	 * @param objectType the expected type
	 * @return the primary l wE object from fragment
	 */
	public static LWEObject getPrimaryLWEObjectFromFragment(String uri, Class<?> objectType) {
		LWEObject entityObject = getTopLevelLWEObjectByURI(uri);
		if (objectType.isInstance(entityObject)) {
			return entityObject;
		}
		return null;
	}
	
	/**
	 * gets all the architectures associated to the entity.
	 * 
	 * @param entityName the entity name
	 * @return the architectures of entity
	 */public static Set<LWEObject> getArchitecturesOfEntity(String entityName){
		Set<LWEObject> archs = new LinkedHashSet<LWEObject>();
		if(entityName == null){
			return archs;
		}
		archs = new HashSet<LWEObject>();
		for(LWResource res : lwRootObjects.values()){
			if(res == null ){
				continue;
			}
			Set<LWEObject> list = res.getArchitectures(entityName) ;
			if(list != null){
				archs.addAll(list);
			}
		}
		return archs;
	}
	 
	/**
	 * gets all the configurations associated to the entity.
	 * 
	 * @param entityName the entity name
	 * @return the configurations of entity
	 */
	public static Set<LWEObject> getConfigurationsOfEntity(String entityName) {
		Set<LWEObject> configs = new LinkedHashSet<LWEObject>();
		if (entityName == null) {
			return configs;
		}
		configs = new HashSet<LWEObject>();
		for (LWResource res : lwRootObjects.values()) {
			if (res == null) {
				continue;
			}
			Set<LWEObject> list = res.getConfigurations(entityName);
			if (list != null) {
				configs.addAll(list);
			}
		}
		return configs;
	}

	/**
	 * gets all the generics of the entity.
	 * 
	 * @param entityName the entity name
	 * @return the generics of entity
	 */
	public static Set<LWGenericEObject> getGenericsOfEntity(String entityName){
		Set<LWGenericEObject> generics = new LinkedHashSet<LWGenericEObject>();
		final LWEObject entity = getTopLevelLWEObjectByURI(entityName);
		if(!(entity instanceof LWEntityEObject)){
			return null;
		}
		for(LWEObject child : entity.getChildren()){
			if (child instanceof LWGenericEObject) {
				generics.add((LWGenericEObject) child);
			}
		}
		return generics;
	}
	
	/**
	 * gets all the ports of the entity.
	 * 
	 * @param entityName the entity name
	 * @return the ports of entity
	 */
	public static Set<LWPortEObject> getPortsOfEntity(String entityName) {
		Set<LWPortEObject> ports = new LinkedHashSet<LWPortEObject>();
		final LWEObject entity = getTopLevelLWEObjectByURI(entityName);
		if (!(entity instanceof LWEntityEObject)) {
			return null;
		}
		for (LWEObject child : entity.getChildren()) {
			if (child instanceof LWPortEObject) {
				ports.add((LWPortEObject) child);
			}
		}
		return ports;
	}
	
	/**
	 * Can be used when the parent objects refer to the child objects outside their own file (using fragment uri).
	 * Returns the found object only if it is of the expected type.
	 * 
	 * @param uri the uri
	 * @param expectedType the expected type
	 * @return the e object from fragment
	 */
	public static LWEObject getEObjectFromFragment(String uri, Class<?> expectedType) {
		LWEObject foundObject = getEObjectFromFragment(uri);
		if(expectedType.isInstance(foundObject)){
			return foundObject;
		}
		return null;
	}

	/**
	 * Gets the e object from fragment.
	 * 
	 * @param uri the uri
	 * @return the e object from fragment
	 */
	public static LWEObject getEObjectFromFragment(String uri) {
		try {
			if (uri == null || uri.isEmpty()) {
				return null;
			}
			LWResource resource = getLWRootObject(EcEclipseUtils.getFilePathFromEObjectURI(uri));
			if (resource == null) {
				return null;
			}

			LWEObject object = getTopLevelLWEObjectByURI(uri);
			if (object != null) {
				return object;
			}

			for (LWEObject lwObject : resource.getChildren()) {
				LWEObject descObject = findDescendantByURI(lwObject, uri);
				if (descObject != null) {
					return descObject;
				}
			}

		} catch (Exception oEx) {
			EcLog.exception(oEx);
		}
		return null;
	}

	/** Recursively identifies and returns a descendant based on its URI.
	 * 
	 * @param lwObject
	 * @param uri to search its descendant
	 * @return the descendant, or null
	 */
	private static LWEObject findDescendantByURI(LWEObject lwObject, String uri){
		LWEObject foundObject = null;
		for(LWEObject child : lwObject.getChildren()){
			if(child.getURI().equals(uri)){
				foundObject = child;
				break;
			} else {
				foundObject = findDescendantByURI(child, uri);
				if(foundObject != null){
					break;
				}
			}
		}
		return foundObject;
	}
	
	/**
	 * gets the LWResource object by uri.
	 * 
	 * @param uri the uri
	 * @return the LW resource from uri
	 */
	private static LWResource getLWResourceFromURI(String uri) {
		if (uri == null || uri.isEmpty()) {
			return null;
		}
		String filePath = EcEclipseUtils.getFilePathFromEObjectURI(uri);
		return getLWRootObject(filePath);
	}

	/**
	 * gets the primary object by uri.
	 * 
	 * @param uri the uri
	 * @return the top level l wE object by uri
	 */
	private static LWEObject getTopLevelLWEObjectByURI(String uri) {
		try {
			LWResource resource = getLWResourceFromURI(uri);
			if (resource == null) {
				return null;
			}
			for (LWEObject lwObject : resource.getChildren()) {
				if (lwObject.getURI().equals(uri)) {
					return lwObject;
				}
			}
		} catch (Exception oEx) {
			EcLog.exception(oEx);
		}
		return null;
	}
	
	/**
	 * Get LWResource associated with the file path.
	 *
	 * @param filePath the file path
	 * @return the LW root object
	 */
	public static LWResource getLWRootObject(String filePath) {
		if (filePath == null) {
			return null;
		}
		filePath = normalize(filePath);
		if (!Platform.getOS().equals(encodedStrings[2])) {
			filePath = filePath.toLowerCase();
		}
		return lwRootObjects.get(filePath);
	}

	/**
	 * Gets the project LW resources.
	 *
	 * @return the project LW resources
	 */
	public static Set<LWResource> getProjectLWResources(String projectName) {
		Set<LWResource> resources = new HashSet<LWResource>();
		try {
			if (projectName == null) {
				return resources;
			}
			for (final LWResource resource : lwRootObjects.values()) {
				String proName = "";
				if (resource == null) {
					continue;
				}
				proName = resource.getProjectName();
				if (projectName.equals(proName)) {
					resources.add(resource);
				}

			}
		} catch (Exception oEx) {
			EcLog.exception(oEx);
		}
		return resources;
	}

	/**
	 * Identifies and returns the project name from a given LWEObject.
	 * 
	 * @param lwObject the lw object
	 * @return the project name from l wE object
	 */
	public static String getProjectNameFromLWEObject(LWEObject lwObject) {
		String projectName = "";
		try {
			LWEObject currentObject = lwObject;
			while (!(currentObject instanceof LWResource) && currentObject != null) {
				currentObject = currentObject.getParent();
			}
			if (currentObject == null) {
				return projectName;
			} else {
				final LWResource resource = (LWResource) currentObject;
				projectName = (resource).getProjectName();
			}

		} catch (Exception oEx) {
			EcLog.exception(oEx);
		}
		return projectName;
	}

	/**
	 * clear the lwobjects from the project.
	 * 
	 * @param projectName the project name
	 */
	public static void clearProjectResources(String projectName) {
		try {
			Set<LWResource> resources = getProjectLWResources(projectName);
			for(final LWResource res:resources)
			{
				res.dispose();
			}
		} catch (Exception oEx) {
			EcLog.exception(oEx);
		}
	}

	/**
	 * Removes LWResource from main map.
	 *
	 * @param resource the resource
	 */
	static void removeLWRootObject(LWResource resource) {
		try {
			if (resource == null) {
				return;
			}
			String key = normalize(resource.getFilePath());
			if (!Platform.getOS().equals(encodedStrings[2])) {
				key = key.toLowerCase();
			}
			if (lwRootObjects.containsKey(key)) {
				lwRootObjects.remove(key);
			}

		} catch (Exception oEx) {
			EcLog.exception(oEx);
		}
	}

	/**
	 * Adds LWEobject with primary root key as LWEObject.
	 *
	 * @param lwrootobject the lwrootobject
	 */
	public static void addLWRootObject(LWResource lwrootobject) {
		try {
			String key = normalize(lwrootobject.getFilePath());
			if (!Platform.getOS().equals(encodedStrings[1])) {
				key = key.toLowerCase();
			}
			if (lwRootObjects.containsKey(key)) {
				lwRootObjects.remove(key);
			}
			lwRootObjects.put(key, lwrootobject);
		} catch (Exception oEx) {
			EcLog.exception(oEx);
		}
	}
	
	/**
	 * Normalizes the file path.
	 *
	 * @param uri the uri
	 * @return the string
	 */
	public static String normalize(String uri) {
		if (uri == null) {
			return null;
		}
		uri = uri.replace("", "");
		return uri;
	}

	/**
	 * Removes the vhdl primary units.
	 * 
	 * @param filePath : filePath path for which root elements to be removed.
	 */
	public static void removeVHDLPrimaryUnits(String filePath) {
		try {
			LWResource resource = getLWRootObject(filePath);
			if (resource == null) {
				return;
			}
			resource.dispose();
		} catch (final Exception oEx) {
			EcLog.exception(oEx);
		}
	}

	/**
	 * Checks if is file contains errors.
	 *
	 * @param filePath the file path
	 * @return true, if is file contains errors
	 */
	public static boolean isFileContainsErrors(String filePath) {
		LWResource resource = getLWRootObject(filePath);
		if(resource == null){
			return false;
		}
		return resource.isContainsErrors();
	}

	/**
	 * @param filePath
	 * @return array of libraries
	 */
	public static String[] getExternalLibraries(String filePath) {
		LWResource resource = getLWRootObject(filePath);
		Set<String> list = new HashSet<String>();
		if (resource == null || resource.getExternalLibs() == null) {
			return list.toArray(new String[0]);
		}
		Set<String> libSet =  resource.getExternalLibs();
		return libSet.toArray(new String[libSet.size()]);
	}

	/**
	 * Checks if is scalable.
	 *
	 * @param res the resource
	 * @return true, if is scalable
	 */
	public static boolean isScalabilityEnabled(IResource res) {
		if (res == null) {
			return false;
		}
		LWResource resource = getLWRootObject(EcEclipseUtils.getPath(res));
		if (resource != null && resource.isScalabilityEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if is scalable.
	 *
	 * @param filePath the filePath
	 * @return true, if is scalable
	 */
	public static boolean isScalabilityEnabled(String filePath) {
		if (filePath == null) {
			return false;
		}
		LWResource resource = getLWRootObject(filePath);
		if (resource != null && resource.isScalabilityEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * checks whether file is FFT or not.
	 * 
	 * @param filePath
	 * @return true of false
	 */
	public static boolean isFFT(String filePath) {
		if (filePath == null) {
			return false;
		}
		LWResource resource = getLWRootObject(filePath);
		if((resource != null) && resource.isFFT()){
			return true;
		} 
		return false;
	}

	/**
	 * Checks if is fft.
	 *
	 * @param res the resource
	 * @return true, if is fft
	 */
	public static boolean isFFT(IResource res) {
		if (res == null) {
			return false;
		}
		LWResource resource = getLWRootObject(EcEclipseUtils.getPath(res));
		if ((resource != null) && resource.isFFT() ) {
			return true;
		}
		return false;
	}

	/** Gets the child LWE object.
	 * 
	 * @param parent
	 * @param childNodeURI
	 * @return the child, or null
	 */
	public static LWEObject getChildLWEobject(LWEObject parent, String childNodeURI){
		if(parent == null){
			return null;
		}
		for(LWEObject child : parent.getChildren()){
			if(child.getURI().equals(childNodeURI)){
				return child;
			}
		}
		return null;
	}
	/**
	 * Sets the children tree node refs.
	 *
	 * @param lwObject the lw object
	 * @param treeNodeRefs the tree node refs
	 * @param elementURI the element uris
	 */
	public static void setChildrenTreeNodeRefs(LWEObject lwObject, long[] treeNodeRefs, String[] elementURI) {
		if (lwObject == null) {
			return;
		}
		if (treeNodeRefs == null) {
			return;
		}
		if (elementURI == null) {
			return;
		}
		Map<String, Long> nodeRefsByUri = new HashMap<String, Long>();
		for(int i = 0; i< treeNodeRefs.length && i < elementURI.length ; i++){
			if((treeNodeRefs[i] != 0) && (elementURI[i] != null)){
				nodeRefsByUri.put(elementURI[i], treeNodeRefs[i]);
			}
		}
		for (final LWEObject child : lwObject.getChildren()) {
			final Long childNodeRef = nodeRefsByUri.get(child.getURI());
			if (childNodeRef != null) {
				child.setBrTreeNodeRef(childNodeRef);
			}
		}
	}
	
	/**
	 * Creates the record tool tip.
	 * 
	 * @param lwObject
	 *            the lw object
	 * @param toolTipBuffer
	 *            the tool tip buffer
	 */
	public static void createRecordToolTip(LWEObject lwObject, StringBuilder toolTipBuffer) {
		if (toolTipBuffer == null || null == lwObject) {
			return;
		}
		final LWEObject type = getEObjectFromFragment(lwObject.getRecordTypeURI());
		if (null == type) {
			return;
		}
		for (LWEObject element : type.getChildren()) {
			if ((null == element) ? true : false) {
				continue;
			}
			Set<LWEObject> children = element.getChildren();
			if ((null == children || children.size() <= 0) ? false : true) {
				createRecordToolTip(element, toolTipBuffer);
				continue;
			} else {
				toolTipBuffer.append(encodedStrings[0] + element.getText() + '\n');
				continue;
			}
		}
	}
	
	
	/**
	 * Gets the ICElement from LWEObject, if available. Else creates one and returns it.
	 * @param lwObject
	 * @return the ICElement
	 */
	public static ICElement getICElementFromLWEObject(LWEObject lwObject) {
		if (null == lwObject) {
			return null;
		}
		final Set<?> ecRefs = lwObject.getEcElementReference();
		if ((null != ecRefs && !ecRefs.isEmpty())) {
			// the element made last is the one in the tree now
			Object[] refs = ecRefs.toArray();
			return (ICElement) refs[refs.length - 1];
		}
		int elementType = CElementFactory.getElementType(lwObject.getType());
		return CElementFactory.createElement(lwObject.getName(), null, elementType, lwObject);
	}

	public static void createProtocolToolTip(LWProtocolEObject protocolEObject, StringBuilder toolTipBuffer) {
		if(toolTipBuffer == null || null == protocolEObject){
			return;
		}
		Set<LWEObject> decls = protocolEObject.getDeclarations();
		for(LWEObject element : decls){
			if ((null == element) ? true : false) {
				continue;
			}
			toolTipBuffer.append(encodedStrings[3] + element.getType().toString().toLowerCase() + " " + element.getName() + '\n');
		}
	}
	
	
	// Decodes the string constants used by this class.
	static {
		String[] decoded = new String[] { "", "", "", "" };
		int index = 0;
		String source = "";
		int length = "".length();
		char chunkLength = '\u0003';
		int pos = -1;
		outer: while (true) {
			if (length == 0) { encodedStrings = decoded; break; }
			int seed = 59;
			pos++;
			String chunk = source.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				String value = LWEObjectUtils.xorStringFromChars(seed, LWEObjectUtils.toXorCharArray(chunk));
				switch (stage) {
				case 0:
					decoded[index++] = value;
					if ((pos += chunkLength) < length) {
						chunkLength = source.charAt(pos);
						break;
					}
					encodedStrings = decoded;
					break outer;
				default:
					decoded[index++] = value;
					if ((pos += chunkLength) < length) {
						chunkLength = source.charAt(pos);
						continue outer;
					}
					source = "";
					length = "".length();
					chunkLength = '\u0005';
					pos = -1;
					break;
				}
				seed = 119;
				pos++;
				chunk = source.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}

	/** Decoded string constants. */
	private static final String[] encodedStrings;

	/**
	 * @param seed
	 * @param str
	 * @return String by Xor operation.
	 */
	private static String xorStringFromChars(int seed, char[] str) {
		// Iterate over string XOR'ing each char with the mask sequence.
		char[] chars = str;
		int count = chars.length;
		int i = 0;
		while (count > i) {
			int mask = 0;
			switch (i % 7) {
			case 0:
				mask = 91;
				break;
			case 1:
				mask = 84;
				break;
			case 2:
				mask = 124;
				break;
			case 3:
				mask = 108;
				break;
			case 4:
				mask = 126;
				break;
			case 5:
				mask = 47;
				break;
			default:
				mask = 13;
				break;
			}
			// Xor with mask and a seed.
			chars[i] ^= mask ^ seed;
			i++;
		}
		return new String(chars).intern();
	}

	/**
	 * @param str
	 * @return Char Array by Xor operation.
	 */
	private static char[] toXorCharArray(final String str) {
		char[] chars = str.toCharArray();
		if(chars.length == 1){
			chars[0] ^= 13;
		}
		return chars;
	}
}
