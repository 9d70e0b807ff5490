package com.raltetor.svassist.core;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.preferences.EcPrefs;
import com.raltetor.svassist.core.preferences.EcPreferencesHelperImpl;

/**
 * The activator of the HDL projects core plug-in.
 */
public class EcCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.raltetor.svassist.core";

	/** Marker types (problem markers, declared in plugin.xml) whose markers are errors and warnings */
	public static final String ERROR_MARKER = PLUGIN_ID + ".errorMarker";
	public static final String WARNING_MARKER = PLUGIN_ID + ".warningMarker";

	private static EcCorePlugin plugin = null;

	public EcCorePlugin() {
	}

	public static EcCorePlugin getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		new EcPreferencesHelperImpl();
		EcPrefs.loadPreferenceDefinitions();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Adds a marker to the resource. Its severity is an error or a warning for the plug-in's error
	 * and warning marker types, else information.
	 * 
	 * @param type the marker type
	 * @param line the line number
	 * @param msg the message
	 * @param location the location shown
	 * @param priority the marker priority (IMarker.PRIORITY_*), if it is a number
	 */
	public static void addMarker(IResource resource, String type, int line, String msg, String location,
			String priority) throws CoreException {
		int severity = IMarker.SEVERITY_INFO;
		if (ERROR_MARKER.equals(type)) {
			severity = IMarker.SEVERITY_ERROR;
		} else if (WARNING_MARKER.equals(type)) {
			severity = IMarker.SEVERITY_WARNING;
		}
		IMarker marker = resource.createMarker(type);
		marker.setAttribute(IMarker.LINE_NUMBER, line);
		marker.setAttribute(IMarker.MESSAGE, msg);
		marker.setAttribute(IMarker.LOCATION, location);
		marker.setAttribute(IMarker.SEVERITY, severity);
		try {
			marker.setAttribute(IMarker.PRIORITY, Integer.parseInt(priority));
		} catch (NumberFormatException e) {
			// no priority
		}
	}

	/**
	 * Removes the markers of the resource and its members whose type is id or a subtype of it (any
	 * type when id is empty) and, when type is not empty, exactly type.
	 */
	public static void removeMarkers(IResource resource, String type, String id) {
		try {
			for (IMarker marker : resource.findMarkers(id.isEmpty() ? null : id, true, IResource.DEPTH_INFINITE)) {
				if (type.isEmpty() || type.equals(marker.getType())) {
					marker.delete();
				}
			}
		} catch (CoreException e) {
			EcLog.exception(e);
		}
	}
}
