/*
 * Builds command messages for the design checker process and sends them through
 * DesignCheckerInvoker. The commands and separators come from a 15-slot table that the static
 * block fills from two packed blocks, the same way DesignCheckerCallbacks fills its table.
 * Project-scoped builders go through sendToProject, which sends only when the name equals the
 * current run session's project name. Every message then passes through sendIfConnected, which
 * drops it when there is no IPC connection or the message is null.
 */
package com.raltetor.svassist.core.designChecker;

import com.raltetor.svassist.core.project.EcProjectManager;

import java.util.Arrays;
import java.util.Vector;

public class DesignCheckerMessageBuilder {

	private static String policyProject;

	private static String pragmaEnable;

	private static String openedFiles;

	private static String blackBoxSet;

	private static String blackBoxUnset;

	private static String exclusionLocation;

	private static String rerun;

	private static String lintEvaluate;

	private static final String[] decodedStrings;

	static {
		String[] temp = new String[15];
		Arrays.fill(temp, "");
		int _i = 0;
		// Each packed block holds length-prefixed encoded parts.
		String tempStr = "";
		int tempLength = tempStr.length();
		// Parts are length-prefixed as in DesignCheckerCallbacks: a first part of 4 characters,
		// then a length character before each further part.
		int partLength = 4;
		int _x = -1;
		if (tempLength > 0) do {
			_x++;
			temp[_i++] = decodeString(27, toXorChars(tempStr.substring(_x, _x + partLength)));
			_x += partLength;
			if (_x < tempLength) {
				partLength = tempStr.charAt(_x);
			}
		} while (_x < tempLength);

		tempStr = "";
		tempLength = tempStr.length();
		partLength = 14;
		_x = -1;
		if (tempLength > 0) do {
			_x++;
			temp[_i++] = decodeString(31, toXorChars(tempStr.substring(_x, _x + partLength)));
			_x += partLength;
			if (_x < tempLength) {
				partLength = tempStr.charAt(_x);
			}
		} while (_x < tempLength);
		decodedStrings = temp;

		policyProject = decodedStrings[4];
		pragmaEnable = decodedStrings[6];
		openedFiles = decodedStrings[7];
		blackBoxSet = decodedStrings[14];
		blackBoxUnset = decodedStrings[9];
		exclusionLocation = decodedStrings[3];
		rerun = decodedStrings[13];
		lintEvaluate = decodedStrings[12];
	}

	public DesignCheckerMessageBuilder() {
	}

	public static void setBlackBox(String projectName, String blackBoxFile, String libraryFile) {
		// Joins the black-box file, the separator in slot 11 and the library file. The empty
		// appends add nothing.
		libraryFile = (new StringBuilder("")).append(blackBoxFile).append(decodedStrings[11]).append(libraryFile).append("").toString();
		sendToProject(projectName, blackBoxSet + " " + libraryFile);
	}

	public static void unsetBlackBox(String projectName, String libraryFile) {
		libraryFile = (new StringBuilder("")).append(libraryFile).append("").toString();
		sendToProject(projectName, blackBoxUnset + " " + libraryFile);
	}

	public static void selectProjectPolicy(String projectName, String policyName) {
		sendToProject(projectName, (new StringBuilder(String.valueOf(policyProject))).append(decodedStrings[2]).append(policyName).append("").toString());
	}

	public static void enablePragmaExclusion(String projectName, String pragmaLevel) {
		String flag = DesignCheckerBaseRunSession.getControlFlag();
		String pragmaValue = pragmaEnable + " ";
		String pragma = "";
		// The slot 10 suffix is added only for an exact match with slot 0. Any other level sends
		// just the command followed by a space.
		if (pragmaLevel.equals(decodedStrings[0])) {
			pragma = pragma + decodedStrings[10];
		}
		sendToProject(projectName, (new StringBuilder(String.valueOf(pragmaValue))).append("").append(pragma).append("").toString());
		// The message is sent first in every case. The control flag is then set to "" only when
		// the project manager reports no update flags.
		if (EcProjectManager.getUpdateFlags() == null) {
			DesignCheckerBaseRunSession.setControlFlag("");
		}
	}

	public static void setExclusionFileLocation(String projectName, String filePath) {
		sendToProject(projectName, (new StringBuilder(String.valueOf(exclusionLocation))).append(decodedStrings[2]).append(filePath).append("").toString());
	}

	public static void setFilesOpenedInEditor(Vector<String> editorFiles) {
		String flag = DesignCheckerBaseRunSession.getControlFlag();
		StringBuffer filesString = new StringBuffer();
		int i = 0;
		// With a null flag or an empty list, the bounds check runs first. Otherwise the first
		// element is handled without a check, which is valid because the list is not empty. Either
		// way, each element is visited exactly once.
		boolean checkBounds = flag == null || editorFiles.isEmpty();
		while (true) {
			if (checkBounds) {
				if (i >= editorFiles.size()) {
					break;
				}
				checkBounds = false;
				continue;
			}
			// Files ending in either of the two suffixes are skipped. Each file that is kept is
			// prefixed with slot 5.
			if (!editorFiles.get(i).endsWith(decodedStrings[8]) && !editorFiles.get(i).endsWith(decodedStrings[1])) {
				filesString.append((new StringBuilder(DesignCheckerMessageBuilder.decodedStrings[5])).append(editorFiles.get(i)).append("").toString());
			}
			i++;
			checkBounds = true;
		}

		// This is sent even when no file is kept, which gives just the command and a space.
		sendIfConnected(openedFiles + " " + filesString);
	}

	public static void rerunOperation(String projectName) {
		sendIfConnected((new StringBuilder(String.valueOf(rerun))).append(decodedStrings[2]).append(projectName).append("").toString());
	}

	public static void evaluateLintTcl(String callback) {
		sendIfConnected(lintEvaluate + " " + callback);
	}

	private static void sendToProject(String projectName, String message) {
		String currProject = DesignCheckerRunSession.getInstance().getProjectName();
		// Messages for any project other than the current session's are dropped without notice.
		if (!projectName.equals(currProject))
			return;
		sendIfConnected(message);
	}

	private static void sendIfConnected(String message) {
		DesignCheckerInvoker invoker = DesignCheckerInvoker.getInstance();
		if (invoker.isDcIpcConnectionEstablished() && message != null) {
			invoker.sendMessage(message);
		}
	}

	private static char[] toXorChars(String s) {
		char[] _cs = s.toCharArray();

		// Only one-character strings are changed here, with the value of the default key slot,
		// 0x1d.
		if (_cs.length == 1) {
			_cs[0] ^= 0x1d;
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
				c ^= 0x35;
				break;
			case 1:
				c ^= 0x2d;
				break;
			case 2:
				c ^= 0x7a;
				break;
			case 3:
				c ^= 0xb;
				break;
			case 4:
				c ^= 0x35;
				break;
			case 5:
				c ^= 0x58;
				break;
			default:
				c ^= 0x1d;
			}
			// For example, i = 9 gives 9 % 7 = 2, so that character is XORed with x ^ 0x7a.
			d ^= (x ^ c);
			z[i] = (char) d;
		}
		return new String(z).intern();
	}
}
