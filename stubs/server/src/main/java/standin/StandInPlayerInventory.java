// Stand-in for the Paper server: a player's inventory (0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40 off hand).
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    StandInPlayerInventory(HumanEntity owner) { super(owner, InventoryType.PLAYER, 41, null); }

    @Override int storageSize() { return 36; }

    @Override public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }

    @Override public void setArmorContents(ItemStack[] items) {
        // A null array fails here with a NullPointerException, while Paper treats null as four
        // empty armour slots.
        if (items.length > 4) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(36 + i, i < items.length ? items[i] : null);
    }

    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getBoots() { return getItem(36); }

    /** The held slot is always the first of the hotbar. */
    @Override public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    /**
     * This always writes slot 0, while Paper writes whichever hotbar slot the player has selected.
     */
    @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }

    @Override public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override public HumanEntity getHolder() { return (HumanEntity) holder; }
}
