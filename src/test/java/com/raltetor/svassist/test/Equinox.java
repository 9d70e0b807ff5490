/*
 * Starts an Equinox framework lazily on the first intercepted call and keeps it in static fields
 * for the rest of the JVM. Class-path entries whose manifest has a Bundle-SymbolicName are
 * installed, apart from the framework itself and the JUnit and UI families. They are then resolved
 * as one batch and started, and the bundle named HOST is cached. Every JUnit interception goes
 * through inside(), which skips JUnit's own call, finds the same-named method on the bundle-loaded
 * class and runs it there. A start that throws leaves framework set and host null, so later calls
 * fail at once instead of starting again.
 */
package com.raltetor.svassist.test;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * JUnit 5 extension: starts one Equinox per JVM from the bundles on the test class path
 * (target/classes = our bundle, target/test-classes = its fragment, plus every bundle jar) and
 * runs test and lifecycle methods on a copy of the test class loaded by our bundle's class loader,
 * so test code calls the Eclipse API directly. Test methods must take no parameters.
 */
public class Equinox implements InvocationInterceptor {
    /**
     * Symbolic name looked up among the installed bundles; inside() loads every test class through
     * this bundle, so if none matches, host stays null.
     */
    static final String HOST = "com.raltetor.svassist.core";
    /**
     * Assigned before start() is called, so its being non-null while host is null marks an earlier
     * first call that did not finish.
     */
    private static Framework framework;
    private static Bundle host;

