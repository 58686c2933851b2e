// Stand-in for the Paper server API: the listeners of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> allLists = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked;

    public HandlerList() { allLists.add(this); }

    public synchronized void register(RegisteredListener listener) {
        if (listeners.contains(listener)) throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        listeners.add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) { if (listeners.removeIf(l -> l.getPlugin().equals(plugin))) baked = null; }
    public synchronized void unregister(Listener listener) { if (listeners.removeIf(l -> l.getListener().equals(listener))) baked = null; }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] result = baked;
        if (result == null) {
            synchronized (this) {
                List<RegisteredListener> sorted = new ArrayList<>(listeners);
                sorted.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
                result = baked = sorted.toArray(new RegisteredListener[0]);
            }
        }
        return result;
    }

    public static void unregisterAll() {
        for (HandlerList h : allLists) synchronized (h) { h.listeners.clear(); h.baked = null; }
    }

    public static void unregisterAll(Plugin plugin) { for (HandlerList h : allLists) h.unregister(plugin); }
    public static void unregisterAll(Listener listener) { for (HandlerList h : allLists) h.unregister(listener); }
}
