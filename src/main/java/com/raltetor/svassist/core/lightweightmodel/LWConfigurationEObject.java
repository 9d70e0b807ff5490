/*
 * Configuration node of the lightweight model that stores its entity and architecture as URI
 * strings. It resolves them to LWEntityEObject and LWArchitectureEObject objects through
 * LWEObjectUtils on each getter call. dispose clears both URIs before the parent cleanup.
 */
package com.raltetor.svassist.core.lightweightmodel;

public class LWConfigurationEObject extends LWPrimaryUnitEObject {
	
	/**
	 * Both URIs stay null until their setters are called and are set back to null by dispose.
	 */
	String entityUri = null;
	String architectureUri = null;
	
	public LWConfigurationEObject(String uri, String name, LWEObject parent) {
		super(uri, name, LWEObjectType.CONFIGURATION, parent);
	}
	
	public void setEntity(String entityUri) {
		this.entityUri = entityUri;
	}
	
	public String getEntityURI() {
		return entityUri;
	}
	
	public LWEntityEObject getEntity() {
		return (LWEntityEObject) LWEObjectUtils
				.getPrimaryLWEObjectFromFragment(entityUri, LWEntityEObject.class);
	}
	
	public void setArchitecture(String architectureUri) {
		this.architectureUri = architectureUri;
	}
	
	/**
	 * Nothing is cached, so a change to architectureUri takes effect on the next call.
	 */
	public LWArchitectureEObject getArchitecture() {
		return (LWArchitectureEObject) LWEObjectUtils
				.getPrimaryLWEObjectFromFragment(architectureUri, LWArchitectureEObject.class);
	}

	@Override
	public void dispose() {
		setArchitecture(null);
		setEntity(null);
		super.dispose();
	}
}
