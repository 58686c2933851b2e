package org.bralevan.axocore.modules.trade

import java.util.UUID
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.menu.MenuHolder
import org.bralevan.axocore.core.menu.gui
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * Intercambios entre dos jugadores: solicitudes que caducan y un menú compartido en el que cada
 * uno pone sus ítems en su mitad y confirma. Cerrar el menú (salir del servidor también lo cierra)
 * cancela el intercambio y devuelve cada ítem a su dueño.
 */
class TradeService(
    private val scheduler: Scheduler,
    private val languageManager: LanguageManager
) : Listener {

    /** Solicitud pendiente; [expiry] la hace caducar. */
    private class TradeRequest(val requester: UUID, val requesterName: String, val expiry: Scheduler.Task)

    /** Intercambio abierto: [first] usa la mitad izquierda del menú y [second] la derecha. */
    private class TradeSession(val first: Player, val second: Player, val inventory: Inventory) {
        var firstConfirmed = false
        var secondConfirmed = false
    }

    // Keyed by the target, so each player holds at most one incoming request; a new one replaces it.
    private val requests = HashMap<UUID, TradeRequest>()
    // Both players of a trade point to the same session.
    private val sessions = HashMap<UUID, TradeSession>()

    fun sendRequest(sender: Player, target: Player) {
        requests.remove(target.uniqueId)?.expiry?.cancel()
        // Accepting, denying or replacing the request cancels this task, so when it runs the
        // request is still the pending one.
        val expiry = scheduler.runLaterSync(EXPIRY_TICKS) {
            requests.remove(target.uniqueId)
            languageManager.send(sender, "trade.expired-sender", Placeholder.unparsed("target", target.name))
            languageManager.send(target, "trade.expired-target", Placeholder.unparsed("sender", sender.name))
        }
        requests[target.uniqueId] = TradeRequest(sender.uniqueId, sender.name, expiry)
        languageManager.send(sender, "trade.sent", Placeholder.unparsed("target", target.name))
        languageManager.componentList("trade.received", Placeholder.unparsed("sender", sender.name)).forEach { target.sendMessage(it) }
    }

    fun accept(target: Player) {
        val request = requests.remove(target.uniqueId) ?: return languageManager.send(target, "trade.none")
        request.expiry.cancel()
        val requester = Bukkit.getPlayer(request.requester)
        if (requester == null || !requester.isOnline) {
            languageManager.send(target, "command.player-not-found", Placeholder.unparsed("target", request.requesterName))
            return
        }
        open(requester, target)
    }

    fun deny(target: Player) {
        val request = requests.remove(target.uniqueId) ?: return languageManager.send(target, "trade.none")
        request.expiry.cancel()
        languageManager.send(target, "trade.denied-target", Placeholder.unparsed("sender", request.requesterName))
        Bukkit.getPlayer(request.requester)?.let {
            languageManager.send(it, "trade.denied-sender", Placeholder.unparsed("target", target.name))
        }
    }

    /** Cancela los intercambios abiertos (al deshabilitar el módulo) devolviendo los ítems. */
    fun cancelAll() {
        sessions.values.toSet().forEach { cancel(it, null) }
    }

    private fun open(first: Player, second: Player) {
        lateinit var session: TradeSession
        val title = Text.parse(languageManager.raw("trade.menu.title"),
            Placeholder.unparsed("first", first.name), Placeholder.unparsed("second", second.name))
        val menu = gui(title, rows = 6) {
            // onClick (abajo) decide qué clics valen: cada jugador solo toca su mitad
            cancelClicks = false
            val separator = item(Material.BLACK_STAINED_GLASS_PANE, "trade.menu.separator")
            for (index in 0 until 54) {
                if (index % 9 == 4 || index >= 45) slot(index, separator)
            }
            slot(FIRST_BUTTON, button(first, false)) { player, _ -> if (player.uniqueId == first.uniqueId) confirm(session, true) }
            slot(SECOND_BUTTON, button(second, false)) { player, _ -> if (player.uniqueId == second.uniqueId) confirm(session, false) }
        }
        // Un solo inventario para los dos jugadores (Menu.open crearía uno por jugador)
        val holder = MenuHolder(menu)
        val inventory = Bukkit.createInventory(holder, menu.size, menu.title)
        holder.bindInventory(inventory)
        for (index in 0 until menu.size) menu.getItem(index)?.let { inventory.setItem(index, it.item) }
        session = TradeSession(first, second, inventory)
        // Opening closes whatever either player had open (an older trade is cancelled then), so
        // the session is recorded only afterwards.
        first.openInventory(inventory)
        second.openInventory(inventory)
        sessions[first.uniqueId] = session
        sessions[second.uniqueId] = session
    }

    // Runs before MenuListener, which hands the buttons their clicks.
    @EventHandler(priority = EventPriority.LOW)
    fun onClick(event: InventoryClickEvent) {
        val player = event.whoClicked as? Player ?: return
        val session = sessions[player.uniqueId] ?: return
        if (event.view.topInventory !== session.inventory) return
        val own = if (player.uniqueId == session.first.uniqueId) FIRST_SLOTS else SECOND_SLOTS
        when {
            // The offer changes, so both players must confirm again.
            event.rawSlot in own -> unconfirm(session)
            event.rawSlot in 0 until session.inventory.size -> event.isCancelled = true
            // From the player's own inventory these would move items into the other half.
            event.click.isShiftClick || event.click == ClickType.DOUBLE_CLICK -> event.isCancelled = true
        }
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        val player = event.player as? Player ?: return
        val session = sessions[player.uniqueId] ?: return
        if (event.inventory !== session.inventory) return
        cancel(session, player)
    }

    private fun confirm(session: TradeSession, first: Boolean) {
        if (first) session.firstConfirmed = true else session.secondConfirmed = true
        updateButtons(session)
        if (session.firstConfirmed && session.secondConfirmed) complete(session)
    }

    private fun unconfirm(session: TradeSession) {
        if (!session.firstConfirmed && !session.secondConfirmed) return
        session.firstConfirmed = false
        session.secondConfirmed = false
        updateButtons(session)
    }

    private fun updateButtons(session: TradeSession) {
        session.inventory.setItem(FIRST_BUTTON, button(session.first, session.firstConfirmed))
        session.inventory.setItem(SECOND_BUTTON, button(session.second, session.secondConfirmed))
    }

    /** Cada jugador recibe los ítems de la mitad del otro. */
    private fun complete(session: TradeSession) {
        end(session)
        give(session.first, take(session, SECOND_SLOTS))
        give(session.second, take(session, FIRST_SLOTS))
        session.first.closeInventory()
        session.second.closeInventory()
        languageManager.send(session.first, "trade.completed", Placeholder.unparsed("partner", session.second.name))
        languageManager.send(session.second, "trade.completed", Placeholder.unparsed("partner", session.first.name))
    }

    /** Cada jugador recupera los ítems de su propia mitad; [closer] ya está cerrando el menú. */
    private fun cancel(session: TradeSession, closer: Player?) {
        end(session)
        give(session.first, take(session, FIRST_SLOTS))
        give(session.second, take(session, SECOND_SLOTS))
        for (player in listOf(session.first, session.second)) {
            if (player.uniqueId != closer?.uniqueId && player.openInventory.topInventory === session.inventory) {
                player.closeInventory()
            }
            languageManager.send(player, "trade.cancelled")
        }
    }

    private fun end(session: TradeSession) {
        sessions.remove(session.first.uniqueId, session)
        sessions.remove(session.second.uniqueId, session)
    }

    private fun take(session: TradeSession, slots: List<Int>): List<ItemStack> {
        val items = slots.mapNotNull { session.inventory.getItem(it) }
        slots.forEach { session.inventory.setItem(it, null) }
        return items
    }

    private fun give(player: Player, items: List<ItemStack>) {
        if (items.isEmpty()) return
        // Lo que no cabe cae a los pies del jugador
        player.inventory.addItem(*items.toTypedArray()).values.forEach { player.world.dropItemNaturally(player.location, it) }
    }

    private fun button(player: Player, confirmed: Boolean): ItemStack =
        if (confirmed) item(Material.LIME_DYE, "trade.menu.confirmed", Placeholder.unparsed("player", player.name))
        else item(Material.GRAY_DYE, "trade.menu.confirm", Placeholder.unparsed("player", player.name))

    private fun item(material: Material, key: String, vararg resolvers: TagResolver): ItemStack =
        ItemStack(material).apply {
            val meta = itemMeta
            meta.displayName(Text.parse(languageManager.raw(key), *resolvers))
            itemMeta = meta
        }

    companion object {
        /** Una solicitud sin respuesta caduca a los 30 segundos. */
        const val EXPIRY_TICKS = 30 * 20L

        // Filas 0-4: columnas 0-3 para el primer jugador, 5-8 para el segundo; la 4 separa.
        private val FIRST_SLOTS = (0 until 45).filter { it % 9 < 4 }
        private val SECOND_SLOTS = (0 until 45).filter { it % 9 > 4 }
        private const val FIRST_BUTTON = 45
        private const val SECOND_BUTTON = 53
    }
}
