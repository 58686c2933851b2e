// Stand-in for the Paper server: an open inventory window (top inventory over the player's own, with raw slot numbers).
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandInView implements InventoryView {
    final StandInInventory top;
    final StandInPlayer player;
    ItemStack cursor;

    StandInView(StandInInventory top, StandInPlayer player) {
        this.top = top;
        this.player = player;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public Component title() { return top.title; }

    @Override public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) inventory.setItem(convertSlot(slot), item);
        else if (item != null) player.getWorld().dropItemNaturally(player.getLocation(), item);
    }

    @Override public Inventory getInventory(int rawSlot) {
        // Out-of-range raw slots give null here, while Bukkit's InventoryView throws
        // IllegalArgumentException for negative slots other than OUTSIDE and -1, and for slots at
        // or past countSlots().
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    @Override public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }

    @Override public int countSlots() { return top.getSize() + 36; }
}
