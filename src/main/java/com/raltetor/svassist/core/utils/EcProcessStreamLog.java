package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcBuildManagerNative;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * EcProcessStreamLog :- Reads an output stream of a process line by line and
 * passes the lines to the make log.
 * 
 */
public class EcProcessStreamLog implements Runnable {
	private Process m_process = null;
	private InputStream m_input = null;
	IProgressMonitor m_progressMonitor = new NullProgressMonitor();
	private String m_label = new String();
	private boolean m_logEnabled = false;
	private StringBuilder m_mainlogBuffer = new StringBuilder();
	private static final String[] STRINGS;

	// Decodes the line separator and the error message text
	static {
		String[] strings = new String[2];
		Arrays.fill(strings, "");
		int count = 0;
		String packed = "";
		int length = packed.length();
		int size = 5;
		int index = -1;
		while (length > 0) {
			index++;
			strings[count++] = decode(90, toChars(packed.substring(index, index + size)));
			if ((index += size) >= length) {
				break;
			}
			size = packed.charAt(index);
		}
		STRINGS = strings;
	}

	public EcProcessStreamLog(Process process, String strLabel, InputStream input, IProgressMonitor progressMonitor,
			boolean logEnabled) {
		int mode = EcCoreUtilities.getModeMask();
		m_process = process;
		m_label = strLabel;
		m_input = input;
		m_progressMonitor = progressMonitor;
		m_logEnabled = logEnabled;
		if (mode != 0) {
			EcProjectManager.setUpdateFlags(new int[3]);
		}
	}

	/**
	 * Uses a Buffered Reader to read the stream line by line until it ends or
	 * the progress monitor is canceled, which destroys the process
	 */
	@Override
	public void run() {
		int mode = EcCoreUtilities.getModeMask();
		final BufferedReader ir = new BufferedReader(new InputStreamReader(m_input));
		String lineSuffix = STRINGS[0];

		try {
			String line = ir.readLine();
			boolean checkEnd = mode == 0;
			while (true) {
				if (checkEnd && line == null)
					break;
				// Lines go straight to the make log when logging is enabled,
				// otherwise they are kept for dumpLog()
				if (m_logEnabled) {
					EcBuildManagerNative.getInstance().logMakeLine(line);
				}
				if (!m_logEnabled || mode != 0) {
					m_mainlogBuffer.append(line + lineSuffix);
				}
				line = ir.readLine();
				if (m_progressMonitor != null && m_progressMonitor.isCanceled()) {
					m_process.destroy();
					if (mode == 0)
						break;
				}
				checkEnd = true;
			}
		} catch (IOException e) {
			EcLog.error(STRINGS[1] + m_label);
		} finally {
			try {
				ir.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes the buffered lines to the make log
	 */
	public void dumpLog() {
		String[] lines = m_mainlogBuffer.toString().split(STRINGS[0]);
		int mode = EcCoreUtilities.getModeMask();
		boolean checkBounds = mode == 0;
		for (int i = 0; !checkBounds || i < lines.length; i++) {
			EcBuildManagerNative.getInstance().logMakeLine(lines[i]);
			checkBounds = true;
		}
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x31;
		}
		return chars;
	}

	private static String decode(int seed, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 25;
				break;
			case 1:
				mask = 40;
				break;
			case 2:
				mask = 6;
				break;
			case 3:
				mask = 28;
				break;
			case 4:
				mask = 85;
				break;
			case 5:
				mask = 33;
				break;
			default:
				mask = 49;
				break;
			}
			chars[i] = (char) (chars[i] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}
}
