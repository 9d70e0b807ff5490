/*
 * Primary-unit model node of type PACKAGE_HEADER; it adds no state of its own.
 */
package com.raltetor.svassist.core.lightweightmodel;

public class LWPackageHeader extends LWPrimaryUnitEObject {

	public LWPackageHeader(String uri, String name, LWEObject parent) {
		super(uri, name, LWEObjectType.PACKAGE_HEADER, parent);
	}

}
