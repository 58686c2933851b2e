package org.bralevan.axocore.api.event.block;

import java.util.UUID;

/**
 * Se emite cuando un jugador quita el bloqueo de otro.
 */
public final class PlayerUnblockEvent extends BlockEvent {

    /**
     * player removes the block; target is no longer blocked by player.
     */
    public PlayerUnblockEvent(UUID player, UUID target) {
        super(player, target);
    }
}
