package com.raltetor.prefs.core;

/**
 * What a preferences file is written from.
 */
public class EcPreferencesFileData {

	private final String file;
	private final String version;
	private final String scope;

	/**
	 * @param file the file to write
	 * @param projectDir the project directory (no preference holds paths here, see EcPreferencesUtils)
	 * @param version the version of the preferences
	 * @param scope the scope whose preferences are written
	 */
	public EcPreferencesFileData(String file, String projectDir, String version, String scope) {
		this.file = file;
		this.version = version;
		this.scope = scope;
	}

	public String getFile() {
		return file;
	}

	public String getVersion() {
		return version;
	}

	public String getScope() {
		return scope;
	}
}
