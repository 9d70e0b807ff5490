package com.raltetor.svassist.core.lightweightmodel;

public class LWGenericEObject extends LWEObject {

	private String initialValue = null;
	
	/**
	 * @param text
	 * @param uri
	 * @param parent
	 */
	public LWGenericEObject(String text, String uri, LWEObject parent) {
		super(text, uri, LWEObjectType.CONSTANT_INTERFACE,parent);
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
