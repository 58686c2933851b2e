// Stand-in for the Paper server API: a stack of items with its meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta; never null for a stack that is not air. */
    public ItemMeta getItemMeta() {
        if (type == null || type.isAir()) return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) { meta = null; return true; }
        // Any StandInItemMeta is accepted for any type, even air; Bukkit returns false when the
        // meta does not suit the stack's material.
        if (!(itemMeta instanceof StandInItemMeta m)) return false;
        meta = m.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private StandInItemMeta metaOrEmpty() { return meta == null ? StandInItemMeta.EMPTY : meta; }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, metaOrEmpty()); }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /**
     * Bukkit's map also carries a data version under "v"; this one holds only type, amount and
     * meta.
     */
    @Override public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type.name());
        if (amount != 1) data.put("amount", amount);
        if (hasItemMeta()) data.put("meta", meta);
        return data;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        ItemStack stack = new ItemStack(type == null ? Material.AIR : type,
                args.get("amount") instanceof Number n ? n.intValue() : 1);
        if (args.get("meta") instanceof ItemMeta m) stack.setItemMeta(m);
        return stack;
    }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
