// Stand-in for the Paper server API.
package org.bukkit.entity;

public interface Item extends Entity {
    org.bukkit.inventory.ItemStack getItemStack();
    void setItemStack(org.bukkit.inventory.ItemStack stack);
    void setPickupDelay(int delay);
}
