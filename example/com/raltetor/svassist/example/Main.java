package com.raltetor.svassist.example;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Plain-java launcher (not used inside OSGi): starts a headless Eclipse (Equinox) with every bundle on the
 * class path, starts the plug-in (its activator runs), then, given a folder and a project name, runs the
 * example inside the plug-in's bundle.
 * Usage: java -cp target/classes:<runtime jars> com.raltetor.svassist.example.Main [-data DIR] [FOLDER PROJECT]
 */
public class Main {
	public static void main(String[] args) throws Exception {
		StringBuilder bundles = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.matches(".*org\\.eclipse\\.(osgi-[0-9]|ui|jface|swt|e4).*")) continue; // the framework; UI jars come by boot delegation
			if (bundles.length() > 0) bundles.append(',');
			bundles.append("reference:").append(new File(entry).toURI());
			if (entry.matches(".*(org\\.apache\\.felix\\.scr|org\\.eclipse\\.core\\.runtime)-[0-9].*")) bundles.append("@start");
		}
		System.setProperty("osgi.bundles", bundles.toString());
		System.setProperty("osgi.parentClassloader", "app");
		System.setProperty("org.osgi.framework.bootdelegation", "org.eclipse.ui,org.eclipse.ui.*,org.eclipse.jface,org.eclipse.jface.*,org.eclipse.swt,org.eclipse.swt.*");
		String workspace = "target/app/workspace";
		int first = 0;
		if (args.length > 1 && args[0].equals("-data")) {
			workspace = args[1];
			first = 2;
		}
		BundleContext context = EclipseStarter.startup(new String[] { "-data", workspace, "-configuration", "target/app/configuration", "-clean", "-consoleLog" }, null);
		int status = 0;
		try {
			Bundle plugin = null;
			for (Bundle b : context.getBundles())
				if ("com.raltetor.svassist.core".equals(b.getSymbolicName())) plugin = b;
			plugin.start();
			System.out.println("Plug-in " + plugin.getSymbolicName() + " started: " + (plugin.getState() == Bundle.ACTIVE ? "ACTIVE" : "state " + plugin.getState()));
			if (args.length - first >= 2) {
				Object result = plugin.loadClass("com.raltetor.svassist.example.Example").getMethod("run", String.class, String.class)
						.invoke(null, args[first], args[first + 1]);
				status = (Integer) result;
			}
		} finally {
			EclipseStarter.shutdown();
		}
		System.exit(status);
	}
}
