package com.raltetor.svassist.core.model;

/**
 * System Verilog Model function interface.
 */
public interface IEcFunction extends IEcElement {

	public enum AccessLevel {
		PUBLIC,
		PROTECTED
	}

	/**
	 * @return the access level of the function
	 */
	AccessLevel getAccessLevel();

	boolean isStatic();

	boolean isVirtual();

	boolean isConstructor();
}
