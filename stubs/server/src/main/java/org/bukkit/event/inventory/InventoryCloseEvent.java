// Stand-in for the Paper server API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private final Reason reason;

    public InventoryCloseEvent(InventoryView transaction) { this(transaction, Reason.UNKNOWN); }
    public InventoryCloseEvent(InventoryView transaction, Reason reason) { super(transaction); this.reason = reason; }

    public final HumanEntity getPlayer() { return transaction.getPlayer(); }
    public Reason getReason() { return reason; }

    public enum Reason { UNKNOWN, TELEPORT, CANT_USE, UNLOADED, OPEN_NEW, PLAYER, DISCONNECT, DEATH, PLUGIN }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
