// Stand-in for PlaceholderAPI: the registered expansions by identifier (case-insensitive).
package me.clip.placeholderapi.expansion.manager;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class LocalExpansionManager {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public boolean register(PlaceholderExpansion expansion) {
        if (!expansion.canRegister()) return false;
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public PlaceholderExpansion getExpansion(String identifier) { return expansions.get(identifier.toLowerCase(Locale.ROOT)); }

    public Set<String> getIdentifiers() { return Set.copyOf(expansions.keySet()); }

    public void unregisterAll() { expansions.clear(); }
}
