package org.bralevan.axocore.api;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axocore.api.manager.BlockManager;
import org.bralevan.axocore.modules.home.Home;
import org.bralevan.axocore.modules.user.UserProfile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    /**
     * Devuelve el perfil cargado de un jugador.
     *
     * @param uuid UUID del jugador
     * @return el perfil, o {@code null} si no esta cargado
     */
    @Nullable UserProfile getUserProfile(@NotNull UUID uuid);

    /**
     * Devuelve los nombres de los warps, en minusculas.
     *
     * @return los nombres de los warps
     */
    @NotNull Collection<String> getWarps();

    /**
     * Devuelve los hogares de un jugador por nombre.
     *
     * @param uuid UUID del jugador
     * @return los hogares del jugador (puede leer la base de datos)
     */
    @NotNull Map<String, Home> getHomes(@NotNull UUID uuid);

    /**
     * Devuelve el saldo de un jugador.
     *
     * @param uuid UUID del jugador
     * @return el saldo
     */
    double getBalance(@NotNull UUID uuid);
}
