/*
 * Keeps listeners per integer key as sets of weak references, so registering a listener does not
 * keep it reachable; the set for a key is created on its first add.
 */
package unnamed;

import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

public class WeakListenerRegistry {
    public interface Listener {

    }

    private HashMap<Integer, HashSet<WeakReference<Listener>>> listeners;

    public WeakListenerRegistry() {
        new SparseIntArray();
        listeners = new HashMap<>();
    }

    public void addListener(int keyCode, Listener listener) {
        HashSet<WeakReference<Listener>> set = listeners.get(keyCode);
        if (set == null) {
            set = new HashSet<>();
            listeners.put(keyCode, set);
        }

        // Each call wraps the listener in a new WeakReference, which compares by identity, so
        // adding the same listener twice stores two entries.
        set.add(new WeakReference<>(listener));
    }
}
