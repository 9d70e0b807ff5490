package com.raltetor.svassist.core.lightweightmodel;

public class LWInstanceEObject extends LWEObject {

	/**
	 * Binded entity URI.
	 */
	String bindEntity = null;

	/**
	 * Binded Architecture URI.
	 */
	String bindArchitecture = null;

	/**
	 * Binded configuration URI.
	 */
	String bindConfiguration = null;

	/**
	 * Component URI.
	 */
	String component = null;

	/**
	 * Constructor.
	 * 
	 * @param uri
	 * @param name
	 * @param parent
	 */
	public LWInstanceEObject(String uri, String name, LWEObject parent) {
		super(uri, name, LWEObjectType.VHDL_INSTANCE, parent);
	}

	/**
	 * Sets the bind entity as this instance's parameter.
	 * 
	 * @param bindEntity the new bind entity
	 */
	public void setBindEntity( String bindEntity ){
		this.bindEntity = bindEntity;
	}

	/**
	 * Gets the bind entity.
	 * 
	 * @return the bind entity
	 */
	public LWEObject getBindEntity( ){
		return LWEObjectUtils.getPrimaryLWEObjectFromFragment(bindEntity, LWEObject.class);
	}

	/**
	 * Sets the bind architecture as this instance's parameter.
	 * 
	 * @param bindArchitecture the new bind architecture
	 */
	public void setBindArchitecture( String bindArchitecture ){
		this.bindArchitecture = bindArchitecture;
	}

	/**
	 * Gets the bind architecture.
	 * 
	 * @return the bind architecture
	 */
	public LWArchitectureEObject getBindArchitecture( ){
		return (LWArchitectureEObject) LWEObjectUtils.getPrimaryLWEObjectFromFragment(bindArchitecture, LWArchitectureEObject.class);
	}

	/**
	 * Sets the component URI as this instance's parameter.
	 * 
	 * @param component the new component
	 */
	public void setComponent( String component ){
		this.component = component;
	}

	/**
	 * Gets the component.
	 * 
	 * @return the component
	 */
	public LWEObject getComponent( ){
		return LWEObjectUtils.getEObjectFromFragment( component, LWEObject.class);
	}

	/**
	 * Sets the configuration string as this instance's parameter.
	 * 
	 * @param bindConfiguration the new bind configuration
	 */
	public void setBindConfiguration( String bindConfiguration ){
		this.bindConfiguration = bindConfiguration;
	}

	/**
	 * Gets the binded configuration.
	 * 
	 * @return the bind configuration
	 */
	public LWConfigurationEObject getBindConfiguration( ){
		return (LWConfigurationEObject) LWEObjectUtils.getPrimaryLWEObjectFromFragment(bindConfiguration, LWConfigurationEObject.class);
	}
	
	/* (non-Javadoc)
	 * @see com.raltetor.svassist.core.lightweightmodel.LWEObject#dispose()
	 */
	@Override
	public void dispose() {
		setBindArchitecture(null);
		setBindEntity(null);
		setBindConfiguration(null);
		setComponent(null);
		super.dispose();
	}
}
