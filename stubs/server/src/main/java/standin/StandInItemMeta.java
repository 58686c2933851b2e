// Stand-in for the Paper server: the one item meta, serving as Damageable and SkullMeta too.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandInItemMeta implements Damageable, SkullMeta {
    public static final StandInItemMeta EMPTY = new StandInItemMeta();
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private int damage;
    private boolean unbreakable;
    private UUID ownerId;
    private String ownerName;
    private StandInDataContainer data = new StandInDataContainer();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public String getDisplayName() { return displayName == null ? "" : LEGACY.serialize(displayName); }
    @Override public void setDisplayName(String name) { displayName = name == null ? null : LEGACY.deserialize(name); }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> value) { lore = value == null ? null : new ArrayList<>(value); }

    @Override public List<String> getLore() {
        if (lore == null) return null;
        List<String> out = new ArrayList<>();
        for (Component c : lore) out.add(LEGACY.serialize(c));
        return out;
    }

    @Override public void setLore(List<String> value) {
        if (value == null) { lore = null; return; }
        lore = new ArrayList<>();
        for (String s : value) lore.add(LEGACY.deserialize(s));
    }

    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer value) { customModelData = value; }

    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
    @Override public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }

    @Override public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        Integer existing = enchants.get(ench);
        if (ignoreLevelRestriction || (level >= ench.getStartLevel() && level <= ench.getMaxLevel())) {
            enchants.put(ench, level);
            return existing == null || existing != level;
        }
        return false;
    }

    @Override public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }

    @Override public void addItemFlags(ItemFlag... value) { flags.addAll(List.of(value)); }
    @Override public void removeItemFlags(ItemFlag... value) { List.of(value).forEach(flags::remove); }
    @Override public Set<ItemFlag> getItemFlags() { return Set.copyOf(flags); }
    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean value) { unbreakable = value; }

    @Override public boolean hasDamage() { return damage > 0; }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int value) { damage = value; }

    @Override public boolean hasOwner() { return ownerId != null; }

    @Override public OfflinePlayer getOwningPlayer() {
        if (ownerId == null) return null;
        return Bukkit.getServer() == null ? null : Bukkit.getOfflinePlayer(ownerId);
    }

    @Override public boolean setOwningPlayer(OfflinePlayer owner) {
        ownerId = owner == null ? null : owner.getUniqueId();
        ownerName = owner == null ? null : owner.getName();
        return true;
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isEmpty() { return equals(EMPTY); }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof StandInItemMeta m)) return false;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore == null || lore.isEmpty() ? null : lore,
                m.lore == null || m.lore.isEmpty() ? null : m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags)
                && Objects.equals(customModelData, m.customModelData) && damage == m.damage && unbreakable == m.unbreakable
                && Objects.equals(ownerId, m.ownerId) && data.equals(m.data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, enchants, flags, customModelData, damage, unbreakable, ownerId, data); }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("meta-type", "UNSPECIFIC");
        if (displayName != null) out.put("display-name", MINI.serialize(displayName));
        if (hasLore()) out.put("lore", lore.stream().map(MINI::serialize).toList());
        if (customModelData != null) out.put("custom-model-data", customModelData);
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getKey().toString(), v));
            out.put("enchants", e);
        }
        if (!flags.isEmpty()) out.put("ItemFlags", flags.stream().map(Enum::name).toList());
        if (unbreakable) out.put("Unbreakable", true);
        if (damage != 0) out.put("Damage", damage);
        if (ownerId != null) {
            Map<String, Object> owner = new LinkedHashMap<>();
            owner.put("uuid", ownerId.toString());
            if (ownerName != null) owner.put("name", ownerName);
            out.put("skull-owner", owner);
        }
        if (!data.isEmpty()) {
            Map<String, Object> values = new LinkedHashMap<>();
            data.values.forEach((k, v) -> values.put(k.toString(), v.getClass().getSimpleName().toLowerCase() + ":" + v));
            out.put("PublicBukkitValues", values);
        }
        return out;
    }

    public static StandInItemMeta deserialize(Map<String, Object> args) {
        StandInItemMeta meta = new StandInItemMeta();
        if (args.get("display-name") instanceof String s) meta.displayName = MINI.deserialize(s);
        if (args.get("lore") instanceof List<?> l) meta.lore = l.stream().map(o -> MINI.deserialize(String.valueOf(o))).toList();
        if (args.get("custom-model-data") instanceof Number n) meta.customModelData = n.intValue();
        if (args.get("enchants") instanceof Map<?, ?> e) {
            e.forEach((k, v) -> {
                Enchantment ench = Enchantment.getByName(String.valueOf(k));
                if (ench != null && v instanceof Number n) meta.enchants.put(ench, n.intValue());
            });
        }
        if (args.get("ItemFlags") instanceof List<?> l) l.forEach(f -> meta.flags.add(ItemFlag.valueOf(String.valueOf(f))));
        if (args.get("Unbreakable") instanceof Boolean b) meta.unbreakable = b;
        if (args.get("Damage") instanceof Number n) meta.damage = n.intValue();
        if (args.get("skull-owner") instanceof Map<?, ?> owner && owner.get("uuid") != null) {
            meta.ownerId = UUID.fromString(String.valueOf(owner.get("uuid")));
            meta.ownerName = owner.get("name") == null ? null : String.valueOf(owner.get("name"));
        }
        if (args.get("PublicBukkitValues") instanceof Map<?, ?> values) {
            values.forEach((k, v) -> meta.data.values.put(NamespacedKey.fromString(String.valueOf(k)), primitive(String.valueOf(v))));
        }
        return meta;
    }

    /** Reads back a data container value saved as "type:value". */
    private static Object primitive(String saved) {
        int colon = saved.indexOf(':');
        String value = saved.substring(colon + 1);
        return switch (saved.substring(0, Math.max(colon, 0))) {
            case "byte" -> Byte.valueOf(value);
            case "short" -> Short.valueOf(value);
            case "integer" -> Integer.valueOf(value);
            case "long" -> Long.valueOf(value);
            case "float" -> Float.valueOf(value);
            case "double" -> Double.valueOf(value);
            case "string" -> value;
            default -> saved;
        };
    }

    @Override public String toString() { return "ItemMeta" + serialize(); }
}
