package com.raltetor.svassist.core.utils;

/**
 * Tcl Command Utility
 * 
 */
public class TclCommand {

	private String command;
	private boolean evaluateFlag = true;
	private static final String suffix = decode(55, toChars(""));

	/**
	 * To initialize the private data member of this class.
	 * Default evaluateFlag is true for this constructor.
	 * 
	 * @param command The value to be assigned to private data member command.
	 */
	public TclCommand(String command) {
		this.command = command;
	}

	/**
	 * To initialize the private data member of this class.
	 * 
	 * @param command The value to be assigned to private data member command.
	 * @param evaluateFlag The value to be assigned to private data member evaluateFlag.
	 */
	public TclCommand(String command, boolean evaluateFlag) {
		this.command = command;
		this.evaluateFlag = evaluateFlag;
	}
	
	public void appendArgument(String[] arguments) {
		int mode = EcCoreUtilities.getMode();
		StringBuffer tempArgs = new StringBuffer("{");
		int i = 0;
		boolean checkBounds = mode != 0;

		do {
			if (checkBounds && i >= arguments.length)
				break;
			String argument = arguments[i];
			tempArgs.append('{').append(argument).append(suffix);
			i++;
			checkBounds = true;
		} while (true);
		tempArgs.append('}');
		appendRaw(tempArgs.toString());
	}
	
	private void appendRaw(String arg) {
			command = command + " " + arg;
	}
	
	public void appendArgument(String str) {
		appendRaw("{" + str + "}");
	}

	public Object evaluate(boolean evaluateFlag) {
		this.evaluateFlag = evaluateFlag;
		return evaluate();
	}

	public Object evaluate() {
		return EcCoreUtilities.evaluate(command, evaluateFlag);
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x12;
		}
		return chars;
	}

	private static String decode(int seed, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 8;
				break;
			case 1:
				mask = 69;
				break;
			case 2:
				mask = 59;
				break;
			case 3:
				mask = 91;
				break;
			case 4:
				mask = 31;
				break;
			case 5:
				mask = 57;
				break;
			default:
				mask = 18;
				break;
			}
			chars[i] = (char) (chars[i] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}

}