    /**
     * Synchronized so parallel test threads share one framework; after a full start, each call
     * returns the cached bundle.
     */
    public static synchronized Bundle bundle() throws Exception {
        if (host != null) return host;
        if (framework != null) throw new IllegalStateException("Equinox failed to start earlier");
        long t0 = System.nanoTime();
        // A new directory per JVM under target, so workspace and configuration areas from earlier
        // runs are never reused.
        Path tmp = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "equinox"); // surefire cwd = basedir
        Map<String, String> cfg = new HashMap<>();
        cfg.put("osgi.instance.area", tmp.resolve("workspace").toUri().toString()); // ResourcesPlugin needs it
        // The preference file is written before the framework starts, so it is already present
        // when the resources plug-in first reads its instance-scope settings.
        Path prefs = Files.createDirectories(tmp.resolve("workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings"));
        Files.writeString(prefs.resolve("org.eclipse.core.resources.prefs"), "missingEncodingMarkerSeverity=-1\n"); // no encoding-check markers (and their change events) put on test projects by a job at any time
        cfg.put("osgi.configuration.area", tmp.resolve("configuration").toUri().toString()); // else written next to org.eclipse.osgi.jar
        // With the application loader as parent, the boot-delegated packages come from the
        // surefire class path. Test code then throws the same assertion classes the runner
        // catches. The UI families here must stay in step with the exclusion pattern below.
        cfg.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        cfg.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit.*,org.opentest4j.*,org.eclipse.ui,org.eclipse.ui.*,org.eclipse.jface,org.eclipse.jface.*,org.eclipse.swt,org.eclipse.swt.*"); // test code shares JUnit with surefire
        // Uses the first FrameworkFactory that ServiceLoader finds; iterator().next() throws
        // NoSuchElementException if there is none.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(cfg);
        framework.start();
        List<Bundle> installed = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String bsn = symbolicName(new File(entry));
            // Skips the running framework and every family that is boot-delegated above. For
            // example, org.eclipse.ui.workbench matches the pattern and is left out, while
            // org.eclipse.core.resources is installed. The reference: location makes Equinox use
            // the jar or directory in place instead of copying it.
            if (bsn != null && !bsn.equals("org.eclipse.osgi") && !bsn.matches("junit.*|org\\.junit.*|org\\.opentest4j|org\\.apiguardian.*|org\\.eclipse\\.(ui|jface|swt|e4).*"))
                installed.add(framework.getBundleContext().installBundle("reference:" + new File(entry).toURI()));
        }
        // Resolving all bundles in one batch lets them satisfy each other's imports; any bundle
        // that cannot resolve stays INSTALLED.
        framework.adapt(FrameworkWiring.class).resolveBundles(installed);
        for (Bundle b : installed) { // lazy bundles are auto-started by Equinox; this starts the others (e.g. felix.scr)
            if (b.getState() == Bundle.INSTALLED) System.out.println("Equinox: not resolved: " + b.getSymbolicName());
            boolean own = b.getLocation().endsWith("/"); // directory bundle: unresolved -> start() throws the reason
            // Fragments cannot be started. An unresolved jar is only reported by the line above,
            // so one missing third-party dependency does not stop the run. START_ACTIVATION_POLICY
            // keeps lazy bundles lazy.
            if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null && (b.getState() != Bundle.INSTALLED || own))
                b.start(Bundle.START_ACTIVATION_POLICY);
            if (HOST.equals(b.getSymbolicName())) host = b;
        }
        System.out.printf("Equinox started with %d bundles in %d ms%n", installed.size(), (System.nanoTime() - t0) / 1_000_000);
        // Stops the framework at JVM exit and waits up to 30 seconds so that bundle deactivation
        // can finish.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { framework.stop(); framework.waitForStop(30_000); } catch (Exception e) { e.printStackTrace(); }
        }));
        return host;
    }

    /**
     * Reads the manifest of an exploded bundle directory or a jar and keeps only the name before
     * any directive. For example, "a.b; singleton:=true" gives "a.b". Returns null for any other
     * entry and for manifests without the header.
     */
    private static String symbolicName(File f) throws Exception {
        Manifest mf = null;
        if (new File(f, "META-INF/MANIFEST.MF").isFile()) {
            try (var in = Files.newInputStream(f.toPath().resolve("META-INF/MANIFEST.MF"))) { mf = new Manifest(in); }
        } else if (f.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(f)) { mf = jar.getManifest(); }
        }
        String bsn = mf == null ? null : mf.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
        return bsn == null ? null : bsn.split(";")[0].trim();
    }

    /** Runs the intercepted method on the bundle-loaded twin of the test class (one instance per test). */
    private static void inside(Invocation<Void> inv, ReflectiveInvocationContext<Method> call, ExtensionContext ctx) throws Throwable {
        // Skipping is needed because JUnit's own call would run the method on the
        // application-loaded class, outside the framework.
        inv.skip();
        Bundle b = bundle();
        // The class is loaded again through the bundle, so it is a different Class object. The
        // method is looked up with no parameter types, so a method that takes parameters fails
        // with NoSuchMethodException.
        Method m = b.loadClass(call.getExecutable().getDeclaringClass().getName()).getDeclaredMethod(call.getExecutable().getName());
        m.setAccessible(true);
        // Static @BeforeAll/@AfterAll methods need no instance. Each test method has its own
        // context store, so its @BeforeEach, body and @AfterEach share one instance, and the next
        // test builds a new one.
        Object target = Modifier.isStatic(m.getModifiers()) ? null
                : ctx.getStore(ExtensionContext.Namespace.create(Equinox.class)).getOrComputeIfAbsent("instance", k -> {
                    try {
                        var c = b.loadClass(ctx.getRequiredTestClass().getName()).getDeclaredConstructor();
                        c.setAccessible(true);
                        return c.newInstance();
                    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                });
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // Setting the bundle's loader as the context loader means library code that loads classes
        // through the thread's context loader sees the bundle's imports; the finally block
        // restores the old loader even when the test fails.
        t.setContextClassLoader(b.adapt(BundleWiring.class).getClassLoader());
        try {
            m.invoke(target);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets JUnit report the test's own assertion failure or exception
            // instead of the reflection wrapper.
            throw e.getCause();
        } finally {
            t.setContextClassLoader(old);
        }
    }

    /**
     * All five interception points go through inside(), so lifecycle methods and tests run on the
     * same bundle-loaded class.
     */
    @Override public void interceptTestMethod(Invocation<Void> i, ReflectiveInvocationContext<Method> c, ExtensionContext x) throws Throwable { inside(i, c, x); }
    @Override public void interceptBeforeEachMethod(Invocation<Void> i, ReflectiveInvocationContext<Method> c, ExtensionContext x) throws Throwable { inside(i, c, x); }
    @Override public void interceptAfterEachMethod(Invocation<Void> i, ReflectiveInvocationContext<Method> c, ExtensionContext x) throws Throwable { inside(i, c, x); }
    @Override public void interceptBeforeAllMethod(Invocation<Void> i, ReflectiveInvocationContext<Method> c, ExtensionContext x) throws Throwable { inside(i, c, x); }
    @Override public void interceptAfterAllMethod(Invocation<Void> i, ReflectiveInvocationContext<Method> c, ExtensionContext x) throws Throwable { inside(i, c, x); }
}
