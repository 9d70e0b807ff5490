/*
 * Architecture node of the lightweight model that refers to its entity by URI string, not by
 * object. getEntity looks the entity up through LWEObjectUtils on every call, and dispose drops
 * the URI before the parent cleanup runs.
 */
package com.raltetor.svassist.core.lightweightmodel;

public class LWArchitectureEObject extends LWPrimaryUnitEObject {

	// reference to the LWEntityEObject
	String entityUri = null;

	public LWArchitectureEObject(String uri, String name, LWEObject parent) {
		super(uri, name, LWEObjectType.ARCHITECTURE, parent);
	}

	public void setEntity(String entityUri) {
		this.entityUri = entityUri;
	}

	public String getEntityURI() {
		return entityUri;
	}

	/**
	 * The cast relies on the lookup returning an object of the requested LWEntityEObject class.
	 */
	public LWEntityEObject getEntity() {
		return (LWEntityEObject) LWEObjectUtils.getPrimaryLWEObjectFromFragment(entityUri,
				LWEntityEObject.class);
	}

	@Override
	public void dispose() {
		setEntity(null);
		super.dispose();
	}
}
