package org.bralevan.axocore.api.manager;

import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Gestiona los bloqueos entre jugadores.
 */
public interface BlockManager {

    /**
     * Indica si <strong>actor</strong> ha bloqueado a <strong>target</strong>.
     *
     * @param actor  UUID del jugador que bloquea
     * @param target UUID del jugador afectado
     * @return {@code true} si {@code actor} bloqueo a {@code target}
     */
    boolean isBlocked(@NotNull UUID actor, @NotNull UUID target);

    /**
     * Devuelve el conjunto de UUIDs bloqueados por {@code player}.
     *
     * @param player UUID del jugador a consultar
     * @return los bloqueados
     */
    @NotNull Set<UUID> getBlocked(@NotNull UUID player);

    /**
     * Bloquea a {@code target} en nombre de {@code actor}.
     *
     * @param actor  UUID del jugador que bloquea
     * @param target UUID del jugador a bloquear
     */
    void block(@NotNull UUID actor, @NotNull UUID target);

    /**
     * Elimina el bloqueo que {@code actor} habia aplicado a {@code target}.
     *
     * @param actor  UUID del jugador que desbloquea
     * @param target UUID del jugador a desbloquear
     */
    void unblock(@NotNull UUID actor, @NotNull UUID target);
}
