/*
 * Enforces the trash inventory's rules that click handling does not cover. Drags may only land on
 * configured trash slots, and closing the inventory deletes whatever sits in those slots, reports
 * the count and optionally plays a sound. It reads the slot set from its TrashManager on each
 * event, so a reloaded definition applies at once.
 */
package org.bralevan.axocore.core.module.trash;

import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.SoundUtil;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class TrashListener implements Listener {

  private final AxoCore plugin;
  private final TrashManager manager;

  public TrashListener(AxoCore plugin, TrashManager manager) {
    this.plugin = plugin;
    this.manager = manager;
  }

  @EventHandler
  public void onInventoryDrag(InventoryDragEvent e) {
    if (!(e.getInventory().getHolder() instanceof TrashManager.TrashHolder)) return;
    int topSize = e.getView().getTopInventory().getSize();
    // Raw slots below the top inventory's size belong to the trash view. One such slot outside the
    // trash set cancels the whole drag, while slots in the player's own inventory are allowed.
    for (int rawSlot : e.getRawSlots()) {
      if (rawSlot < topSize && !manager.cachedTrashSlots().contains(rawSlot)) {
        e.setCancelled(true);
        return;
      }
    }
  }

  @EventHandler
  public void onInventoryClose(InventoryCloseEvent e) {
    if (!(e.getInventory().getHolder() instanceof TrashManager.TrashHolder)) return;
    Player player = (Player) e.getPlayer();
    Inventory inv = e.getInventory();
    int deletedCount = 0;
    // For example, stacks of 16 and 5 in trash slots give a deletedCount of 21. Configured slots
    // beyond the inventory size are skipped.
    for (int slot : manager.cachedTrashSlots()) {
      if (slot < inv.getSize()) {
        ItemStack item = inv.getItem(slot);
        if (item != null && !item.getType().isAir()) {
          deletedCount += item.getAmount();
          inv.setItem(slot, null);
        }
      }
    }
    if (deletedCount > 0) {
      MessageUtil.send(player, "utilities.trash.deleted", Map.of(
          "amount", String.valueOf(deletedCount)
      ));
      if (plugin.config().trashSoundOnDeleteEnabled()) {
        SoundUtil.play(player, plugin.config().trashSoundOnDeleteName(),
            plugin.config().trashSoundOnDeleteVolume(),
            plugin.config().trashSoundOnDeletePitch());
      }
    }
  }
}
