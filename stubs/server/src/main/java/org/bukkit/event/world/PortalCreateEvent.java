// Stand-in for the Paper server API.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private final List<Block> blocks;
    private final Entity entity;
    private final CreateReason reason;

    public PortalCreateEvent(List<Block> blocks, World world, Entity entity, CreateReason reason) {
        super(world);
        this.blocks = blocks;
        this.entity = entity;
        this.reason = reason;
    }

    public List<Block> getBlocks() { return blocks; }
    public Entity getEntity() { return entity; }
    public CreateReason getReason() { return reason; }

    public enum CreateReason { FIRE, NETHER_PAIR, END_PLATFORM }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
