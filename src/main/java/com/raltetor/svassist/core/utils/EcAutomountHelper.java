/*
 * Keeps one background thread that runs an external command against every registered mount point,
 * with points grouped by task ID in a shared static map. addMountPoints registers points and
 * starts the thread if none is alive. removeMountPoints drops a task and interrupts the thread
 * once no tasks remain. Every 60 seconds the loop merges all tasks' points, runs one process per
 * point, and drops any point whose command wrote to stderr. It stops when the preference disables
 * it, when interrupted, or after ten I/O failures.
 */
package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.preferences.EcPrefs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EcAutomountHelper {
	/**
	 * Maps each task ID to its mount points; the inner sets are concurrent so the worker can
	 * remove entries while callers add them.
	 */
	private static Map<String, Set<String>> mountPoints = new ConcurrentHashMap<String, Set<String>> ();
	private static final int checkIntervalMs = 60000;
	private static final int maxFailures = 10;
	/**
	 * Counts IOExceptions across all passes and is reset only when a new thread is started.
	 */
	private static int failureCount = 0;
	private static Thread automountThread = null;
	
	public static void addMountPoints (String taskId, String[] points) {
		if (points != null && taskId != null && !taskId.isEmpty()) {
			Set<String> entries = mountPoints.get(taskId);
			if (entries != null) {
				for (String point : points) { entries.add(point); }
			} else {
				entries = ConcurrentHashMap.newKeySet();
				entries.addAll(Arrays.asList(points));
				mountPoints.put(taskId, entries);
			}
			
			// A worker starts only if none exists or the last one has ended, so repeated calls
			// share one thread.
			if (automountThread == null || !automountThread.isAlive()) {
				failureCount = 0;
				automountThread = new Thread(automountTask);
				automountThread.start();
			}
		}
	}
	
	public static void removeMountPoints (String taskId){
		mountPoints.remove(taskId);
		
		// Interrupting makes the worker's sleep throw InterruptedException, and run then returns.
		if (mountPoints.isEmpty() && automountThread != null && automountThread.isAlive()) {
			automountThread.interrupt();
		}
	}
	
	private static final synchronized boolean isAutomountEnabled () {
		String[] pref = EcPrefs.getPreferenceValues(EcAutomountHelper.prefKey, EcAutomountHelper.prefSubKey);
		
		boolean result = true;
		
		// A missing or empty preference leaves automount on; parseBoolean gives false for anything
		// but "true", ignoring case.
		if (pref != null && pref.length >= 1) {
			try {
				result = Boolean.parseBoolean(pref[0]);
			} catch (Exception excp) {
				EcLog.exception(excp);
			}
		}
		
		return result;
	}
	
	private static final String prefSubKey = xorToString(xorToChars("")), prefKey = xorToString(xorToChars(""));
	
	
	private static final Runnable automountTask = new Runnable () {
		private static final String[] commandStrings = {
			  xorToString(xorToChars(""))
			, xorToString(xorToChars(""))
			, xorToString(xorToChars(""))
			, xorToString(xorToChars(""))
			};
		@Override
		public void run () {
			// Loop until automount is disabled, the last mount points are removed or too many I/O failures occurred
			while (true) {
				if (!EcAutomountHelper.isAutomountEnabled()) {
					EcLog.warn(commandStrings[0]);
					return;
				}
				
				try {
					// Sleeping first means the first check runs a full interval after the thread
					// starts.
					Thread.sleep(checkIntervalMs);
					
					// Merging into one set means a point shared by several tasks is run once per
					// pass.
					Set<String> uniqueMountPoints = new HashSet<String> ();
					for (Set<String> taskPoints : EcAutomountHelper.mountPoints.values()) {
						uniqueMountPoints.addAll(taskPoints);
					}
					
					Process process = null;
					for (String mountPoint : uniqueMountPoints) {
						process = Runtime.getRuntime().exec(new String[]{
								commandStrings[1], commandStrings[3], commandStrings[2] + mountPoint
							});
						
						//check for error stream
						Scanner error = new Scanner(process.getErrorStream());
						// Any stderr output counts as failure, so that point is removed and not
						// checked in later passes.
						if (error.hasNextLine()) {
							//command reported an error: drop the mount point from every task
							for (Set<String> taskPoints : EcAutomountHelper.mountPoints.values()) {
								taskPoints.remove(mountPoint);
							}
						}
						
						process.destroy();
					}
				} catch (InterruptedException ex) {
					return;
				} catch (IOException ex) {
					EcLog.exception(ex);
					// One IOException aborts the rest of that pass; since the counter never drops,
					// ten failures spread over any passes end the thread.
					failureCount++;
					
					if (failureCount >= maxFailures) {
						//too many failures, stop the task
						return;
					}
				} 
			}
		}
		
		// Only one-character input gets this extra XOR before xorToString; longer input is passed
		// through unchanged.
		private static char[] xorToChars (String text) {
			char[] chars = text.toCharArray();
			if (chars.length == 1) {
				chars[0] ^= 0x67;
			}
			return chars;
		}
		
		// XORs each char with a key picked by index mod 5, so index 7 uses 15, then interns the
		// result.
		private static String xorToString (char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 121; break;
					case 1: key = 1; break;
					case 2: key = 15; break;
					case 3: key = 65; break;
					default: key = 103; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};
	
	private static char[] xorToChars (String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x17;
		}
		return chars;
	}
	
	/**
	 * Same scheme as the inner helper with its own keys, so index 6 uses 88.
	 */
	private static String xorToString (char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 65; break;
				case 1: key = 88; break;
				case 2: key = 104; break;
				case 3: key = 52; break;
				default: key = 23; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
