package com.raltetor.svassist.core.lightweightmodel;

import java.util.Map;

public class LWEntityEObject extends LWPrimaryUnitEObject {
	/** Port statement of the entity. */
	String portStatement = "";
	/** Generic Statement of Entity. */
	String genericStatement = "";
	/** Generic statement to be used for the instance creation. */
	String entityGenerics = "";
	/** Generic Statement of Entity to be used in link with no filter. */
	String unFilteredEntityGenerics = "";
	/** Entity Ports used in instantiation. */
	String entityPorts = "";
	/** Entity Ports used to link generation no filter. */
	String unFilteredEntityPorts = "";
	Map<String,String> entityGenericSignals = null;

	/**
	 * @param uri
	 * @param name
	 * @param parent
	 */
	public LWEntityEObject(String uri, String name, LWEObject parent) {
		super(uri, name, LWEObjectType.ENTITY, parent);
	}

	/* (non-Javadoc)
	 * @see com.raltetor.svassist.core.lightweightmodel.LWEObject#dispose()
	 */
	@Override
	public void dispose() {
		portStatement = null;
		genericStatement = null;
		entityGenerics = null;
		unFilteredEntityGenerics = null;
		entityPorts = null;
		unFilteredEntityPorts = null;
		super.dispose();
	}

	/**
	 * Sets the entity port statement string(without package import statements) 
	 * @param portStatement
	 */
	public void setPortStatement(String portStatement) {
		this.portStatement = portStatement;
	}

	/**
	 * Sets the entity port statement string(without package import statements) for no filter
	 * @param unFilteredPortStatement
	 */
	public void setUnFilteredEntityPorts(String unFilteredPortStatement) {
		this.unFilteredEntityPorts = unFilteredPortStatement;
	}

	/**
	 * Sets the generic statement for entity
	 * @param genericStatement
	 */
	public void setGenericStatement(String genericStatement) {
		this.genericStatement = genericStatement;
	}

	/**
	 * @return portStatement string (without package import statements)
	 */
	public String getPortStatement() {
		return portStatement;
	}

	/**
	 * @return Generic Statement of Entity
	 */
	public String getGenericStatement() {
		return genericStatement;
	}

	/**
	 * Sets the genericStatement for instance creation
	 * @param entityGenericStatement
	 */
	public void setEntityGenerics(String entityGenericStatement) {
		this.entityGenerics = entityGenericStatement;
	}

	/**
	 * Sets the genericStatement for instance creation no filter case
	 * @param unFilteredEntityGenerics
	 */
	public void setUnFilteredEntityGenerics(String unFilteredEntityGenerics) {
		this.unFilteredEntityGenerics = unFilteredEntityGenerics;
	}

	/**
	 * Sets the port statement used for instance creation
	 * @param entityPorts
	 */
	public void setEntityPorts(String entityPorts) {
		this.entityPorts = entityPorts;
	}

	/**
	 * @return genericStatement of Entity usied for instance creation
	 */
	public String getEntityGenerics() {
		return entityGenerics;
	}

	/**
	 * @return genericStatement of Entity usied for instance creation no filter
	 */
	public String getUnFilteredEntityGenerics() {
		return unFilteredEntityGenerics;
	}

	/**
	 * @return port statement usied for instance creation
	 */
	public String getEntityPorts() {
		return entityPorts;
	}

	/**
	 * @return port statement usied for instance creation no filter
	 */
	public String getUnFilteredEntityPorts() {
		return unFilteredEntityPorts;
	}

	/**
	 * Sets the entity generic signals
	 * @param signals
	 */
	public void setEntitygenericSignals(Map<String, String> signals) {
		this.entityGenericSignals = signals;
	}

	/**
	 * Returns the entity generic signals
	 * @return the entity generic signals
	 */
	public Map<String, String> getEntitygenericSignals() {
		return entityGenericSignals;
	}
}
