/* Stand-in for CDT's utils Platform (CDT is not served here): the running platform's operating system. */
package org.eclipse.cdt.utils;

public class Platform {

	public static String getOS() {
		return org.eclipse.core.runtime.Platform.getOS();
	}
}
