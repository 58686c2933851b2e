// Stand-in for PlaceholderAPI: the registered expansions by identifier (case-insensitive).
package me.clip.placeholderapi.expansion.manager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class LocalExpansionManager {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /**
     * Fires no ExpansionRegisterEvent, unlike PlaceholderAPI, where cancelling it blocks
     * registration.
     */
    public boolean register(PlaceholderExpansion expansion) {
        if (!expansion.canRegister()) return false;
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public PlaceholderExpansion getExpansion(String identifier) { return expansions.get(identifier.toLowerCase(Locale.ROOT)); }

    public void unregisterAll() { expansions.clear(); }
}
