package org.bralevan.axocore.core.command

import org.bukkit.permissions.PermissionDefault

/**
 * Base de todos los comandos de AxoCore.
 * Se registra en el CommandMap del servidor a través de [CommandRegistry], que comprueba el
 * permiso y los cooldowns antes de llamar a [execute].
 *
 * `permissionDefault` y `defaultPermission` son el mismo valor con dos nombres; si no se da
 * ninguno, el permiso queda solo para operadores.
 */
abstract class BaseCommand(
    val name: String,
    val permission: String,
    val description: String = "",
    val usage: String = "/$name",
    val aliases: List<String> = emptyList(),
    permissionDefault: PermissionDefault? = null,
    defaultPermission: PermissionDefault? = null
) {
    /** Valor por defecto del nodo de permiso cuando PermissionRegistry no lo declaró. */
    val permissionDefault: PermissionDefault = permissionDefault ?: defaultPermission ?: PermissionDefault.OP

    abstract fun execute(context: CommandContext)

    open fun tabComplete(context: CommandContext): List<String> = emptyList()
}
