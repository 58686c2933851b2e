// Stand-in for the Paper server API: turns maps tagged "==" into objects and back.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new ConcurrentHashMap<>();

    static {
        registerClass(ItemStack.class);
        registerClass(Location.class);
        registerClass(standin.StandInItemMeta.class, "ItemMeta");
    }

    private final Class<? extends ConfigurationSerializable> clazz;

    protected ConfigurationSerialization(Class<? extends ConfigurationSerializable> clazz) { this.clazz = clazz; }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        registerClass(clazz, getAlias(clazz));
        aliases.put(clazz.getName(), clazz);
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) { aliases.put(alias, clazz); }

    public static void unregisterClass(String alias) { aliases.remove(alias); }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) { return aliases.get(alias); }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        SerializableAs as = clazz.getAnnotation(SerializableAs.class);
        if (as != null) return as.value();
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : aliases.entrySet()) {
            if (e.getValue() == clazz && !e.getKey().equals(clazz.getName())) return e.getKey();
        }
        return clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        return new ConfigurationSerialization(clazz).deserialize(args);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null) {
            try {
                Class<?> found = Class.forName(alias.toString());
                if (ConfigurationSerializable.class.isAssignableFrom(found)) clazz = found.asSubclass(ConfigurationSerializable.class);
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (clazz == null) throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        return deserializeObject(args, clazz);
    }

    public ConfigurationSerializable deserialize(Map<String, ?> args) {
        for (String name : new String[] {"deserialize", "valueOf"}) {
            try {
                Method method = clazz.getDeclaredMethod(name, Map.class);
                if (!Modifier.isStatic(method.getModifiers())) continue;
                return (ConfigurationSerializable) method.invoke(null, args);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException | RuntimeException ex) {
                Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE,
                        "Could not call method '" + name + "' of " + clazz + " for deserialization", ex);
                return null;
            }
        }
        try {
            return clazz.getConstructor(Map.class).newInstance(args);
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE,
                    "Could not deserialize " + clazz, ex);
            return null;
        }
    }
}
