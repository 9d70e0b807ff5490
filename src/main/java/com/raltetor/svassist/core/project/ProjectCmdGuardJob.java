/*
 * Command-family job that holds the singleton mutex rule while a static guard flag is set, so
 * other jobs using that rule wait until releaseGuard clears it. createJob sets the flag through
 * the constructor and then schedules the job. run polls every 100 ms until the flag is off, the
 * monitor is canceled or the sleep is interrupted.
 */
package com.raltetor.svassist.core.project;

import com.raltetor.svassist.common.util.EcLog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ProjectCmdGuardJob extends Job {
	/**
	 * Volatile so the polling job thread sees the write made by releaseGuard on another thread.
	 */
	private static volatile boolean guarding = false;

	// Busy waits until the guard is released or the job is canceled
	private ProjectCmdGuardJob() {
		super(strings[0]); //$NON-NLS-1$
		guarding = true;
		EcLog.debug(strings[1]); //$NON-NLS-1$
	}

	protected IStatus run(IProgressMonitor monitor) {
		// When isChecking returns false, the first pass skips the guard test and goes straight to
		// the cancel check and a sleep, so the job waits at least one interval.
		boolean checkFirst = EcVirtualFoldersManager.isChecking();
		while (true) {
			if (checkFirst && !guarding) {
				return Status.OK_STATUS;
			}
			checkFirst = true;
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				EcLog.exception(e);
				return Status.CANCEL_STATUS;
			}
		}
	}

	/**
	 * Both static methods synchronize on the class, so a create and a release never interleave.
	 */
	public synchronized static void createJob() {
		ProjectCmdGuardJob job = new ProjectCmdGuardJob();
		job.setRule(JobMutexRule.getJobMutexRule());
		job.schedule();
	}

	public synchronized static void releaseGuard() {
		guarding = false;
	}

	public boolean belongsTo(Object family) {
		return family.equals(JobsFamily.COMMAND_FAMILY);
	}

	// Strings are stored XOR-encoded and decoded when the class is loaded.
	private static final String[] strings;

	/**
	 * XORs each char in place with key ^ mask, the mask cycling through seven values by position,
	 * and returns the interned string.
	 */
	private static String decodeString(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0: mask = 118; break;
				case 1: mask = 25; break;
				case 2: mask = 119; break;
				case 3: mask = 88; break;
				case 4: mask = 91; break;
				case 5: mask = 89; break;
				default: mask = 78; break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x4e;
		return chars;
	}

	static {
		// Each chunk is decoded with key 58 into the two-slot array, and the char after a chunk
		// gives the next chunk's length; the guard flag is reset once the strings are set.
		String[] decoded = new String[2];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0015';
		int index = -1;
		while (length > 0) {
			index++;
			String value = decodeString(58, toXorChars(encoded.substring(index, index + chunkLength)));
			decoded[count++] = value;
			if ((index += chunkLength) >= length) {
				break;
			}
			chunkLength = encoded.charAt(index);
		}
		strings = decoded;
		guarding = false;
	}
}
