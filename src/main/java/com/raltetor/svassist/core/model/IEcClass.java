package com.raltetor.svassist.core.model;

import java.util.List;

/**
 * System Verilog Model SystemVerilog Class interface.
 */
public interface IEcClass extends IEcElement {
	/**
	 * Get all contained methods.
	 *
	 * @return Class methods
	 */
	List<IEcFunction> getMethods();
	
	/**
	 * Get class name that class extends from.
	 *
	 * @return  null if not extend from a class.
	 */
	String getExtendsFrom();
}
