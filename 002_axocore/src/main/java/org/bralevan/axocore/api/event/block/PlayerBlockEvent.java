package org.bralevan.axocore.api.event.block;

import java.util.UUID;

/**
 * Se emite cuando un jugador bloquea a otro.
 */
public final class PlayerBlockEvent extends BlockEvent {

    /**
     * player is the one blocking; target is the one being blocked.
     */
    public PlayerBlockEvent(UUID player, UUID target) {
        super(player, target);
    }
}
