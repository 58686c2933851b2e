/*
 * Lets players trade items for currency in three ways: a chest menu they deposit items into, the
 * stack in their main hand, or their whole main inventory. openSellGui builds the menu from
 * sell.yml and marks it with a SellHolder, which the click and close handlers check so they ignore
 * every other inventory. Slots 0 to 35 of the menu are the deposit area, and two fixed slots in
 * the rows below trigger a sale. When the menu closes, anything still in the deposit goes back to
 * the player or is dropped beside them. Prices come from ItemWorthService and payouts go through
 * EconomyService.deposit.
 */
package org.bralevan.axocore.modules.economy.sell

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.menu.MenuYamlLoader
import org.bralevan.axocore.core.menu.parseSlots
import org.bralevan.axocore.core.text.Text
import org.bralevan.axocore.core.text.sendMsg
import org.bralevan.axocore.modules.economy.EconomyService
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.ItemStack

class SellService(
    private val configManager: ConfigManager,
    private val itemWorthService: ItemWorthService,
    private val economyService: EconomyService
) : Listener {

    /**
     * The language file is read again on every call, and the built-in gradient prefix is used when
     * the prefix key is missing.
     */
    fun getPrefix(): String =
        configManager.get("lang/es_ES.yml").getString("prefix") ?: "<gradient:#5EEAD4:#3B82F6><bold>AxoCore</bold></gradient> <dark_gray>»</dark_gray> "

    fun getConfig(): FileConfiguration =
        configManager.get("menus/sell/sell.yml")

    fun openSellGui(player: Player) {
        val cfg = getConfig()
        val titleStr = cfg.getString("title", "<gradient:#5EEAD4:#22C55E><bold>Mercado de Venta</bold></gradient>")!!
        val title = Text.parse(titleStr)
        // The row count is clamped so the size stays between 9 and 54 slots, for example rows 8
        // gives 6 rows and 54 slots.
        val rows = cfg.getInt("rows", 5).coerceIn(1, 6)
        val holder = SellHolder()
        val inv = Bukkit.createInventory(holder, rows * 9, title)
        holder.bind(inv)

        // Decorative filler
        cfg.getConfigurationSection("items.filler")?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec)
            // The filler has no default slots, so an empty or missing slot list places nothing,
            // and slots outside the inventory are skipped.
            parseSlots(sec.getList("slots")).forEach { slot ->
                if (slot in 0 until inv.size) inv.setItem(slot, item)
            }
        }

        // Info button
        cfg.getConfigurationSection("buttons.info")?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec)
            // With fewer than 5 rows, the default slots 40, 38 and 42 fall outside the inventory
            // and are skipped by the range check.
            parseSlots(sec.getList("slots")).ifEmpty { listOf(40) }.forEach { slot ->
                if (slot in 0 until inv.size) inv.setItem(slot, item)
            }
        }

        // Confirm button
        cfg.getConfigurationSection("buttons.confirm")?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec)
            parseSlots(sec.getList("slots")).ifEmpty { listOf(38) }.forEach { slot ->
                if (slot in 0 until inv.size) inv.setItem(slot, item)
            }
        }

        // Confirm All button
        cfg.getConfigurationSection("buttons.confirm-all")?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec)
            parseSlots(sec.getList("slots")).ifEmpty { listOf(42) }.forEach { slot ->
                if (slot in 0 until inv.size) inv.setItem(slot, item)
            }
        }

        player.openInventory(inv)
    }

    @EventHandler
    fun onInventoryClick(event: InventoryClickEvent) {
        val holder = event.inventory.holder
        if (holder !is SellHolder) return
        val player = event.whoClicked as? Player ?: return

        val rawSlot = event.rawSlot
        val invSize = event.inventory.size

        // Buttons block
        if (rawSlot in 36 until invSize) {
            event.isCancelled = true

            // Only raw slots 38 and 42 have actions here, whichever slots the config gives the
            // confirm buttons.
            when (rawSlot) {
                38 -> { // Confirm Sell
                    // Only priced items are sold; the rest stay in the deposit and come back at close.
                    val soldSlots = (0 until 36).filter { slot ->
                        val item = event.inventory.getItem(slot)
                        // Each stack is priced on its own, so a stack worth 0 is left out of the
                        // sale and stays in the deposit.
                        item != null && item.type != Material.AIR && itemWorthService.getWorth(item) > 0
                    }
                    val itemsToSell = soldSlots.mapNotNull { event.inventory.getItem(it) }

                    val worth = itemWorthService.getWorth(itemsToSell)
                    // Returning here leaves the menu open with every deposited item still in
                    // place.
                    if (worth <= 0) {
                        player.sendMsg("<prefix><#F87171>No se encontraron objetos con precio de venta en el depósito.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
                        return
                    }

                    // Clear slots in inventory
                    for (slot in soldSlots) {
                        // Emptying the sold slots before closeInventory means onInventoryClose
                        // hands back only the unsold items. Without it, the sold items would also
                        // be returned.
                        event.inventory.setItem(slot, null)
                    }

                    // The slots are already empty when the money is paid.
                    economyService.deposit(player.uniqueId, worth)
                    val formatted = economyService.format(worth)
                    // Counts items, not stacks, as sellAll does.
                    player.sendMsg("<prefix><#86EFAC>Venta completada: <white>${itemsToSell.sumOf { it.amount }}</white> objetos vendidos por un total de <yellow>$$formatted</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
                    player.playSound(player.location, "entity.player.levelup", 1f, 1.2f)
                    // Closing fires onInventoryClose, which hands the unpriced leftovers back.
                    player.closeInventory()
                }
                42 -> { // Confirm All
                    // This sells from the player's own inventory, not from the deposit. Deposited
                    // items are not sold and come back when the menu closes.
                    sellAll(player)
                    player.closeInventory()
                }
            }
        }
    }

    @EventHandler
    fun onInventoryClose(event: InventoryCloseEvent) {
        val holder = event.inventory.holder
        if (holder !is SellHolder) return
        val player = event.player as? Player ?: return

        // Return items to player if they didn't sell
        for (slot in 0 until 36) {
            val item = event.inventory.getItem(slot)
            if (item != null && item.type != Material.AIR) {
                // addItem returns whatever did not fit. For example, 64 items with room for 40
                // leaves 24, and those 24 are dropped at the player's location.
                val remaining = player.inventory.addItem(item)
                remaining.values.forEach { leftOver ->
                    player.world.dropItemNaturally(player.location, leftOver)
                }
            }
        }
    }

    fun sellHand(player: Player) {
        val item = player.inventory.itemInMainHand
        // An empty hand is reported with the same wording as an unpriced item.
        if (item.type == Material.AIR) {
            player.sendMsg("<prefix><#F87171>No sostienes ningún objeto con precio de venta válido en tu mano.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }
        val worth = itemWorthService.getWorth(item)
        if (worth <= 0) {
            player.sendMsg("<prefix><#F87171>Este objeto no tiene un precio de venta configurado.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }
        // Clear the hand
        player.inventory.setItemInMainHand(ItemStack(Material.AIR))
        economyService.deposit(player.uniqueId, worth)
        val formatted = economyService.format(worth)
        player.sendMsg("<prefix><#86EFAC>Venta completada: objeto vendido por <yellow>$$formatted</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        player.playSound(player.location, "entity.player.levelup", 1f, 1.2f)
    }

    fun sellAll(player: Player) {
        var totalWorth = 0.0
        var itemsCount = 0

        // Slots 0-35 are the hotbar and main inventory; armour and the off hand are not sold.
        for (slot in 0 until 36) {
            val item = player.inventory.getItem(slot) ?: continue
            if (item.type == Material.AIR) continue

            // Price by material type
            val mat = item.type
            // Price here is the material's unit price times the stack size, not getWorth. For
            // example, 32 items at a unit price of 0.5 add 16.0. Only priced slots are emptied, so
            // unpriced stacks stay in the inventory.
            val priceEach = itemWorthService.getUnitPrice(mat)
            if (priceEach > 0) {
                totalWorth += priceEach * item.amount
                itemsCount += item.amount
                player.inventory.setItem(slot, null)
            }
        }

        // The total is above zero exactly when at least one priced stack was removed, so this
        // message means nothing was taken.
        if (totalWorth <= 0) {
            player.sendMsg("<prefix><#F87171>No se encontraron objetos con precio de venta en tu inventario.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        economyService.deposit(player.uniqueId, totalWorth)
        val formatted = economyService.format(totalWorth)
        player.sendMsg("<prefix><#86EFAC>Venta completada: <white>$itemsCount</white> objetos vendidos por un total de <yellow>$$formatted</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        player.playSound(player.location, "entity.player.levelup", 1f, 1.2f)
    }
}
