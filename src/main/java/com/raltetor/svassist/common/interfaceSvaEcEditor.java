package com.raltetor.svassist.common;

/**
 * How the product's editors know the plug-in's browser editor (BrowserEditor). It declares no
 * methods: BrowserEditor overrides none.
 */
public interface interfaceSvaEcEditor {
}
