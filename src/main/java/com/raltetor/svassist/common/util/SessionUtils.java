package com.raltetor.svassist.common.util;

/**
 * Helpers for the processes a session starts.
 */
public class SessionUtils {

	/**
	 * Stops the process and the processes it started.
	 */
	public static void terminateProcess(Process process) {
		if (process == null) {
			return;
		}
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
	}
}
