/*
 * A single shared session that runs the design checker in batch mode. runAnalysis does nothing
 * when no project is set. Otherwise it records the running style, resets the session through the
 * inherited initSession, switches the mode to BATCH, makes this session the build-change listener
 * on EcRunBuildTask and starts the run. When the inherited run flow later calls handleOpenedFiles
 * with true, a short-priority UI job asks the native build manager to create the project explorer
 * checks folder for this session's project.
 */
package com.raltetor.svassist.core.designChecker;

import com.raltetor.svassist.core.dll.EcBuildManagerNative;
import com.raltetor.svassist.core.utils.EcRunBuildTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.UIJob;

public class DesignCheckerBatchRunSession extends DesignCheckerBaseRunSession {
	/**
	 * Created on the first getInstance call and returned unchanged by every later call.
	 */
	private static DesignCheckerBatchRunSession instance = null;
	private static final String jobName;

	static {
		jobName = decodeString('s', toXorChars(""));
	}

	public static DesignCheckerBatchRunSession getInstance() {
		if (instance == null) {
			instance = new DesignCheckerBatchRunSession();
		}
		return instance;
	}

	public void runAnalysis(RunningStyle style) {
		// Without a project there is nothing to check, so the call returns before the style, the
		// mode or the listeners are touched.
		if (project == null) {
			return;
		}
		runStyle = style;
		initSession();
		// Set after initSession, so startRun sees BATCH no matter what initSession leaves in
		// runMode.
		runMode = RunningMode.BATCH;

		// Clearing every registered listener first leaves this session as the only listener that
		// EcRunBuildTask holds after the next line.
		EcRunBuildTask.removeAllBuildChangeListener();
		EcRunBuildTask.addBuildChangeListener(this);
		startRun(true, false);
	}

	@Override
	protected void handleOpenedFiles(boolean runHandleOpenedFiles) {
		if (!runHandleOpenedFiles) {
			return;
		}

		// UIJob.runInUIThread runs on the display thread, so the native folder creation happens
		// there rather than on the thread that called handleOpenedFiles.
		UIJob job = new UIJob(jobName) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				EcBuildManagerNative.getInstance().createProjectExplorerChecksFolder(getProjectName());
				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	private static char[] toXorChars(String s) {
		char[] _cs = s.toCharArray();

		// Only a one-character string is changed here, XORed with the same value that decodeString
		// uses for its default key slot.
		if (_cs.length == 1) {
			_cs[0] ^= 0x3e;
		}
		return _cs;
	}

	// XORs every character with the seed and a 7-entry rotating key.
	private static String decodeString(int x0, char[] z0) {
		int n = z0.length;
		int x = x0;
		char[] z = z0;
		int i;
		for (i = 0; (n > i); i++) {
			int d = z[i];
			int c = 0;
			switch (i % 7) {
			case 0:
				c ^= 0x8;
				break;
			case 1:
				c ^= 0x32;
				break;
			case 2:
				c ^= 0x23;
				break;
			case 3:
				c ^= 0x32;
				break;
			case 4:
				c ^= 0x7e;
				break;
			case 5:
				c ^= 0x46;
				break;
			default:
				c ^= 0x3e;
			}
			// Each character is XORed with the seed and with the key entry chosen by i % 7; for
			// example, i = 8 gives 8 % 7 = 1, so that character is XORed with x ^ 0x32.
			d ^= (x ^ c);
			z[i] = (char) d;
		}
		return new String(z).intern();
	}

}
