// Stand-in for the Paper server API.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private final Entity entity;

    /**
     * Bukkit's constructor also takes the portal blocks and a creation reason; this stub keeps
     * neither.
     */
    public PortalCreateEvent(World world, Entity entity) { super(world); this.entity = entity; }

    public Entity getEntity() { return entity; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
