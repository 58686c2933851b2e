package org.bralevan.axocore.api;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Punto de acceso estatico a la {@link AxoCoreAPI}.
 *
 * <p>AxoCore registra su API mediante {@link #register}.
 */
public final class AxoCoreProvider {

    /**
     * Null until AxoCore registers its API and again after unregister(); get() throws while it is
     * null.
     */
    private static AxoCoreAPI instance = null;

    /**
     * Static access only; never instantiated.
     */
    private AxoCoreProvider() {}

    /**
     * Devuelve la instancia activa de la API.
     *
     * @throws IllegalStateException si la API aun no se ha registrado
     * @return la {@link AxoCoreAPI} registrada
     */
    public static @NotNull AxoCoreAPI get() {
        if (instance == null) {
            throw new IllegalStateException(
                    "La API de AxoCore no esta inicializada. Esta AxoCore cargado?");
        }
        return instance;
    }

    /**
     * Registra la instancia de la API. Solo debe llamarlo AxoCore.
     *
     * @param api implementacion a exponer
     */
    @ApiStatus.Internal
    public static void register(@NotNull AxoCoreAPI api) {
        // A second call replaces the earlier instance without any check.
        instance = api;
    }

    /**
     * Elimina el registro de la API. Solo debe llamarlo AxoCore.
     */
    @ApiStatus.Internal
    public static void unregister() {
        instance = null;
    }
}
