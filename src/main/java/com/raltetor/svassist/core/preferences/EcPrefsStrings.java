package com.raltetor.svassist.core.preferences;

public class EcPrefsStrings {
	/**
	 * Each public key below is final and gets its value exactly once, at the end of the static
	 * initializer, by copying one slot of the decoded array, so its value is fixed once the class
	 * is loaded.
	 */
	public static final String LOG_SHOW_TIME;
	public static final String LOG_LEVEL;
	public static final String NEW_PROJECTS_LOCATION_ID;
	public static final String NEW_FILES_LOCATION_ID;
	public static final String STORE_PATHS_WITH_VARIABLES_ID;
	public static final String SOFTENING_OPTIONS;
	public static final String ALLOWED_VARIABLES_ID;
	public static final String STORE_PATHS_WITH_RELATIVE_ID;
	public static final String UP_LIMIT_ID;
	public static final String ADD_OVM_ID;
	public static final String OVM_VERSION_ID;
	public static final String OVM_LIBRARY_LOCATION_ID;
	public static final String COPY_OVM_ID;
	public static final String IMPORTED_FILESET;
	public static final String USE_PRECOMPILED_ID;
	public static final String PRECOMPILED_LIB_ID;
	public static final String PRECOMPILED_LOC_ID;
	public static final String GLOBAL_USE_PRECOMPILED_ID;
	public static final String PRECOMPILED_LIBRARY_NAME_ID;
	public static final String PLUS_ARGS_ID;
	public static final String UPDATE_BUILD_CONFIG_ID;
	public static final String TEMPLATE_PROJECT_ID;
	public static final String DC_DISABLED_RULES_ID;
	public static final String BUILD_TOOL_BIN_LOCATION;
	public static final String VISUALIZER_BIN_DIR;
	public static final String MAKEFILE_NAME;
	public static final String SIMULATION_ROOT;
	public static final String ACTIVE_SIMULATOR;
	public static final String ALLOWED_VERILOG_EXTENSIONS;
	public static final String NEW_FILES_EXTENSION;
	public static final String EXCLUSION_FILE_LOCATION;
	public static final String POLICY_LOCATION;
	public static final String RULESET_LOCATION;
	public static final String POLICY_SELECTION_TB;
	public static final String POLICY_SELECTION_RTL;
	public static final String ENABLE_PRAGMA_EXCLUSION;
	public static final String JUSTIFICATION_PROMPT;
	public static final String INSTANCE_NAMEING_RULE;
	public static final String VHDL_INSTANCE_NAMEING_RULE;
	public static final String EXTEND_CLASS_TEMPLATE_FILE;
	public static final String GENERATE_INTERFACE_TEMPLATE_FILE;
	public static final String XILINX_INSTALLATION_PATH;
	public static final String XILINX_FAMILY;
	public static final String XILINX_PACKAGE;
	public static final String XILINX_SPEED;
	public static final String XILINX_TARGET_DEVICE;
	public static final String XILINX_PROJECT_PATH;
	public static final String XILINX_PROJECT_NAME;
	public static final String XILINX_TARGET_LANGUAGE;
	public static final String XILINX_VIVADO_LAUNCH;
	public static final String XILINX_COMPILATION_CMD_ARGS;
	public static final String XILINX_OVERWRITE_COMP_MAP;
	public static final String XILINX_MAP_ONLY;
	public static final String XILINX_COMPILATION_DIR;
	public static final String XILINX_DEFAULT_LIB;
	public static final String XILINX_IMPORT_OVERWRITE;
	public static final String XILINX_IMPORT_EXCLUDE_CHECKS;
	public static final String XILINX_ENABLED_CREATE_UPDATE_CUSTOMSCRIPT;
	public static final String XILINX_ENABLED_IMPORT_CUSTOMSCRIPT;
	public static final String XILINX_ENABLED_COMPILE_SIMLIB_CUSTOMSCRIPT;
	public static final String XILINX_CREATE_UPDATE_CUSTOMSCRIPT_LOCATION;
	public static final String XILINX_IMPORT_CUSTOMSCRIPT_LOCATION;
	public static final String XILINX_COMPILE_SIMLIB_CUSTOMSCRIPT_LOCATION;
	public static final String LIBERO_INSTALLATION_PATH;
	public static final String LIBERO_FAMILY;
	public static final String LIBERO_PACKAGE;
	public static final String LIBERO_SPEED;
	public static final String LIBERO_DEVICE;
	public static final String LIBERO_PROJECT_PATH;
	public static final String LIBERO_PROJECT_NAME;
	public static final String LIBERO_SYNTHESIS_TOOL;
	public static final String LIBERO_SYNTHESIS_EXECUTABLE_PATH;
	public static final String LIBERO_TARGET_LANGUAGE;
	public static final String LIBERO_LAUNCH;
	public static final String LIBERO_OVERWRITE_COMP_MAP;
	public static final String LIBERO_COMPILE_ALL_LIBRARIES;
	public static final String LIBERO_MAP_ONLY;
	public static final String LIBERO_COMPILATION_DIR;
	public static final String LIBERO_DEFAULT_LIB;
	public static final String LIBERO_IMPORT_OVERWRITE;
	public static final String LIBERO_IMPORT_EXCLUDE_CHECKS;
	public static final String LIBERO_ENABLED_CREATE_UPDATE_CUSTOMSCRIPT;
	public static final String LIBERO_CREATE_UPDATE_CUSTOMSCRIPT_LOCATION;
	public static final String BLOCK_DIAG_ENABLE_BUNDLING;
	public static final String BLOCK_DIAG_COLLAPSED_EXPANDED;
	public static final String BLOCK_DIAG_SHOW_NET_NAME;
	public static final String BLOCK_DIAG_PROTOCOL_AWARE;
	public static final String PROTOCOL_DETECTION;
	public static final String PROTOCOL_SEPARATOR;
	public static final String PROTOCOL_LIST;
	public static final String PROTOCOL_FOLD;
    public static final String VERILOG_SCALABILITY_LIMIT_PREF;
    public static final String ENABLE_VERILOG_PARTIAL_EXTRACTION_PREF;
    public static final String DISABLE_VERILOG_OUTLINE_PREF;
    public static final String DISABLE_VERILOG_FOLDING_PREF;
    public static final String VERILOG_ENABLE_INACTIVE_CODE;
    public static final String VERILOG_INACTIVE_CODE_COLOR;
    
    
    
