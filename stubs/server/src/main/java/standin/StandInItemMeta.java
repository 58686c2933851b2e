// Stand-in for the Paper server: the one item meta, serving as Damageable and SkullMeta too.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.SkullMeta;

public final class StandInItemMeta implements Damageable, SkullMeta {
    public static final StandInItemMeta EMPTY = new StandInItemMeta();
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private int damage;

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> value) { lore = value == null ? null : new ArrayList<>(value); }
    @Override public void setCustomModelData(Integer value) { customModelData = value; }

    @Override public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        Integer existing = enchants.get(ench);
        if (ignoreLevelRestriction || (level >= ench.getStartLevel() && level <= ench.getMaxLevel())) {
            enchants.put(ench, level);
            return existing == null || existing != level;
        }
        return false;
    }

    @Override public void addItemFlags(ItemFlag... value) { flags.addAll(List.of(value)); }
    @Override public boolean hasDamage() { return damage > 0; }
    /** Kotlin's `damage = ...` needs the getter as well as the setter. */
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int value) { damage = value; }

    public boolean isEmpty() { return equals(EMPTY); }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof StandInItemMeta m)) return false;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore == null || lore.isEmpty() ? null : lore,
                m.lore == null || m.lore.isEmpty() ? null : m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags)
                && Objects.equals(customModelData, m.customModelData) && damage == m.damage;
    }

    @Override public int hashCode() { return Objects.hash(displayName, enchants, flags, customModelData, damage); }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        // This is always UNSPECIFIC, even when this meta serves as a skull's, where Bukkit writes
        // SKULL for skull meta.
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
        if (damage != 0) out.put("Damage", damage);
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
        if (args.get("Damage") instanceof Number n) meta.damage = n.intValue();
        return meta;
    }

    @Override public String toString() { return "ItemMeta" + serialize(); }
}
