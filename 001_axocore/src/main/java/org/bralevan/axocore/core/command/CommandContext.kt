package org.bralevan.axocore.core.command

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.text.sendMsg
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Datos de una ejecución de comando: quién lo lanza, con qué etiqueta y argumentos.
 * Lo construye [CommandRegistry] en cada ejecución o autocompletado.
 */
class CommandContext(
    val sender: CommandSender,
    val label: String,
    val args: List<String>,
    private val languageManager: LanguageManager
) {
    /** El jugador que ejecuta el comando, o null si es la consola. */
    val player: Player? get() = sender as? Player

    /** Envía un mensaje (MiniMessage o legacy) a quien ejecutó el comando. */
    fun send(message: String, vararg resolvers: TagResolver) {
        sender.sendMsg(message, *resolvers)
    }

    /** Envía un mensaje a otro jugador. */
    fun sendTo(target: Player, message: String, vararg resolvers: TagResolver) {
        target.sendMsg(message, *resolvers)
    }

    /** Envía el mensaje del archivo de idioma con esa clave a quien ejecutó el comando. */
    fun sendLang(key: String, vararg resolvers: TagResolver) {
        languageManager.send(sender, key, *resolvers)
    }

    /** Envía el mensaje del archivo de idioma con esa clave a otro jugador. */
    fun sendLangTo(target: Player, key: String, vararg resolvers: TagResolver) {
        languageManager.send(target, key, *resolvers)
    }

    /** Ejecuta el bloque solo si el emisor es un jugador; la consola recibe un aviso. */
    fun requirePlayer(block: (Player) -> Unit) {
        val p = player
        if (p == null) {
            sendLang("command.player-only")
            return
        }
        block(p)
    }

    fun getArgOrNull(index: Int): String? = args.getOrNull(index)

    fun getIntOrNull(index: Int): Int? = args.getOrNull(index)?.toIntOrNull()

    fun getLongOrNull(index: Int): Long? = args.getOrNull(index)?.toLongOrNull()

    fun getDoubleOrNull(index: Int): Double? = args.getOrNull(index)?.toDoubleOrNull()
}
