// Stand-in for the Paper server API: the enchantments the plugin names, as constants.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    /**
     * Only unbreaking exists here, so getByKey gives null for every other vanilla key, unlike the
     * server.
     */
    public static final Enchantment UNBREAKING = of("unbreaking", 3);

    private static Enchantment of(String key, int maxLevel) {
        Enchantment e = new Enchantment() {
            @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
            @Override public int getMaxLevel() { return maxLevel; }
        };
        BY_KEY.put(e.getKey(), e);
        return e;
    }

    public abstract NamespacedKey getKey();
    public abstract int getMaxLevel();
    public int getStartLevel() { return 1; }

    public static Enchantment getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }

    /** Finds an enchantment by its key ("unbreaking", "minecraft:unbreaking") or constant name. */
    public static Enchantment getByName(String name) {
        if (name == null) return null;
        return getByKey(NamespacedKey.fromString(name.toLowerCase(Locale.ROOT)));
    }

    @Override public String toString() { return "Enchantment[" + getKey() + "]"; }
}
