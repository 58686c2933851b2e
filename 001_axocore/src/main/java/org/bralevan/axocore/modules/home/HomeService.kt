/*
 * Keeps each player's homes in an in-memory map that is filled lazily from the axocore_homes
 * table, and builds every home menu on top of that map. Reads go through getHomes, which loads a
 * player's rows once on the calling thread and then serves the cached map. setHome, updateHomeIcon
 * and deleteHome change that map at once and queue the matching SQL through storage.executeAsync
 * without waiting for it. Home names are keyed in lowercase, so lookups ignore case while the
 * stored name keeps its typed casing. The menus call into one another through click handlers: the
 * list opens the editor or the delete prompt, the editor opens the icon picker, and each one
 * rebuilds its contents from the cache when reopened.
 */
package org.bralevan.axocore.modules.home

import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.max

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.database.StorageService
import org.bralevan.axocore.core.menu.Menu
import org.bralevan.axocore.core.text.Text
import org.bralevan.axocore.core.text.sendMsg
import org.bralevan.axocore.modules.teleport.TeleportService
import org.bukkit.OfflinePlayer
import org.bukkit.entity.Player

/**
 * Home Service Handler
 * Manages the home cache, player home CRUD, permissions, and menus.
 */
class HomeService(
    private val storage: StorageService,
    private val teleportService: TeleportService,
    private val configManager: ConfigManager
) {

    // player UUID -> their homes keyed by lowercase name (local session cache)
    private val cache = ConcurrentHashMap<UUID, MutableMap<String, Home>>()

    /**
     * Looks the prefix up in lang/es_ES.yml on every call rather than storing it; the built-in
     * gradient is used only when that key yields null.
     */
    fun getPrefix(): String = configManager.get("lang/es_ES.yml").getString("prefix") 
        ?: "<gradient:#5EEAD4:#3B82F6><bold>AxoCore</bold></gradient> <dark_gray>»</dark_gray> "

    /**
     * Sends a MiniMessage chat response to a player with the prefix attached
     */
    fun sendFeedback(player: Player, message: String) {
        // The prefix enters the message as the <prefix> tag through Placeholder.parsed, so the
        // prefix's own MiniMessage markup is parsed along with the message text.
        player.sendMsg("<prefix>$message", Placeholder.parsed("prefix", getPrefix()))
    }

    /**
     * Retrieves player's homes collection from cache or database.
     */
    fun getHomes(uuid: UUID): MutableMap<String, Home> {
        // loadHomesSync runs on the calling thread, so the first lookup for a player waits on a
        // database query. The map returned is the live cache entry: callers that change it change
        // the cache. If loading throws SQLException, nothing is cached and an empty map is
        // returned, so the next lookup reads the database again. Nothing in this class removes
        // entries.
        return cache[uuid] ?: loadHomesSync(uuid)?.let { cache.putIfAbsent(uuid, it) ?: it } ?: ConcurrentHashMap()
    }

    /**
     * Lowercases the name before the lookup, so "Base" and "base" find the same entry; the first
     * call for a player can reach the database through getHomes.
     */
    fun getHome(uuid: UUID, name: String): Home? {
        return getHomes(uuid)[name.lowercase()]
    }

    /**
     * Persists a new home locally and triggers async insertion in the database.
     */
    fun setHome(player: Player, name: String): Boolean {
        val uuid = player.uniqueId
        val homes = getHomes(uuid)
        val maxHomes = getMaxHomes(player)

        // Used only for the limit check; the map write below lowercases the name again and so
        // produces the same key.
        val normalizedName = name.lowercase()

        // If they haven't configured this home name and are at limit
        if (!homes.containsKey(normalizedName) && homes.size >= maxHomes) {
            // Only a new name counts against the limit: with a limit of 3 and homes a, b and c,
            // setting "d" returns false here, while setting "B" passes and overwrites b.
            return false
        }

        // The home takes the player's current position and facing; a location with no world is
        // saved under "world".
        val loc = player.location
        // created_at and icon are not passed, so the Home constructor's defaults supply them, and
        // the REPLACE below writes both.
        val home = Home(
            uuid = player.uniqueId,
            name = name,
            world = loc.world?.name ?: "world",
            x = loc.x,
            y = loc.y,
            z = loc.z,
            yaw = loc.yaw,
            pitch = loc.pitch
        )

        // The cache changes before the write is queued, so the new home is usable at once, and
        // setHome returns without knowing whether the database write succeeded.
        homes[name.lowercase()] = home

        // Async persist
        storage.executeAsync { conn ->
            val sql = """
                REPLACE INTO axocore_homes (uuid, name, world, x, y, z, yaw, pitch, created_at, icon)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()
            // The statement runs inside the queued task on the connection that executeAsync
            // supplies, and use closes it afterwards; the ten parameters follow the column order
            // in the SQL text.
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, home.uuid.toString())
                // The name is stored with the casing the player typed; the UPDATE and DELETE below
                // match it through LOWER(name), so any casing finds the row.
                ps.setString(2, home.name)
                ps.setString(3, home.world)
                ps.setDouble(4, home.x)
                ps.setDouble(5, home.y)
                ps.setDouble(6, home.z)
                ps.setFloat(7, home.yaw)
                ps.setFloat(8, home.pitch)
                ps.setLong(9, home.createdAt)
                ps.setString(10, home.icon)
                ps.executeUpdate()
            }
        }
        // true means only that the cache was updated and the write was queued.
        return true
    }

    /**
     * Updates the custom Material icon of a Home locally and persists asynchronously.
     */
    fun updateHomeIcon(uuid: UUID, name: String, newIcon: String?) {
        // Loads the player's homes first if they are not cached yet, so the change lands on the
        // cached Home object.
        val homes = getHomes(uuid)
        // An unknown name ends the method silently, with no cache change and no SQL.
        val home = homes[name.lowercase()] ?: return
        // Mutates the Home in place. A menu that holds the same instance, such as the editor's
        // click handlers reached from the homes list, sees the new icon when it rebuilds.
        home.icon = newIcon

        // A null newIcon clears the custom icon, after which the menus fall back to the
        // world-based material.
        storage.executeAsync { conn ->
            conn.prepareStatement("UPDATE axocore_homes SET icon = ? WHERE uuid = ? AND LOWER(name) = ?").use { ps ->
                ps.setString(1, newIcon)
                ps.setString(2, uuid.toString())
                // Lowercased on both sides, so the row matches however its name was cased when
                // saved.
                ps.setString(3, name.lowercase())
                ps.executeUpdate()
            }
        }
    }

    /**
     * Removes a home from local cache and triggers async delete from DB.
     */
    fun deleteHome(uuid: UUID, name: String): Boolean {
        val homes = getHomes(uuid)
        // Removal is by lowercase key, so any casing of the name deletes the home.
        val removed = homes.remove(name.lowercase())

        // The DELETE is queued only when the cache held the home; a name missing from the cache
        // returns false without touching the database.
        if (removed != null) {
            storage.executeAsync { conn ->
                conn.prepareStatement("DELETE FROM axocore_homes WHERE uuid = ? AND LOWER(name) = ?").use { ps ->
                    ps.setString(1, uuid.toString())
                    ps.setString(2, name.lowercase())
                    ps.executeUpdate()
                }
            }
            // true reports the cache removal; the database delete may still be pending when this
            // returns.
            return true
        }
        return false
    }

    /**
     * Resolves maximum number of homes for a player.
     * axocore.home.multiple.unlimited -> 100 (limite de seguridad)
     * axocore.home.multiple.X -> Matches permission limit (maximum check)
     */
    fun getMaxHomes(player: Player): Int {
        // Checked first, so a player with the unlimited node gets 100 whatever numbered nodes they
        // also hold.
        if (player.hasPermission("axocore.home.multiple.unlimited")) {
            return 100 // Upper limit
        }

        // Check permission numbers up to 50 (from highest to lowest)
        for (i in 50 downTo 1) {
            // Scanning from 50 down makes the highest granted number win: holding multiple.5 and
            // multiple.10 returns 10. Numbers above 50 are never checked, so multiple.60 alone
            // falls through to the default.
            if (player.hasPermission("axocore.home.multiple.$i")) {
                return i
            }
        }

        // Reached when neither unlimited nor any node from 1 to 50 matches, after up to 51
        // permission checks.
        return 3 // Default limit
    }

    /**
     * Renders the GUI to the player's personal homes menu.
     */
    fun openHomesGui(player: Player, page: Int = 1) {
        // Each call re-reads the menu config and rebuilds the menu from scratch; the page buttons
        // call back into this method with a new page number.
        val cfg = configManager.get("menus/homes/homes.yml")
        val uuid = player.uniqueId
        // A snapshot of the cached homes in the map's iteration order, which decides where each
        // home lands across pages.
        val homes = getHomes(uuid).values.toList()
        val maxHomes = getMaxHomes(player)

        // Configured slots replace the default grid, which holds 21 slots across rows two to four
        // of the chest.
        val homeSlots = org.bralevan.axocore.core.menu.parseSlots(cfg.getList("home-slots"))
            .ifEmpty { listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34) }
        // The page size is the slot count, which is never zero because the default list stands in
        // for an empty config list.
        val slotsPerPage = homeSlots.size
        // With 21 slots, 22 homes give ceil(22/21) = 2 pages; 0 homes give 0, which max raises to
        // 1 so an empty list still has one page.
        val totalPages = max(1, ceil(homes.size.toDouble() / slotsPerPage).toInt())
        // Clamps out-of-range requests: asking for page 5 of 2 shows page 2, and page 0 shows page
        // 1.
        val currentPage = page.coerceIn(1, totalPages)

        // Establecer marcadores globales
        val placeholders = mapOf(
            "%player%" to player.name,
            "%page%" to currentPage.toString(),
            "%pages%" to totalPages.toString(),
            "%homes%" to homes.size.toString(),
            "%max%" to maxHomes.toString(),
            "%available%" to (maxHomes - homes.size).coerceAtLeast(0).toString()
        )

        var titleStr = cfg.getString("title", "<gradient:#5EEAD4:#6366F1><bold>Gestor de Hogares</bold></gradient>")!!
        // Placeholders are replaced as plain text before parsing, so their values become part of
        // the markup that Text.parse reads.
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }

        val title = Text.parse(titleStr)
        // Rows are clamped to 1–6, giving 9 to 54 slots; every slot read from config below is
        // checked against this size and skipped if it falls outside.
        val rows = cfg.getInt("rows", 5).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // Load decorative items border
        cfg.getConfigurationSection("items.border")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
            org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, stack)
            }
        }

        // Load Info button
        cfg.getConfigurationSection("buttons.info")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
            // The info button reads a single slot key, unlike the slot lists of the other buttons,
            // and defaults to 40.
            val slot = sec.getInt("slot", 40)
            if (slot in 0 until menu.size) menu.setItem(slot, stack)
        }

        // Dynamic Pagination Controls
        if (currentPage > 1) {
            // The previous-page button exists only past page 1; a click rebuilds the whole menu
            // for the new page rather than editing this one.
            cfg.getConfigurationSection("buttons.previous-page")?.let { sec ->
                val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
                // Falls back to slot 38 when the section lists no slots.
                val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(38) }
                slots.forEach { s ->
                    if (s in 0 until menu.size) {
                        menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                            openHomesGui(p, currentPage - 1)
                        })
                    }
                }
            }
        }

        // Likewise, next-page appears only while a later page exists.
        if (currentPage < totalPages) {
            cfg.getConfigurationSection("buttons.next-page")?.let { sec ->
                val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
                val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(42) }
                slots.forEach { s ->
                    if (s in 0 until menu.size) {
                        menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                            openHomesGui(p, currentPage + 1)
                        })
                    }
                }
            }
        }

        // Fill in the homes for current page
        val pageHomes = homes.drop((currentPage - 1) * slotsPerPage).take(slotsPerPage)
        // May be null, in which case createHomeItemStack shows a plain compass.
        val homeItemSec = cfg.getConfigurationSection("home-item")

        // Homes map to slots by index on the page: the third home on a page goes to the third
        // configured slot.
        pageHomes.forEachIndexed { index, home ->
            val slot = homeSlots.getOrNull(index) ?: return@forEachIndexed
            // A slot past the menu's size leaves its home off this page entirely.
            if (slot >= menu.size) return@forEachIndexed

            // Adds per-home keys to the shared ones. toInt truncates toward zero, so x = -12.7
            // shows as -12.
            val homePlaceholders = placeholders + mapOf(
                "%name%" to home.name,
                "%world%" to home.world,
                "%x%" to home.x.toInt().toString(),
                "%y%" to home.y.toInt().toString(),
                "%z%" to home.z.toInt().toString()
            )

            // Create ItemStack dynamically based on world and config
            val stack = createHomeItemStack(homeItemSec, home, homePlaceholders)

            // The handler captures this Home instance; deletion and icon changes reached from it
            // still act on the cache by the home's name.
            menu.setItem(slot, org.bralevan.axocore.core.menu.MenuItem(stack) { p, click ->
                when {
                    // Shift is tested before right-click, so shift+right-click opens the delete
                    // prompt rather than the editor.
                    click.isShiftClick -> {
                        // Shift + Click -> Deletion Gui
                        openDeleteConfirmGui(p, home)
                    }
                    click.isRightClick -> {
                        // Right Click -> Edit Gui
                        openHomeEditorGui(p, home)
                    }
                    else -> {
                        // Other clicks -> teleport with a delay of 3
                        val homeWorld = org.bukkit.Bukkit.getWorld(home.world)
                        // getWorld returns null for a world that is not loaded, and the click then
                        // only sends a message.
                        if (homeWorld != null) {
                            p.closeInventory()
                            // The inventory is closed before the teleport is requested;
                            // TeleportService handles the delay value.
                            teleportService.teleport(p, org.bukkit.Location(homeWorld, home.x, home.y, home.z, home.yaw, home.pitch), delaySeconds = 3)
                        } else {
                            sendFeedback(p, "<#F87171>El mundo de este hogar no está disponible en este momento.</#F87171>")
                        }
                    }
                }
            })
        }

        // Next free slot filler if there's space in current page
        val startIndex = pageHomes.size
        // Shows the add-home hint only while the player is under the limit and only when the slot
        // right after the page's last home exists. With 5 homes on page 1 it goes to the sixth
        // slot; a full page of 21 skips it.
        if (homes.size < maxHomes && startIndex < homeSlots.size && homeSlots[startIndex] < menu.size) {
            val freeSlot = homeSlots[startIndex]
            // Without a slot-available section nothing is placed, even when the conditions hold.
            cfg.getConfigurationSection("slot-available")?.let { sec ->
                val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
                menu.setItem(freeSlot, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                    p.closeInventory()
                    sendFeedback(p, "<#86EFAC>Usa <yellow>/sethome <nombre></yellow> para guardar una nueva ubicación.</#86EFAC>")
                })
            }
        }

        menu.open(player)
    }

    /**
     * Renders the home deletion confirmation prompt interface.
     */
    fun openDeleteConfirmGui(player: Player, home: Home) {
        val cfg = configManager.get("menus/homes/confirm.yml")
        // Opened from a shift-click in the homes list; without a delete section the prompt does
        // not open and nothing is sent.
        val deleteSec = cfg.getConfigurationSection("delete") ?: return

        // Only home-specific keys exist here, so list-level keys such as %page% stay unreplaced in
        // this menu.
        val homePlaceholders = mapOf(
            "%name%" to home.name,
            "%world%" to home.world,
            "%x%" to home.x.toInt().toString(),
            "%y%" to home.y.toInt().toString(),
            "%z%" to home.z.toInt().toString()
        )

        var titleStr = deleteSec.getString("title", "<#EF4444><bold>¿Eliminar Hogar?</bold></#EF4444>")!!
        homePlaceholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }

        val title = Text.parse(titleStr)
        val rows = deleteSec.getInt("rows", 3).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // Load filler
        deleteSec.getConfigurationSection("items.filler")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, stack)
            }
        }

        // Confirm delete
        deleteSec.getConfigurationSection("buttons.confirm")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(11) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // Deletes by the captured home's name from the clicking player's own homes and
                    // closes the menu; the success message is sent whether or not deleteHome found
                    // the home.
                    menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                        deleteHome(p.uniqueId, home.name)
                        p.closeInventory()
                        sendFeedback(p, "<#86EFAC>¡El hogar <yellow>'${home.name}'</yellow> ha sido eliminado exitosamente!</#86EFAC>")
                    })
                }
            }
        }

        // Home Info button
        deleteSec.getConfigurationSection("buttons.info")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(13) }
            slots.forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, stack)
            }
        }

        // Cancel delete
        deleteSec.getConfigurationSection("buttons.cancel")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(15) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // Cancel returns to page 1 of the homes list, not to the page the player came
                    // from.
                    menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                        openHomesGui(p)
                    })
                }
            }
        }

        menu.open(player)
    }

    /**
     * Opens the custom GUI editor for single Home properties.
     */
    fun openHomeEditorGui(player: Player, home: Home) {
        // Rebuilt from scratch each time; the icon actions below reopen it so the preview shows
        // the new icon.
        val cfg = configManager.get("menus/homes/editor.yml")

        // A guess from the world name used for display here; only the two listed names are
        // recognised, and every other world name maps to GRASS_BLOCK.
        val defaultWorldMat = when (home.world.lowercase()) {
            "world_nether" -> "NETHERRACK"
            "world_the_end" -> "END_STONE"
            else -> "GRASS_BLOCK"
        }
        // The custom icon wins; otherwise the guess above is used, which can differ from the
        // material that createHomeItemStack picks from the world-types config.
        val currentIconName = home.icon ?: defaultWorldMat

        val homePlaceholders = mapOf(
            "%name%" to home.name,
            "%world%" to home.world,
            "%x%" to home.x.toInt().toString(),
            "%y%" to home.y.toInt().toString(),
            "%z%" to home.z.toInt().toString(),
            "%icon%" to (home.icon ?: "Por defecto ($defaultWorldMat)"),
            "%date%" to "Activo"
        )

        var titleStr = cfg.getString("title", "<gradient:#5EEAD4:#6366F1><bold>Editar Hogar</bold></gradient>")!!
        homePlaceholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }

        val title = Text.parse(titleStr)
        val rows = cfg.getInt("rows", 3).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // Filler
        cfg.getConfigurationSection("items.filler")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, stack)
            }
        }

        // Preview Home Icon
        cfg.getConfigurationSection("buttons.preview")?.let { sec ->
            val previewMat = org.bukkit.Material.matchMaterial(currentIconName) ?: org.bukkit.Material.COMPASS
            val baseStack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            // Name and lore come from the configured section, but the material is the home's icon,
            // so the preview shows the current icon; an unmatched name shows a compass.
            val stack = org.bukkit.inventory.ItemStack(previewMat).apply { itemMeta = baseStack.itemMeta }
            val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(10) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                        openIconPickerGui(p, home)
                    })
                }
            }
        }

        // Change Icon Selector
        cfg.getConfigurationSection("buttons.change-icon")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(12) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // The click type selects the action: right-click resets, shift-click takes the
                    // main-hand material, and any other click opens the picker. Right-click is
                    // tested first, so shift+right-click resets.
                    menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, click ->
                        if (click.isRightClick) {
                            updateHomeIcon(p.uniqueId, home.name, null)
                            sendFeedback(p, "<#86EFAC>Se ha restablecido el icono del hogar <white>${home.name}</white> al valor por defecto.</#86EFAC>")
                            openHomeEditorGui(p, home)
                        } else if (click.isShiftClick) {
                            // Read at click time, not when the editor opened, so the item held at
                            // the moment of the click is the one used.
                            val handMat = p.inventory.itemInMainHand.type
                            if (handMat.isAir) {
                                sendFeedback(p, "<#F87171>Debes tener un bloque o ítem en tu mano principal para asignarlo.</#F87171>")
                            } else {
                                updateHomeIcon(p.uniqueId, home.name, handMat.name)
                                sendFeedback(p, "<#86EFAC>Icono del hogar <white>${home.name}</white> cambiado a <#5EEAD4>${handMat.name}</#5EEAD4>.</#86EFAC>")
                                // Reopening rebuilds the preview and the %icon% text from the
                                // updated icon.
                                openHomeEditorGui(p, home)
                            }
                        } else {
                            openIconPickerGui(p, home)
                        }
                    })
                }
            }
        }

        // Rename
        cfg.getConfigurationSection("buttons.rename")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(14) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                        p.closeInventory()
                        // No rename is performed; the button only tells the player to delete the
                        // home and create it again.
                        sendFeedback(p, "<#38BDF8>Para renombrar este hogar, elimínalo con <yellow>/delhome ${home.name}</yellow> y créalo con <yellow>/sethome <nuevo_nombre></yellow>.</#38BDF8>")
                    })
                }
            }
        }

        // Direct Teleport
        cfg.getConfigurationSection("buttons.teleport")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(16) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                        val homeWorld = org.bukkit.Bukkit.getWorld(home.world)
                        if (homeWorld != null) {
                            p.closeInventory()
                            teleportService.teleport(p, org.bukkit.Location(homeWorld, home.x, home.y, home.z, home.yaw, home.pitch), delaySeconds = 3)
                        } else {
                            sendFeedback(p, "<#F87171>El mundo de este hogar no está disponible.</#F87171>")
                        }
                    })
                }
            }
        }

        // Back
        cfg.getConfigurationSection("buttons.back")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, homePlaceholders)
            val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(22) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // Back always returns to page 1 of the list.
                    menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                        openHomesGui(p)
                    })
                }
            }
        }

        menu.open(player)
    }

    /**
     * Opens the interactive Material icon picker.
     */
    fun openIconPickerGui(player: Player, home: Home) {
        val cfg = configManager.get("menus/homes/icon-picker.yml")
        // Captured at open time to choose the hand-item button's material and the %hand_item%
        // text; the button's click reads the hand again.
        val handItem = player.inventory.itemInMainHand
        val handItemName = if (handItem.type.isAir) "Ninguno (Mano vacía)" else handItem.type.name

        // The same world-name guess as in the editor, used here to mark the default icon as
        // selected.
        val defaultWorldMat = when (home.world.lowercase()) {
            "world_nether" -> "NETHERRACK"
            "world_the_end" -> "END_STONE"
            else -> "GRASS_BLOCK"
        }

        val placeholders = mapOf(
            "%name%" to home.name,
            "%world%" to home.world,
            "%current_icon%" to (home.icon ?: defaultWorldMat),
            "%hand_item%" to handItemName
        )

        var titleStr = cfg.getString("title", "<gradient:#5EEAD4:#6366F1><bold>Seleccionar Icono</bold></gradient> <dark_gray>»</dark_gray> <white>%name%</white>")!!
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }

        val title = Text.parse(titleStr)
        // Defaults to six rows because the default icon grid reaches slot 43 and the controls sit
        // at slots 48 to 50.
        val rows = cfg.getInt("rows", 6).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // Filler Border
        cfg.getConfigurationSection("items.border")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
            org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, stack)
            }
        }

        // Item in Hand Option
        cfg.getConfigurationSection("buttons.hand-item")?.let { sec ->
            val baseStack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
            // With an item in hand, the button shows that material under the configured name and
            // lore; with an empty hand, it shows the configured item as is.
            val stack = if (!handItem.type.isAir) {
                org.bukkit.inventory.ItemStack(handItem.type).apply {
                    itemMeta = baseStack.itemMeta
                }
            } else {
                baseStack
            }
            val slot = sec.getInt("slot", 48)
            if (slot in 0 until menu.size) {
                menu.setItem(slot, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                    val currentHand = p.inventory.itemInMainHand
                    // The hand may have changed since the menu opened, so it is checked again; an
                    // empty hand only gets an error, and the picker stays open.
                    if (currentHand.type.isAir) {
                        sendFeedback(p, "<#F87171>Debes tener un bloque o ítem en tu mano principal.</#F87171>")
                    } else {
                        // Stores the material's enum name, the same form that the icon list and
                        // matchMaterial use.
                        updateHomeIcon(p.uniqueId, home.name, currentHand.type.name)
                        sendFeedback(p, "<#86EFAC>Icono del hogar <white>${home.name}</white> cambiado a <#5EEAD4>${currentHand.type.name}</#5EEAD4>.</#86EFAC>")
                        openHomeEditorGui(p, home)
                    }
                })
            }
        }

        // Reset to Default
        cfg.getConfigurationSection("buttons.reset-default")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
            val slot = sec.getInt("slot", 50)
            if (slot in 0 until menu.size) {
                menu.setItem(slot, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                    updateHomeIcon(p.uniqueId, home.name, null)
                    sendFeedback(p, "<#86EFAC>Icono del hogar <white>${home.name}</white> restablecido.</#86EFAC>")
                    openHomeEditorGui(p, home)
                })
            }
        }

        // Back Button
        cfg.getConfigurationSection("buttons.back")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
            val slot = sec.getInt("slot", 49)
            if (slot in 0 until menu.size) {
                menu.setItem(slot, org.bralevan.axocore.core.menu.MenuItem(stack) { p, _ ->
                    openHomeEditorGui(p, home)
                })
            }
        }

        // Render icons slots
        val iconSlots = org.bralevan.axocore.core.menu.parseSlots(cfg.getList("icon-slots"))
            .ifEmpty { listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43) }

        // A non-empty config list replaces the built-in set of 36 materials entirely.
        val availableIcons = cfg.getStringList("available-icons").ifEmpty {
            listOf(
                "RED_BED", "BLUE_BED", "WHITE_BED", "BLACK_BED", "PURPLE_BED", "CYAN_BED",
                "CRAFTING_TABLE", "FURNACE", "BLAST_FURNACE", "SMOKER", "CHEST", "ENDER_CHEST",
                "BARREL", "BOOKSHELF", "ENCHANTING_TABLE", "ANVIL", "BEACON", "CAMPFIRE",
                "SOUL_CAMPFIRE", "LANTERN", "SOUL_LANTERN", "SEA_LANTERN", "GLOWSTONE",
                "LODESTONE", "DIAMOND_BLOCK", "EMERALD_BLOCK", "GOLD_BLOCK", "IRON_BLOCK",
                "NETHERITE_BLOCK", "GRASS_BLOCK", "OAK_LOG", "CHERRY_LOG", "BRICKS",
                "STONE_BRICKS", "OBSIDIAN", "CRYING_OBSIDIAN"
            )
        }

        // Icons beyond the slot count are dropped, with no paging. With the defaults, only the
        // first 28 of 36 appear, ending at IRON_BLOCK, so NETHERITE_BLOCK, GRASS_BLOCK and the
        // rest are not offered.
        availableIcons.take(iconSlots.size).forEachIndexed { index, matName ->
            val slot = iconSlots.getOrNull(index) ?: return@forEachIndexed
            if (slot >= menu.size) return@forEachIndexed

            // A name that matches no material is skipped and its slot stays empty; later icons
            // keep their own slots rather than moving up.
            val mat = org.bukkit.Material.matchMaterial(matName) ?: return@forEachIndexed
            // Case-insensitive, so a stored icon "red_bed" marks RED_BED. With no custom icon, the
            // world default is marked instead, but NETHERRACK and the default GRASS_BLOCK are not
            // among the 28 shown by default, so then nothing is marked.
            val isCurrent = home.icon.equals(matName, true) || (home.icon == null && matName.equals(defaultWorldMat, true))

            val item = org.bukkit.inventory.ItemStack(mat)
            // Skips any material whose ItemStack yields no meta.
            val meta = item.itemMeta ?: return@forEachIndexed

            // e.g. CRYING_OBSIDIAN -> "Crying obsidian"
            val cleanName = matName.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
            meta.displayName(Text.parse("<#5EEAD4><bold>$cleanName</bold></#5EEAD4>${if (isCurrent) " <#86EFAC>✔ Seleccionado</#86EFAC>" else ""}"))

            val iconLore = mutableListOf<String>(
                "<#9CA3AF>Haz clic para asignar este bloque</#9CA3AF>",
                "<#9CA3AF>como icono para tu hogar.</#9CA3AF>",
                ""
            )
            if (isCurrent) {
                iconLore.add("<#86EFAC>▶ ¡Este es tu icono actual!</#86EFAC>")
                // The enchantment plus the hidden-enchant flag adds the glint without showing an
                // enchantment line.
                meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true)
                meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS)
            } else {
                iconLore.add("<#5EEAD4>▶ Clic para seleccionar</#5EEAD4>")
            }
            meta.lore(iconLore.map { Text.parse(it) })
            item.itemMeta = meta

            // A click stores matName exactly as written in the list, then reopens the editor
            // rather than the picker.
            menu.setItem(slot, org.bralevan.axocore.core.menu.MenuItem(item) { p, _ ->
                updateHomeIcon(p.uniqueId, home.name, matName)
                sendFeedback(p, "<#86EFAC>Icono del hogar <white>${home.name}</white> cambiado a <#5EEAD4>$cleanName</#5EEAD4>.</#86EFAC>")
                openHomeEditorGui(p, home)
            })
        }

        menu.open(player)
    }

    /**
     * Staff moderation GUI to view and manage another player's homes.
     */
    fun openTargetHomesGui(staff: Player, target: OfflinePlayer, page: Int = 1) {
        val cfg = configManager.get("menus/homes/homes-target.yml")
        // OfflinePlayer.getName can be null for a player the server does not know, and the fixed
        // fallback is shown then.
        val targetName = target.name ?: "Desconocido"
        // Loads the target's homes into the same cache the players' own menus use, so a staff
        // deletion here is what the target then sees.
        val homes = getHomes(target.uniqueId).values.toList()

        val homeSlots = org.bralevan.axocore.core.menu.parseSlots(cfg.getList("home-slots"))
            .ifEmpty { listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34) }
        val slotsPerPage = homeSlots.size
        val totalPages = max(1, ceil(homes.size.toDouble() / slotsPerPage).toInt())
        val currentPage = page.coerceIn(1, totalPages)

        // There is no %max% or %available% here, because this method never reads the target's
        // permission limit.
        val placeholders = mapOf(
            "%target%" to targetName,
            "%page%" to currentPage.toString(),
            "%pages%" to totalPages.toString(),
            "%homes%" to homes.size.toString()
        )

        var titleStr = cfg.getString("title", "<gradient:#5EEAD4:#6366F1><bold>Hogares de %target%</bold></gradient>")!!
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }

        val title = Text.parse(titleStr)
        val rows = cfg.getInt("rows", 5).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // Filler Border
        cfg.getConfigurationSection("items.border")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
            org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, stack)
            }
        }

        // Info button
        cfg.getConfigurationSection("buttons.info")?.let { sec ->
            val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
            val slot = sec.getInt("slot", 40)
            if (slot in 0 until menu.size) menu.setItem(slot, stack)
        }

        // Pagination Previous
        if (currentPage > 1) {
            cfg.getConfigurationSection("buttons.previous-page")?.let { sec ->
                val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
                val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(38) }
                slots.forEach { s ->
                    if (s in 0 until menu.size) {
                        // Reopens for staff captured from the outer call rather than for the
                        // clicking player passed to the handler.
                        menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { _, _ ->
                            openTargetHomesGui(staff, target, currentPage - 1)
                        })
                    }
                }
            }
        }

        // Pagination Next
        if (currentPage < totalPages) {
            cfg.getConfigurationSection("buttons.next-page")?.let { sec ->
                val stack = org.bralevan.axocore.core.menu.MenuYamlLoader.createItemStack(sec, placeholders)
                val slots = org.bralevan.axocore.core.menu.parseSlots(sec.getList("slots")).ifEmpty { listOf(42) }
                slots.forEach { s ->
                    if (s in 0 until menu.size) {
                        menu.setItem(s, org.bralevan.axocore.core.menu.MenuItem(stack) { _, _ ->
                            openTargetHomesGui(staff, target, currentPage + 1)
                        })
                    }
                }
            }
        }

        // Render homes for target
        val pageHomes = homes.drop((currentPage - 1) * slotsPerPage).take(slotsPerPage)
        val homeItemSec = cfg.getConfigurationSection("home-item")

        pageHomes.forEachIndexed { index, home ->
            val slot = homeSlots.getOrNull(index) ?: return@forEachIndexed
            if (slot >= menu.size) return@forEachIndexed

            val homePlaceholders = placeholders + mapOf(
                "%name%" to home.name,
                "%world%" to home.world,
                "%x%" to home.x.toInt().toString(),
                "%y%" to home.y.toInt().toString(),
                "%z%" to home.z.toInt().toString()
            )

            val stack = createHomeItemStack(homeItemSec, home, homePlaceholders)

            // Shift-click deletes at once with no confirmation prompt; every other click,
            // right-click included, teleports.
            menu.setItem(slot, org.bralevan.axocore.core.menu.MenuItem(stack) { p, click ->
                when {
                    click.isShiftClick -> {
                        // Shift + Click -> Admin Force Delete Home
                        deleteHome(target.uniqueId, home.name)
                        sendFeedback(p, "<#86EFAC>¡Hogar <yellow>'${home.name}'</yellow> de <gold>$targetName</gold> eliminado!</#86EFAC>")
                        // Reopens at the same page number, which the clamp above pulls back if it
                        // is now past the end: with 22 homes on two pages, deleting the only home
                        // on page 2 leaves 21, so page 2 opens as page 1.
                        openTargetHomesGui(p, target, currentPage) // Reload menu
                    }
                    else -> {
                        // Other clicks -> Teleport staff to target home with a delay of 1
                        val homeWorld = org.bukkit.Bukkit.getWorld(home.world)
                        if (homeWorld != null) {
                            p.closeInventory()
                            teleportService.teleport(p, org.bukkit.Location(homeWorld, home.x, home.y, home.z, home.yaw, home.pitch), delaySeconds = 1)
                        } else {
                            sendFeedback(p, "<#F87171>El mundo de este hogar no está disponible.</#F87171>")
                        }
                    }
                }
            })
        }

        menu.open(staff)
    }

    // --- HELPER ITEM STACK CREATOR FOR DYNAMIC HOMES ---

    private fun createHomeItemStack(homeItemSec: org.bukkit.configuration.ConfigurationSection?, home: Home, placeholders: Map<String, String>): org.bukkit.inventory.ItemStack {
        // With no home-item section the item is a bare compass without name or lore, even when the
        // home has a custom icon.
        if (homeItemSec == null) return org.bukkit.inventory.ItemStack(org.bukkit.Material.COMPASS)

        // World overrides are looked up under world-types by the lowercased world name, for
        // example world-types.world_nether.
        val worldTypeSec = homeItemSec.getConfigurationSection("world-types.${home.world.lowercase()}")

        // mat prioritize custom icon set by user
        val matName = if (!home.icon.isNullOrEmpty()) {
            // icon is a var assigned in updateHomeIcon, so it can't be smart-cast after the check;
            // !! restates the check just made.
            home.icon!!
        } else {
            // Material order is the custom icon, then the world section's material, then the
            // section's own material, then COMPASS.
            worldTypeSec?.getString("material") ?: homeItemSec.getString("material", "COMPASS")!!
        }
        
        // A name that matchMaterial does not recognise falls back to a compass.
        val mat = org.bukkit.Material.matchMaterial(matName) ?: org.bukkit.Material.COMPASS
        val stack = org.bukkit.inventory.ItemStack(mat)
        // A stack with no meta is returned without a name or lore.
        val meta = stack.itemMeta ?: return stack

        // Display Name
        val rawName = worldTypeSec?.getString("display-name") ?: homeItemSec.getString("display-name") ?: "<gradient:#5EEAD4:#818CF8><bold>%name%</bold></gradient>"
        // Name source order is the world section, then the home-item section, then the built-in
        // gradient showing %name%.
        var formattedName = rawName
        placeholders.forEach { (k, v) -> formattedName = formattedName.replace(k, v) }
        meta.displayName(Text.parse(formattedName))

        // Lore
        val rawLore = worldTypeSec?.getStringList("lore")?.takeIf { it.isNotEmpty() } ?: homeItemSec.getStringList("lore")
        // An empty world lore falls back to the section lore; when both are empty, no lore is set.
        if (rawLore.isNotEmpty()) {
            val formattedLore = rawLore.map { line ->
                var l = line
                placeholders.forEach { (k, v) -> l = l.replace(k, v) }
                Text.parse(l)
            }
            meta.lore(formattedLore)
        }

        // Glow / Enchant effect
        val glow = worldTypeSec?.getBoolean("glow") ?: homeItemSec.getBoolean("glow", false)
        // When a world section exists, it decides glow even without a glow key, since getBoolean
        // yields false rather than null for a missing key; the section-level value applies only
        // when the world has no section.
        if (glow) {
            meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true)
            meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS)
        }

        // Custom Model Data
        val modelData = worldTypeSec?.getInt("custom-model-data") ?: homeItemSec.getInt("custom-model-data", 0)
        // Follows the same precedence as glow: an existing world section without the key gives 0,
        // and only positive values are applied.
        if (modelData > 0) {
            meta.setCustomModelData(modelData)
        }

        // Bukkit hands out meta as a copy, so the changes reach the item only when the meta is set
        // back here.
        stack.itemMeta = meta
        return stack
    }

    // --- DB Loaders ---

    private fun loadHomesSync(uuid: UUID): MutableMap<String, Home>? {
        // A ConcurrentHashMap, so the returned map can serve directly as the shared cache entry.
        val map = ConcurrentHashMap<String, Home>()
        try {
            // Unlike the writes, this runs on the caller's thread with its own connection, which
            // use closes when the read ends.
            storage.getConnection().use { conn ->
                val query = "SELECT * FROM axocore_homes WHERE uuid = ?"
                conn.prepareStatement(query).use { ps ->
                    ps.setString(1, uuid.toString())
                    val rs = ps.executeQuery()
                    while (rs.next()) {
                        val home = Home(
                            uuid = uuid,
                            name = rs.getString("name"),
                            world = rs.getString("world"),
                            x = rs.getDouble("x"),
                            y = rs.getDouble("y"),
                            z = rs.getDouble("z"),
                            yaw = rs.getFloat("yaw"),
                            pitch = rs.getFloat("pitch"),
                            createdAt = rs.getLong("created_at"),
                            icon = rs.getString("icon")
                        )
                        // Keys are lowercased, so two rows whose names differ only in case
                        // collapse to whichever is read last.
                        map[home.name.lowercase()] = home
                    }
                }
            }
        } catch (e: SQLException) {
            // The error is printed and null keeps a partial read out of the cache.
            e.printStackTrace()
            return null
        }
        // An empty map is a valid result meaning the player has no homes, and it is cached like
        // any other.
        return map
    }
}
