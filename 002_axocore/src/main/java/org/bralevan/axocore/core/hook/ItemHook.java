package org.bralevan.axocore.core.hook;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Interfaz para hooks de plugins de items personalizados.
 * Cada plugin hookeado provee su identificador (prefijo) y
 * resuelve ItemStacks al recibir un ID serializado.
 */
public interface ItemHook {

    /**
     * Si el [ItemStack] pertenece a este hook, retorna el ID serializado.
     * Si no pertenece, retorna null.
     */
    @Nullable String getItemId(ItemStack item);

    /**
     * Reconstruye el [ItemStack] desde el ID serializado por este hook.
     * Retorna null si el item no puede resolverse.
     */
    @Nullable ItemStack getItem(String id);

    /**
     * El prefijo que identifica los items de este hook en el ID serializado.
     */
    String getPrefix();
}
