package com.raltetor.svassist.common.util;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Log of the plug-in: goes to the plug-in's ILog when the platform runs, else to stderr.
 * Debug messages are logged only when the platform runs in debug mode.
 */
public class EcLog {

	public static void debug(String message) {
		if (isDebugEnabled()) {
			log(IStatus.OK, message, null);
		}
	}

	public static void note(String message) {
		log(IStatus.INFO, message, null);
	}

	public static void log(String message) {
		log(IStatus.INFO, message, null);
	}

	public static void warn(String message) {
		log(IStatus.WARNING, message, null);
	}

	public static void error(String message) {
		log(IStatus.ERROR, message, null);
	}

	public static void exception(Throwable exception) {
		log(IStatus.ERROR, exception.getMessage(), exception);
	}

	public static void exception(String message, Throwable exception) {
		log(IStatus.ERROR, message, exception);
	}

	/**
	 * @return true when debug messages are logged: always without the platform, else in its debug mode
	 */
	static boolean isDebugEnabled() {
		return !Platform.isRunning() || Platform.inDebugMode();
	}

	private static void log(int severity, String message, Throwable exception) {
		if (message == null) {
			message = String.valueOf(exception);
		}
		if (Platform.isRunning()) {
			ILog log = Platform.getLog(EcLog.class);
			log.log(new Status(severity, log.getBundle().getSymbolicName(), message, exception));
			return;
		}
		System.err.println(message);
		if (exception != null) {
			exception.printStackTrace();
		}
	}
}
