package com.raltetor.svassist.core.lightweightmodel;

/**
 * Kinds of the lightweight model objects.
 */
public enum LWEObjectType {
	ARCHITECTURE,
	CONFIGURATION,
	DISCRETE_RANGES,
	ENTITY,
	CONSTANT_INTERFACE,
	VHDL_INSTANCE,
	MODULE,
	PACKAGE_BODY,
	PACKAGE_HEADER,
	RESOURCE,
	// kinds of the ports and of the protocols grouping them
	PORT,
	SIGNAL,
	PROTOCOL
}
