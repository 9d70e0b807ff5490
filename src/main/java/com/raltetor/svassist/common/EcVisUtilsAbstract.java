package com.raltetor.svassist.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Block-diagram data the visualisation reads, by module name.
 */
public abstract class EcVisUtilsAbstract {

	/** Used signals of a module and the nets they are shown with */
	public static Map<String, HashMap<String, String>> usedNets = new HashMap<String, HashMap<String, String>>();

	/** Input ports of a module's protocols and their output ports */
	public static Map<String, HashMap<String, String>> protocolPorts = new HashMap<String, HashMap<String, String>>();
}
