package com.solrino.keepbattery.shadows;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Robolectric calls a shadow's @Resetter only through a ShadowProvider, which its annotation
 * processor would generate; this one resets the shadows of this folder after each test.
 */
public class ShadowsResetter implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        // Each new shadow with a @Resetter needs its call here.
        ShadowSyncStatusContentResolver.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        // Provides no packages or shadows; it exists only to reset.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
