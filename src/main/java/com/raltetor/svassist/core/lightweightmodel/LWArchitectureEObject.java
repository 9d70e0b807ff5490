package com.raltetor.svassist.core.lightweightmodel;

public class LWArchitectureEObject extends LWPrimaryUnitEObject {

	// reference to the LWEntityEObject
	String entityUri = null;

	public LWArchitectureEObject(String name, String uri, LWEObject parent) {
		super(name, uri, LWEObjectType.ARCHITECTURE, parent);
	}

	public void setEntity(String entityUri) {
		this.entityUri = entityUri;
	}

	public String getEntityURI() {
		return entityUri;
	}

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
