/*
 * Routes string-named events through one process-wide instance. post calls each listener of that
 * name in registration order, on the posting thread. There is no way to remove a listener, and
 * registering one twice makes it run twice per post.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One string-keyed bus for the SDK: a posted event reaches every listener registered for it.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public interface EventListener {
        void onEvent(String event, Bundle bundle);
    }

    public static EventBus getInstance() {
        return instance;
    }

    public void register(EventListener listener, String event) {
        // computeIfAbsent creates each list atomically, and the copy-on-write list lets post
        // iterate while another thread registers.
        listeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void post(String event, Bundle bundle) {
        List<EventListener> registered = listeners.get(event);
        if (registered != null) {
            for (EventListener listener : registered) {
                listener.onEvent(event, bundle);
            }
        }
    }
}
