package com.raltetor.prefs.core;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.raltetor.svassist.common.util.EcLog;

/**
 * The product's preferences, kept with the platform's preferences under the plug-in's node.
 * A scope is the name of an open project (its project preferences) or any other name, a global
 * scope (a node of the instance preferences; the empty name is the node itself). Values missing
 * in a scope are taken from the definitions: the default values, kept in the default scope.
 * A preference holds a list of values; changes of global scopes are told to the user store listeners.
 */
public class EcPreferencesStoreMgr {

	/** Node of the preferences in every scope */
	private static final String QUALIFIER = "com.raltetor.svassist.core";

	/** Separates the values of a preference in its stored form */
	private static final String SEPARATOR = "\n";

	private static EcPreferencesStoreMgr instance = null;

	private final CopyOnWriteArrayList<IPropertyChangeListener> userStoreListeners = new CopyOnWriteArrayList<IPropertyChangeListener>();

	private EcPreferencesStoreMgr() {
	}

	public static synchronized EcPreferencesStoreMgr getInstance() {
		if (instance == null) {
			instance = new EcPreferencesStoreMgr();
		}
		return instance;
	}

	/**
	 * Loads the preference definitions: the default values in the default scope, which the platform
	 * fills from the product's customization; setDefaultPreferenceValue adds to them.
	 */
	public static void loadPreferenceDefinitions() {
		getInstance();
		DefaultScope.INSTANCE.getNode(QUALIFIER);
	}

	/**
	 * @return the first value of the preference in the scope, or "" if it has none
	 */
	public String getPreferenceValue(String key, String scope) {
		String[] values = getPreferenceValues(key, scope);
		if (values.length == 0) {
			return "";
		}
		return values[0];
	}

	/**
	 * @return the values of the preference in the scope, else its default values (none if it has none)
	 */
	public String[] getPreferenceValues(String key, String scope) {
		String value = getNode(scope).get(key, null);
		if (value == null) {
			value = DefaultScope.INSTANCE.getNode(QUALIFIER).get(key, "");
		}
		if (value.isEmpty()) {
			return new String[0];
		}
		return value.split(SEPARATOR, -1);
	}

	public void setPreferenceValue(String key, String value, String scope) {
		setPreferenceValue(key, new String[] { value }, scope);
	}

	public void setPreferenceValue(String key, String[] values, String scope) {
		String[] oldValues = getPreferenceValues(key, scope);
		Preferences node = getNode(scope);
		node.put(key, String.join(SEPARATOR, values));
		try {
			node.flush();
		} catch (BackingStoreException e) {
			EcLog.exception(e);
		}
		if (getProject(scope) == null) {
			PropertyChangeEvent event = new PropertyChangeEvent(this, key, oldValues, values);
			for (IPropertyChangeListener listener : userStoreListeners) {
				listener.propertyChange(event);
			}
		}
	}

	/**
	 * Sets the default values of the preference (the definitions are the same for every scope).
	 */
	public void setDefaultPreferenceValue(String key, String[] values, String scope) {
		DefaultScope.INSTANCE.getNode(QUALIFIER).put(key, String.join(SEPARATOR, values));
	}

	/**
	 * Writes the preferences of the data's scope (defaults included) as a Tcl list of names and
	 * values, one preference per line, after a comment line with the version.
	 */
	public void savePreferencesInFile(EcPreferencesFileData data) {
		EcPreferencesHelper helper = EcPreferencesHelper.getInstance();
		Set<String> keys = new TreeSet<String>();
		try {
			for (String key : DefaultScope.INSTANCE.getNode(QUALIFIER).keys()) {
				keys.add(key);
			}
			for (String key : getNode(data.getScope()).keys()) {
				keys.add(key);
			}
		} catch (BackingStoreException e) {
			EcLog.exception(e);
			return;
		}
		try (Writer writer = new FileWriter(data.getFile())) {
			writer.write("# " + data.getVersion() + System.lineSeparator());
			for (String key : keys) {
				writer.write(helper.convertValueToTclFormat(key) + " "
						+ helper.convertListToTclFormat(getPreferenceValues(key, data.getScope())) + System.lineSeparator());
			}
		} catch (IOException e) {
			EcLog.exception(e);
		}
	}

	/**
	 * The listener is told when a preference of a global scope is set.
	 */
	public void addUserStorePropertyChangeListener(IPropertyChangeListener listener) {
		userStoreListeners.addIfAbsent(listener);
	}

	/**
	 * @return the preferences of the scope, read one at a time
	 */
	public ScopeStore getPreferenceStore(String scope) {
		return new ScopeStore(scope);
	}

	/** The preferences of one scope. */
	public class ScopeStore {

		private final String scope;

		private ScopeStore(String scope) {
			this.scope = scope;
		}

		public boolean getBoolean(String key) {
			return Boolean.parseBoolean(getPreferenceValue(key, scope));
		}
	}

	private static Preferences getNode(String scope) {
		IProject project = getProject(scope);
		if (project != null) {
			return new ProjectScope(project).getNode(QUALIFIER);
		}
		return InstanceScope.INSTANCE.getNode(QUALIFIER).node(scope);
	}

	/**
	 * @return the open project the scope names, or null
	 */
	private static IProject getProject(String scope) {
		if (!Path.EMPTY.isValidSegment(scope)) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(scope);
		if (!project.isAccessible()) {
			return null;
		}
		return project;
	}
}