    /**
     * This is the one public static field here that is neither final nor set from the decoded
     * data; it starts as false and can be changed by any caller at any time.
     */
    public static boolean IN_NEW_PROJECT_WIZARD = false;
    
    
    /**
     * The static initializer sets this to null before decoding; decoding never reads it, so the
     * table swapped in or out through these accessors has no effect on the key values.
     */
    private static int[] decodeTable;
    
    

    /**
	 * @param decodeTable the decodeTable to set
	 */
	public static void setDecodeTable(int[] decodeTable) {
		EcPrefsStrings.decodeTable = decodeTable;
	}
	
	/**
	 * @return the decodeTable
	 */
	public static int[] getDecodeTable() {
		return decodeTable;
	}

    /**
     * Hands back a fresh copy of the input characters, so the caller's String never changes when
     * decodeString later writes into the array. Input of two or more characters comes back as it
     * is; a one-character input has that character XORed with 41; an empty input reaches ca[0] and
     * throws ArrayIndexOutOfBoundsException.
     */
    private static char[] toXorChars(String input) {
        char[] ca = input.toCharArray();
        if (ca.length >= 2)
            return ca;

        ca[0] ^= 41;
        return ca;
    }

    /**
     * XORs every character in place with the key combined with a position-dependent value, then
     * returns the interned result. Because array and data are the same array, the argument is
     * overwritten. XOR undoes itself, so running the same key and positions over the output gives
     * back the input.
     */
    private static String decodeString(int key, char[] data) {
        int length = data.length;
        char[] array = data;
        int k = key;
        int i = 0;
        while (length > i) {
            // each position is mixed with the key and one of seven fixed values
            int mix;
            // The seven values repeat in cycles: at i = 9, i % 7 is 2, so mix is 67, the same
            // value used at i = 2 and i = 16.
            switch (i % 7) {
                case 0:
                    mix = 75;
                    break;
                case 1:
                    mix = 90;
                    break;
                case 2:
                    mix = 67;
                    break;
                case 3:
                    mix = 8;
                    break;
                case 4:
                    mix = 30;
                    break;
                case 5:
                    mix = 77;
                    break;
                default:
                    mix = 41;
                    break;
            }
            array[i] ^= (char)(k ^ mix);
            i++;
        }
        return new String(data).intern();
    }
    
