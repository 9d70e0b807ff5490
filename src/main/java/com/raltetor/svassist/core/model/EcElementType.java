package com.raltetor.svassist.core.model;

/**
 * Kinds of the model elements, each with the CDT element type code it is
 * created with.
 */
public enum EcElementType {
	DUMMY(30),
	KNOWN_DUMMY(31),
	LIBRARY(32),
	LIBRARY_LOCATION(33),
	MODULE(34),
	PROGRAM(35),
	ENTITY(36),
	CONFIGURATION(37),
	CLASS(38),
	FUNCTION(39);

	private static int guardCount = 0;

	private final int cdtType;

	private EcElementType(int cdtType) {
		this.cdtType = cdtType;
	}

	/**
	 * Get the CDT element type code.
	 * 
	 * @return int
	 */
	public int getCDTType() {
		return cdtType;
	}

	/**
	 * Get the element type of a CDT element type code.
	 * 
	 * @param cdtType
	 * @return EcElementType, or null for an unknown code
	 */
	public static EcElementType getType(int cdtType) {
		for (EcElementType type : values()) {
			if (type.cdtType == cdtType) {
				return type;
			}
		}
		return null;
	}

	public static int getGuardState() {
		return 0;
	}

	public static int getGuardCount() {
		return guardCount;
	}

	public static void setGuardCount(int count) {
		guardCount = count;
	}
}
