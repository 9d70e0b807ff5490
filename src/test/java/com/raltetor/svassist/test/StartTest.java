/*
 * Checks inside Equinox that the core plug-in's bundle reaches the ACTIVE state and that its
 * activator has set the shared default instance.
 */
package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.raltetor.svassist.core.EcCorePlugin;

/** Equinox starts the bundle and its activator runs. */
@ExtendWith(Equinox.class)
class StartTest {

	@Test
	void bundleIsActiveAndActivatorRan() {
		Bundle bundle = FrameworkUtil.getBundle(EcCorePlugin.class);
		EcCorePlugin.getDefault();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(EcCorePlugin.getDefault());
	}
}
