package org.bralevan.axocore.api.event.block;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Base de los eventos de bloqueo entre jugadores.
 */
public abstract class BlockEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final UUID target;

    /**
     * @param player UUID del jugador que bloquea o desbloquea
     * @param target UUID del jugador afectado
     */
    protected BlockEvent(UUID player, UUID target) {
        this.player = player;
        this.target = target;
    }

    /**
     * @return UUID del jugador que bloquea o desbloquea
     */
    public UUID getPlayer() {
        return player;
    }

    /**
     * @return UUID del jugador afectado
     */
    public UUID getTarget() {
        return target;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * @return lista de manejadores de los eventos de bloqueo
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