    // Decodes the preference keys from two encoded tables of length-prefixed chunks.
    static {
    	// The 97 slots match the 97 key fields. Pre-filling with empty strings means any slot that
    	// decoding does not reach holds "" rather than null. A 98th decoded chunk would overflow
    	// the array and throw.
    	final String[] data = new String[97];
    	java.util.Arrays.fill(data, "");
    	// size is the next slot to fill, posi is a read cursor that starts one before the current
    	// table, and count is the length of the table being read.
    	int size = 0, posi = -1, count, key;
    	String encoded = "", sub_str;
    	// mask holds the length of the chunk about to be read; only the first chunk's length is
    	// given here, and each later length is read from the table itself.
    	char mask = 20;
    	setDecodeTable(null);
        // The outer loop runs only while the first table has characters, and it exits only through
        // the labelled break in state 0.
        count = "".length();
    	out: while(count > 0) {
    		// Chunks read directly by the outer loop, which are all chunks of the first table, use
    		// key 44; chunks of the second table use key 117, set just before they are read.
    		key = 44;
    		// The cursor steps past the length character before it, so with the initial posi of -1
    		// the first chunk spans indices 0 to 19.
    		posi++;
    		sub_str = encoded.substring(posi, posi + mask);
    		int state = -1;
    		while(true) {
    			// Each chunk is decoded before state is checked, so both branches store an already
    			// decoded string, in the order the chunks appear across the two tables.
    			String fdsfdsfds = decodeString(key, toXorChars(sub_str));
    			switch(state) {
    				// State 0 reads the second table: after storing, it skips the chunk and ends
    				// the whole decode once the cursor reaches the end; otherwise it reads the
    				// next length character and falls through to read that chunk.
    				case 0:
    					data[size++] = fdsfdsfds;
    					posi += mask;
    					if(posi >= count)
    						break out;
    					mask = encoded.charAt(posi);
    					break;
    				// State -1 reads the first table: while characters remain, it loads the next
    				// length and restarts the outer loop so the next chunk again uses key 44.
    				default:
    					data[size++] = fdsfdsfds;
    					posi += mask;
    					if(posi < count) {
    						mask = encoded.charAt(posi);
    						continue out;
    					}
    					// When the first table runs out, the cursor, length and source are reset
    					// for the second table, whose first chunk length is 13 rather than 20.
    					// Leaving the switch then drops into the reading steps below with state 0.
    					encoded = "";
    					count = "".length();
    					mask = '\r';
    					posi = -1;
    					break;
    			}
    			// These steps are shared by both exits from the switch: start of the second table
    			// and each later chunk in it.
    			key = 117;
    			posi++;
    			sub_str = encoded.substring(posi, posi + mask);
    			state = 0;
    		}
    	}
    	// Slot numbers follow the order in which chunks were decoded, not the order of the fields,
    	// so changing either table means updating these indices to match.
    	LOG_SHOW_TIME = data[95];
    	LOG_LEVEL = data[90];
    	NEW_PROJECTS_LOCATION_ID = data[56];
    	NEW_FILES_LOCATION_ID = data[6];
    	STORE_PATHS_WITH_VARIABLES_ID = data[22];
    	SOFTENING_OPTIONS = data[34];
    	ALLOWED_VARIABLES_ID = data[45];
    	STORE_PATHS_WITH_RELATIVE_ID = data[89];
    	UP_LIMIT_ID = data[9];
    	ADD_OVM_ID = data[49];
    	OVM_VERSION_ID = data[59];
    	OVM_LIBRARY_LOCATION_ID = data[71];
    	COPY_OVM_ID = data[54];
    	IMPORTED_FILESET = data[80];
    	USE_PRECOMPILED_ID = data[37];
    	PRECOMPILED_LIB_ID = data[35];
    	PRECOMPILED_LOC_ID = data[61];
    	GLOBAL_USE_PRECOMPILED_ID = data[26];
    	PRECOMPILED_LIBRARY_NAME_ID = data[16];
    	PLUS_ARGS_ID = data[50];
    	UPDATE_BUILD_CONFIG_ID = data[3];
    	TEMPLATE_PROJECT_ID = data[51];
    	DC_DISABLED_RULES_ID = data[68];
    	BUILD_TOOL_BIN_LOCATION = data[23];
    	VISUALIZER_BIN_DIR = data[20];
    	MAKEFILE_NAME = data[93];
    	SIMULATION_ROOT = data[19];
    	ACTIVE_SIMULATOR = data[72];
    	ALLOWED_VERILOG_EXTENSIONS = data[64];
    	NEW_FILES_EXTENSION = data[58];
    	EXCLUSION_FILE_LOCATION = data[96];
    	POLICY_LOCATION = data[4];
    	RULESET_LOCATION = data[74];
    	POLICY_SELECTION_TB = data[52];
    	POLICY_SELECTION_RTL = data[8];
    	ENABLE_PRAGMA_EXCLUSION = data[7];
    	JUSTIFICATION_PROMPT = data[1];
    	INSTANCE_NAMEING_RULE = data[82];
    	VHDL_INSTANCE_NAMEING_RULE = data[38];
    	EXTEND_CLASS_TEMPLATE_FILE = data[86];
    	GENERATE_INTERFACE_TEMPLATE_FILE = data[28];
    	XILINX_INSTALLATION_PATH = data[39];
    	XILINX_FAMILY = data[67];
    	XILINX_PACKAGE = data[21];
    	XILINX_SPEED = data[32];
    	XILINX_TARGET_DEVICE = data[31];
    	XILINX_PROJECT_PATH = data[11];
    	XILINX_PROJECT_NAME = data[92];
    	XILINX_TARGET_LANGUAGE = data[12];
    	XILINX_VIVADO_LAUNCH = data[18];
    	XILINX_COMPILATION_CMD_ARGS = data[55];
    	XILINX_OVERWRITE_COMP_MAP = data[87];
    	XILINX_MAP_ONLY = data[62];
    	XILINX_COMPILATION_DIR = data[42];
    	XILINX_DEFAULT_LIB = data[13];
    	XILINX_IMPORT_OVERWRITE = data[40];
    	XILINX_IMPORT_EXCLUDE_CHECKS = data[5];
    	XILINX_ENABLED_CREATE_UPDATE_CUSTOMSCRIPT = data[17];
    	XILINX_ENABLED_IMPORT_CUSTOMSCRIPT = data[75];
    	XILINX_ENABLED_COMPILE_SIMLIB_CUSTOMSCRIPT = data[2];
    	XILINX_CREATE_UPDATE_CUSTOMSCRIPT_LOCATION = data[33];
    	XILINX_IMPORT_CUSTOMSCRIPT_LOCATION = data[53];
    	XILINX_COMPILE_SIMLIB_CUSTOMSCRIPT_LOCATION = data[41];
    	LIBERO_INSTALLATION_PATH = data[88];
    	LIBERO_FAMILY = data[44];
    	LIBERO_PACKAGE = data[65];
    	LIBERO_SPEED = data[29];
    	LIBERO_DEVICE = data[79];
    	LIBERO_PROJECT_PATH = data[69];
    	LIBERO_PROJECT_NAME = data[47];
    	LIBERO_SYNTHESIS_TOOL = data[91];
    	LIBERO_SYNTHESIS_EXECUTABLE_PATH = data[15];
    	LIBERO_TARGET_LANGUAGE = data[46];
    	LIBERO_LAUNCH = data[81];
    	LIBERO_OVERWRITE_COMP_MAP = data[94];
    	LIBERO_COMPILE_ALL_LIBRARIES = data[36];
    	LIBERO_MAP_ONLY = data[24];
    	LIBERO_COMPILATION_DIR = data[10];
    	LIBERO_DEFAULT_LIB = data[77];
    	LIBERO_IMPORT_OVERWRITE = data[78];
    	LIBERO_IMPORT_EXCLUDE_CHECKS = data[83];
    	LIBERO_ENABLED_CREATE_UPDATE_CUSTOMSCRIPT = data[70];
    	LIBERO_CREATE_UPDATE_CUSTOMSCRIPT_LOCATION = data[57];
    	BLOCK_DIAG_ENABLE_BUNDLING = data[0];
    	BLOCK_DIAG_COLLAPSED_EXPANDED = data[48];
    	BLOCK_DIAG_SHOW_NET_NAME = data[25];
    	BLOCK_DIAG_PROTOCOL_AWARE = data[66];
    	PROTOCOL_DETECTION = data[84];
    	PROTOCOL_SEPARATOR = data[43];
    	PROTOCOL_LIST = data[63];
    	PROTOCOL_FOLD = data[73];		
    	VERILOG_SCALABILITY_LIMIT_PREF = data[30];
    	ENABLE_VERILOG_PARTIAL_EXTRACTION_PREF = data[60];
    	DISABLE_VERILOG_OUTLINE_PREF = data[27];
    	DISABLE_VERILOG_FOLDING_PREF = data[76];
    	VERILOG_ENABLE_INACTIVE_CODE = data[14];
    	VERILOG_INACTIVE_CODE_COLOR = data[85];
    }
}
