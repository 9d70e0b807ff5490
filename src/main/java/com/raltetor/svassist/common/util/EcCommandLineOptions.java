package com.raltetor.svassist.common.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

/**
 * Options the product was started with.
 */
public class EcCommandLineOptions {

	/** Command-line option that runs the product without its user interface */
	private static final String BATCH_OPTION = "-batch";

	/**
	 * @return true when the platform's command line asks for batch mode, or no workbench runs
	 */
	public static boolean isBatchMode() {
		for (String arg : Platform.getCommandLineArgs()) {
			if (BATCH_OPTION.equalsIgnoreCase(arg)) {
				return true;
			}
		}
		return !PlatformUI.isWorkbenchRunning();
	}
}
