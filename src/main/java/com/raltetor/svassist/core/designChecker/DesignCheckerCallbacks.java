/*
 * Dispatches callback messages whose first space-separated word names a command. The static block
 * fills a 21-slot string table and then copies fixed slots into the command fields. callBacks
 * drops callbacks for projects that aren't open, then compares the first word with each command in
 * turn and hands the matching work to DesignCheckerInvoker or DesignCheckerUtils. The private
 * helpers pull arguments out of the callback with patterns taken from the table and remove the
 * first and last character of each match before passing it on.
 */
package com.raltetor.svassist.core.designChecker;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DesignCheckerCallbacks {
	private static String noopCommand;

	private static String crossRefCommand;

	private static String exportCommand;

	private static String policyCommand;

	private static String rerunCommand;

	private static String statusCommand;

	private static String semaphoreCommand;

	private static String cancelCommand;

	private static String summaryCommand;

	private static String closeCommand;

	private static String stopCommand;

	private static String progressCommand;

	private static String setBlackBoxCommand;

	private static String unsetBlackBoxCommand;

	private static String enableExclusionsCommand;

	private static final String[] decodedStrings;

	static {
		// All 21 slots start as "", so a slot that neither block reaches reads as an empty string
		// instead of null.
		String[] temp = new String[21];
		Arrays.fill(temp, "");
		int _i = 0;
		// Each packed block holds length-prefixed encoded parts.
		String tempStr = "";
		int tempLength = tempStr.length();
		// The first part's length is given here. After each part, the character that follows it
		// holds the next part's length, and the next _x++ steps past it: with length 17 the first
		// part is characters 0 to 16, the length is at 17, and the next part starts at 18.
		int partLength = 17;
		int _x = -1;
		// The guard stops an empty block from adding anything, so _i stays where it was.
		if (tempLength > 0) do {
			_x++;
			temp[_i++] = decodeString(117, toXorChars(tempStr.substring(_x, _x + partLength)));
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
			// The second block goes on filling from the _i where the first block stopped, using
			// its own seed of 5 and a first length of 14.
			temp[_i++] = decodeString(5, toXorChars(tempStr.substring(_x, _x + partLength)));
			_x += partLength;
			if (_x < tempLength) {
				partLength = tempStr.charAt(_x);
			}
		} while (_x < tempLength);
		decodedStrings = temp;

		// The command fields read fixed slots, so changing the order or the number of parts in the
		// blocks shifts which string each field gets.
		noopCommand = decodedStrings[7];
		crossRefCommand = decodedStrings[19];
		exportCommand = decodedStrings[3];
		policyCommand = decodedStrings[20];
		rerunCommand = decodedStrings[9];
		statusCommand = decodedStrings[4];
		semaphoreCommand = decodedStrings[2];
		cancelCommand = decodedStrings[16];
		summaryCommand = decodedStrings[1];
		closeCommand = decodedStrings[5];
		stopCommand = decodedStrings[10];
		progressCommand = decodedStrings[12];
		setBlackBoxCommand = decodedStrings[14];
		unsetBlackBoxCommand = decodedStrings[18];
		enableExclusionsCommand = decodedStrings[11];
	}

	public DesignCheckerCallbacks() {
	}

	public static void callBacks(String callBackString) {
		// A null flag makes each handled command end the dispatch. With a non-null flag, control
		// falls through and the later commands are still tested.
		String flag = DesignCheckerBaseRunSession.getControlFlag();
		String projectName = DesignCheckerRunSession.getInstance().getProjectName();
		// A callback for a project that is not open is logged and dropped before any parsing.
		if (!EcProjectManager.isOpened(projectName)) {
			EcLog.error(decodedStrings[15] + projectName + decodedStrings[0]);
			return;
		}
		// The command is the first space-separated token; a callback with no spaces is treated as
		// a command on its own.
		String command = callBackString.split(" ")[0];
		if (command.equalsIgnoreCase(semaphoreCommand)) {
			boolean needReport = false;
			String[] split = callBackString.split(" ");
			// The second token is compared case-sensitively, and a missing second token leaves
			// needReport false.
			if (split.length > 1 && split[1].equals(decodedStrings[17])) {
				needReport = true;
			}
			DesignCheckerInvoker.getInstance().downLintSemaphore(needReport);
			// When the flag is non-null, a command string that equals more than one of the fields
			// is handled by each of them in this order.
			if (flag == null) {
				return;
			}
		}

		if (command.equalsIgnoreCase(exportCommand)) {
			exportViolations(callBackString);
			if (flag == null) {
				return;
			}
		}
		if (command.equalsIgnoreCase(crossRefCommand)) {
			crossRef(callBackString);
			if (flag == null) {
				return;
			}
		}
		if (command.equalsIgnoreCase(policyCommand)) {
			changePolicy(callBackString);
			if (flag == null) {
				return;
			}
		}
		if (command.equalsIgnoreCase(rerunCommand)) {
			DesignCheckerUtils.getInstance().rerunHandler();
			if (flag == null) {
				return;
			}
		}
		if (command.equalsIgnoreCase(summaryCommand)) {
			DesignCheckerUtils.getInstance().performTasksAfterSummary();
			if (flag == null) {
				return;
			}
		}
		if (command.equalsIgnoreCase(setBlackBoxCommand)) {
			setBlackBoxFile(callBackString, true);
			if (flag == null) {
				return;
			}
		}
		if (command.equalsIgnoreCase(unsetBlackBoxCommand)) {
			setBlackBoxFile(callBackString, false);
			if (flag == null) {
				return;
			}
		}
		if (command.equalsIgnoreCase(enableExclusionsCommand)) {
			DesignCheckerUtils.saveEnableExclusionsPragma(decodedStrings[13]);
			if (flag == null) {
				return;
			}
		}

		// Only this comparison is case-sensitive. Every branch of the chain is empty, so these
		// commands are accepted and nothing is done.
		if (command.equals(closeCommand)) {

		} else if (command.equalsIgnoreCase(statusCommand)) {
		} else if (command.equalsIgnoreCase(progressCommand)) {
		} else if (command.equalsIgnoreCase(stopCommand)) {
		} else if (command.equalsIgnoreCase(cancelCommand)) {
		} else if (command.equalsIgnoreCase(noopCommand)) {
		}
	}

	/**
	 * For a set request, the first match of the pattern in slot 6 is cut out of the callback
	 * together with the space before it, and its outer characters are dropped to give the file
	 * name. An unset request keeps the name "". The library name is the text between the first
	 * space and the last space of what remains.
	 */
	private static void setBlackBoxFile(String callBack, boolean blackboxBool) {
		String blackBoxFilename = "";
		if (blackboxBool) {
			Matcher matcher = Pattern.compile(decodedStrings[6]).matcher(callBack);
			if (matcher.find()) {
				blackBoxFilename = matcher.group(0);
			}
			if (blackBoxFilename != null && !blackBoxFilename.equals("")) {
				callBack = callBack.replace(" " + blackBoxFilename, "");
				blackBoxFilename = blackBoxFilename.substring(1, (blackBoxFilename.length()) - 1);
			}
		}
		// lastIndexOf searching from the string's length finds the last space anywhere in the
		// callback.
		int endWord = callBack.lastIndexOf(" ", callBack.length());
		int beginWord = callBack.indexOf(" ");
		// This needs at least one character between two different spaces: "cmd lib x" has spaces
		// at 3 and 7 and gives "lib", while a single space makes beginWord equal endWord, so
		// nothing is sent.
		if ((((beginWord + 1) < (callBack.length())) && endWord < (callBack.length())) && (beginWord + 1) < endWord) {
			String libraryName = callBack.substring(beginWord + 1, endWord);
			DesignCheckerUtils.getInstance().setUnsetFileBlackBox(new String[] { libraryName }, blackBoxFilename, blackboxBool);
		}
	}

	private static void changePolicy(String callBackString) {
		// Only the first match of the slot 8 pattern is used. With no match the method returns
		// without calling the handler.
		Matcher matcher = Pattern.compile(decodedStrings[8]).matcher(callBackString);
		String libraryPath = null;
		if (matcher.find()) {
			libraryPath = matcher.group(0);
		}
		if (libraryPath == null)
			return;
		libraryPath = libraryPath.substring(1, ((libraryPath.length()) - 1));
		DesignCheckerUtils.getInstance().changePolicyHandler(libraryPath);
	}

	private static void exportViolations(String callBack) {
		String flag = DesignCheckerBaseRunSession.getControlFlag();
		String cmdString = decodedStrings[8];
		Pattern pattern = Pattern.compile(cmdString);
		Matcher matcher = pattern.matcher(callBack);
		String[] str = new String[3];
		int i = 0;
		// With a null flag the loop alternates between finding a match and taking it, keeping at
		// most three matches. Only the first two are passed to the handler.
		boolean needFind = flag == null;
		while (true) {
			if (needFind) {
				if (!matcher.find()) {
					break;
				}
				needFind = false;
			} else {
				if (i > 2) {
					break;
				}
				str[i] = matcher.group(0);
				// replace removes every occurrence of the match, so a repeated argument is taken
				// only once.
				callBack = callBack.replace(str[i], "");
				// The matcher is rebuilt because callBack now refers to the shortened string,
				// while the old matcher would still scan the previous text.
				matcher = pattern.matcher(callBack);
				i++;
				needFind = true;
			}
		}

		str[0] = str[0].substring(1, ((str[0].length()) - 1));
		str[1] = str[1].substring(1, ((str[1].length()) - 1));
		DesignCheckerUtils.getInstance().exportingViolationsHandler(str[0], str[1]);
	}

	private static void crossRef(String callBackString) {
		try {
			if (callBackString == null) {
				return;
			}
			// The path match is removed before splitting. For "cmd P 42", where P is the match,
			// this leaves "cmd  42", which splits into "cmd", "" and "42", so index 2 holds the
			// line number.
			Matcher matcher = Pattern.compile(decodedStrings[8]).matcher(callBackString);
			String libPath = null;
			if (matcher.find()) {
				libPath = matcher.group(0);
			}
			if (libPath != null) {
				callBackString = callBackString.replace(libPath, "");
				String callbackStrArr[] = callBackString.split(" ");
				// The assert is checked only when assertions are enabled. Otherwise a short array
				// fails on the access below, and that exception is caught and logged.
				assert callbackStrArr.length > 2;
				libPath = libPath.substring(1, ((libPath.length()) - 1));
				// A non-numeric line token throws NumberFormatException, which the catch block
				// logs, so the handler is not called.
				int line = Integer.parseInt(callbackStrArr[2]);
				DesignCheckerUtils.getInstance().crossRefHandler(libPath, line);
			}
		} catch (Exception e) {
			EcLog.exception(e);
		}

	}

	private static char[] toXorChars(String s) {
		char[] _cs = s.toCharArray();

		// A one-character string is XORed here with the value of this class's default key slot,
		// 0xd.
		if (_cs.length == 1) {
			_cs[0] ^= 0xd;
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
				c ^= 0x2F;
				break;
			case 1:
				c ^= 0x4;
				break;
			case 2:
				c ^= 0x34;
				break;
			case 3:
				c ^= 0x3;
				break;
			case 4:
				c ^= 0x20;
				break;
			case 5:
				c ^= 0x2B;
				break;
			default:
				c ^= 0xd;
			}
			// For example, i = 3 gives the entry 0x3, so that character is XORed with x ^ 0x3.
			d ^= (x ^ c);
			z[i] = (char) d;
		}
		return new String(z).intern();
	}
}
