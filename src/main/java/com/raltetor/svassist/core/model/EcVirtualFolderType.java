package com.raltetor.svassist.core.model;

/**
 * Kinds of the virtual folders of the project tree.
 */
public enum EcVirtualFolderType {
	SOURCE,
	TEMPLATE_FOLDER,
	TEMPLATE_Project
}
