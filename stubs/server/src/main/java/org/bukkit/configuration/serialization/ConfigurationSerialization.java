// Stand-in for the Paper server API: turns maps tagged "==" into objects and back.
package org.bukkit.configuration.serialization;

import java.util.Map;
import java.util.function.Function;
import org.bukkit.inventory.ItemStack;
import standin.StandInItemMeta;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    /**
     * Fixed to these two aliases; the real class keeps a registry that registerClass adds to.
     */
    private static final Map<String, Function<Map<String, Object>, ConfigurationSerializable>> DESERIALIZERS =
            Map.of(ItemStack.class.getName(), ItemStack::deserialize, "ItemMeta", StandInItemMeta::deserialize);

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        return clazz == StandInItemMeta.class ? "ItemMeta" : clazz.getName();
    }

    @SuppressWarnings("unchecked")
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Function<Map<String, Object>, ConfigurationSerializable> deserializer = DESERIALIZERS.get(String.valueOf(args.get(SERIALIZED_TYPE_KEY)));
        if (deserializer == null) throw new IllegalArgumentException("Specified class does not exist ('" + args.get(SERIALIZED_TYPE_KEY) + "')");
        return deserializer.apply((Map<String, Object>) args);
    }
}
