/*
 * Primary-unit model node created with type MODULE; it adds no state of its own.
 */
package com.raltetor.svassist.core.lightweightmodel;

public class LWModuleEObject extends LWPrimaryUnitEObject {
	
	public LWModuleEObject(String uri, String name, LWEObject parent) {
		super(uri, name, LWEObjectType.MODULE, parent);
	}
}
