package com.raltetor.svassist.common.util;

/**
 * Content types of the HDL sources, declared in plugin.xml.
 */
public enum EcContentTypes {

	SV_SOURCE("com.raltetor.svassist.core.svSource"),
	SV_HEADER("com.raltetor.svassist.core.svHeader");

	private final String id;

	private EcContentTypes(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
