// Stand-in for the Paper server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
    protected Block to;
    protected BlockFace face;

    public BlockFromToEvent(Block block, Block toBlock) { this(block, toBlock, BlockFace.SELF); }
    public BlockFromToEvent(Block block, Block toBlock, BlockFace face) { super(block); this.to = toBlock; this.face = face; }

    public BlockFace getFace() { return face; }
    public Block getToBlock() { return to; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
