package com.solrino.keepbattery.shadows;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the system's sync status service, which Robolectric lacks: it keeps the sync status
 * listeners and tells each of them when master sync changes, as the system does.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {
    /**
     * Static because the shadowed methods are static. reset empties it so one test's listeners
     * never hear the next test.
     */
    private static final List<SyncStatusObserver> listeners = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        listeners.add(callback);
        // The callback itself is the handle, so removal finds it by equality.
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        listeners.remove(handle);
    }

    @Implementation
    protected static void setMasterSyncAutomatically(boolean sync) {
        ShadowContentResolver.setMasterSyncAutomatically(sync);
        // Iterates over a copy because a listener may remove itself while it is being told.
        for (SyncStatusObserver listener : new ArrayList<>(listeners)) {
            // Listeners are called at once on the caller's thread, so tests can assert without
            // idling.
            listener.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        listeners.clear();
    }
}
