// Stand-in for the Paper server API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    Component title();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    int countSlots();
}
