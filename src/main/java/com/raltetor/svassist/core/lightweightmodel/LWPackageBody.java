/*
 * Model node of type PACKAGE_BODY that refers to its package header by a URI string rather than by
 * an object reference.
 */
package com.raltetor.svassist.core.lightweightmodel;

public class LWPackageBody extends LWEObject {
	
	String packageHeaderUri = null;
	
	public LWPackageBody(String uri, String name, LWEObject parent) {
		super(uri, name, LWEObjectType.PACKAGE_BODY, parent);
	}
	public void setPackageHeader(String packageHeader) {
		this.packageHeaderUri = packageHeader;
	}
	public String getPackageHeaderURI() {
		return packageHeaderUri;
	}
	public LWPackageHeader getPackageHeader() {
		// Looks the header up by URI on every call instead of caching it; the cast assumes the
		// lookup gives an LWPackageHeader or null.
		return (LWPackageHeader) LWEObjectUtils.getPrimaryLWEObjectFromFragment(packageHeaderUri, LWPackageHeader.class);
	}
	
	@Override
	public void dispose() {
		setPackageHeader(null);
		super.dispose();
	}

}
