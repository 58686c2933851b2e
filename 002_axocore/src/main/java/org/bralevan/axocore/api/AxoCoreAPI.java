package org.bralevan.axocore.api;

import org.bralevan.axocore.api.manager.BlockManager;
import org.jetbrains.annotations.NotNull;

/**
 * API principal de AxoCore.
 *
 * <p>Punto de acceso a los componentes que AxoCore expone a otros plugins.
 *
 * <p>Obtencion recomendada:
 * <pre>{@code
 * if (AxoCoreProvider.get().blocks().isBlocked(a, b)) {
 *     event.setCancelled(true);
 * }
 * }</pre>
 */
public interface AxoCoreAPI {

    /**
     * Devuelve el gestor de bloqueos entre jugadores.
     *
     * @return instancia del {@link BlockManager} de AxoCore
     */
    @NotNull BlockManager blocks();
}
