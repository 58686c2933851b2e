// Stand-in for the Paper server API.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    /**
     * Bukkit takes a map from slot to new item and returns its key set; this stub stores the given
     * set.
     */
    public InventoryDragEvent(InventoryView what, Set<Integer> rawSlots) { super(what); this.rawSlots = rawSlots; }

    public Set<Integer> getRawSlots() { return rawSlots; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
