/*
 * Model node for an entity generic, typed CONSTANT_INTERFACE, which
 * LWEObjectUtils.getGenericsOfEntity picks out from an entity's children; it carries an optional
 * initial value.
 */
package com.raltetor.svassist.core.lightweightmodel;

public class LWGenericEObject extends LWEObject {

	/**
	 * Stays null until setInitialValue is called, and dispose resets it to null.
	 */
	private String initialValue = null;
	
	/**
	 * @param uri
	 * @param name
	 * @param parent
	 */
	public LWGenericEObject(String uri, String name, LWEObject parent) {
		super(uri, name, LWEObjectType.CONSTANT_INTERFACE,parent);
	}

	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}
	
	
	/* (non-Javadoc)
	 * @see com.raltetor.svassist.core.lightweightmodel.LWEObject#dispose()
	 */
	@Override
	public void dispose() {
		initialValue = null;
		super.dispose();
	}

}
