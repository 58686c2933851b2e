/*
 * Builds and drives the trash GUI, a configured inventory whose decorative items run click actions
 * while a chosen set of trash slots accepts real items. Construction loads the definition and the
 * slot set and registers the TrashListener, which cleanup unregisters. build tags the inventory
 * with a TrashHolder so it can be recognised later. handleClick cancels clicks by default, allows
 * them only on trash slots, routes shift-clicks from the player's inventory through
 * distributeToTrashSlots, and dispatches item actions elsewhere. The listener deletes items left
 * in trash slots when the inventory closes.
 */
package org.bralevan.axocore.core.module.trash;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bralevan.axocore.core.gui.GuiManager;
import org.bralevan.axocore.core.gui.ItemAction;
import org.bralevan.axocore.core.module.trash.ui.TrashGUIBuilder;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class TrashManager implements GuiManager.CustomGuiManager {

  private final AxoCore plugin;
  private final ItemAction itemAction;
  private final MiniMessage mm = MiniMessage.miniMessage();
  private final TrashListener listener;
  private final TrashGUIBuilder guiBuilder;

  private GuiDefinition definition;
  private Set<Integer> cachedTrashSlots = Collections.emptySet();

  public TrashManager(AxoCore plugin, ItemAction itemAction) {
    this.plugin = plugin;
    this.itemAction = itemAction;
    this.listener = new TrashListener(plugin, this);
    this.guiBuilder = new TrashGUIBuilder(plugin);

    // The definition must be loaded here, because build and handleClick read it directly.
    loadDefinition();
    Bukkit.getPluginManager().registerEvents(listener, plugin);
  }

  public void loadDefinition() {
    definition = guiBuilder.loadDefinition();
    // A LinkedHashSet keeps the configured order, which sets the fill order in
    // distributeToTrashSlots, and drops duplicate slots.
    cachedTrashSlots = new LinkedHashSet<>(GuiDefinition.parseSlots(
        definition.config().getStringList("trash-slots")
    ));
  }

  @Override
  public Inventory build(Player viewer, Map<String, String> placeholders) {
    // Copies the caller's map, so adding the viewer's name as "player" leaves the original
    // unchanged.
    Map<String, String> ph = new HashMap<>(placeholders);
    ph.put("player", viewer.getName());

    String title = PlaceholderUtil.apply(viewer, definition.title(), ph);
    Inventory inv = Bukkit.createInventory(
        new TrashHolder(),
        definition.rows() * 9,
        mm.deserialize(title)
    );

    // The holder is created before the inventory exists, so its link back to the inventory is set
    // afterwards.
    if (inv.getHolder() instanceof TrashHolder holder) {
      holder.setInventory(inv);
    }

    fillCustom(inv, definition, viewer, ph);
    return inv;
  }

  @Override
  public void handleClick(InventoryClickEvent event, Player viewer) {
    Inventory top = event.getView().getTopInventory();
    Inventory clicked = event.getClickedInventory();

    if (clicked == null || event.getSlotType() == InventoryType.SlotType.OUTSIDE) return;

    // A double-click collects matching items from the whole view, decorative ones included.
    if (event.getClick() == ClickType.DOUBLE_CLICK) {
      event.setCancelled(true);
      return;
    }

    // In the player's own inventory, only shift-clicks with a real item are taken over; every
    // other click there proceeds normally.
    if (clicked.equals(event.getView().getBottomInventory())) {
      ItemStack current = event.getCurrentItem();
      if (event.isShiftClick() && current != null && !current.getType().isAir()) {
        event.setCancelled(true);
        handleShiftClickFromPlayer(top, current, clicked, event.getSlot(), viewer);
      }
      return;
    }

    int slot = event.getRawSlot();
    if (slot < 0 || slot >= top.getSize()) return;

    // Top-inventory clicks are cancelled by default and re-allowed only for trash slots, so
    // decorative items can't be taken.
    event.setCancelled(true);

    if (cachedTrashSlots.contains(slot)) {
      event.setCancelled(false);
      return;
    }

    // The first visible item whose slots include the clicked slot wins, and its actions run with
    // no placeholders.
    for (GuiDefinition.GuiItem item : definition.items().values()) {
      if (item.canView(viewer) && item.slots().contains(slot)) {
        handleAction(item, viewer, event.getClick(), Collections.emptyMap(), top);
        return;
      }
    }
  }

  private void handleShiftClickFromPlayer(Inventory trash, ItemStack item,
                                          Inventory playerInv, int fromSlot, Player viewer) {
    int remaining = distributeToTrashSlots(trash, item);
    if (remaining == item.getAmount()) return;
    if (remaining <= 0) {
      playerInv.setItem(fromSlot, null);
    } else {
      ItemStack rest = item.clone();
      rest.setAmount(remaining);
      playerInv.setItem(fromSlot, rest);
    }
    // The click was cancelled and the inventory changed by hand, so the client view is resynced.
    viewer.updateInventory();
  }

  /**
   * Returns how much of the item's amount did not fit. The first pass tops up similar stacks and
   * the second fills empty trash slots in set order. For example, with 40 items of max stack 64
   * and one slot holding 50 similar items, the first pass moves 14, leaving 26. The second pass
   * puts 26 into the first empty slot and returns 0.
   */
  private int distributeToTrashSlots(Inventory trash, ItemStack item) {
    int remaining = item.getAmount();

    for (int slot : cachedTrashSlots) {
      if (remaining <= 0) return 0;
      // Configured slots past the inventory size are skipped in both passes.
      if (slot >= trash.getSize()) continue;

      ItemStack current = trash.getItem(slot);
      if (current == null || current.getType().isAir() || !current.isSimilar(item)) continue;

      int capacity = current.getMaxStackSize() - current.getAmount();
      if (capacity <= 0) continue;

      int moved = Math.min(capacity, remaining);
      current.setAmount(current.getAmount() + moved);
      remaining -= moved;
    }

    for (int slot : cachedTrashSlots) {
      if (remaining <= 0) return 0;
      if (slot >= trash.getSize()) continue;

      ItemStack current = trash.getItem(slot);
      if (current != null && !current.getType().isAir()) continue;

      ItemStack moved = item.clone();
      // Each empty slot takes at most one full stack, so a large remainder spreads across several
      // slots.
      int amount = Math.min(item.getMaxStackSize(), remaining);
      moved.setAmount(amount);
      trash.setItem(slot, moved);
      remaining -= amount;
    }

    return remaining;
  }

  @Override
  public boolean owns(Inventory inv) {
    return inv.getHolder() instanceof TrashHolder;
  }

  @Override
  public void cleanup() {
    HandlerList.unregisterAll(listener);
  }

  private void fillCustom(Inventory inv, GuiDefinition definition, Player viewer, Map<String, String> ph) {
    for (GuiDefinition.GuiItem item : definition.items().values()) {
      for (int slot : item.slots()) {
        // Slots outside the built size are ignored, and a null stack leaves the slot untouched.
        if (slot < inv.getSize()) {
          ItemStack stack = item.buildStack(viewer, ph, plugin);
          if (stack != null) {
            inv.setItem(slot, stack);
          }
        }
      }
    }
  }

  private void handleAction(GuiDefinition.GuiItem item, Player viewer, ClickType click,
                            Map<String, String> ph, Inventory inv) {
    List<String> actions = item.getActionsForClick(viewer, ph, click);
    for (String action : actions) {
      itemAction.execute(action, viewer, ph);
    }
  }

  public GuiDefinition definition() {
    return definition;
  }

  /**
   * Returns the field itself, so callers share the manager's current set.
   */
  public Set<Integer> cachedTrashSlots() {
    return cachedTrashSlots;
  }

  /**
   * owns and TrashListener both recognise the trash inventory by this holder type.
   */
  public static class TrashHolder implements InventoryHolder {
    private Inventory inventory;

    @Override
    public @NotNull Inventory getInventory() {
      return inventory;
    }

    public void setInventory(Inventory inventory) {
      this.inventory = inventory;
    }
  }
}
