/*
 * Loads kit definitions from the YAML files in the plugin's kits folder and per-player claim
 * records from the axocore_kits_claimed table. It then hands kits out after checking permission,
 * one-time use, cooldown and cost. initialize fills the kit map first, then queues the claim load
 * through storage.executeAsync. canClaim holds the checks, and both claimKit and the selector lore
 * use it, so the reason shown and the real claim agree. A claim updates the in-memory maps at once
 * and queues the database write, and every map key is a lowercased kit id.
 */
package org.bralevan.axocore.modules.kit

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.database.StorageService
import org.bralevan.axocore.core.menu.gui
import org.bralevan.axocore.core.text.Text
import org.bralevan.axocore.core.text.sendMsg
import org.bralevan.axocore.modules.economy.EconomyService
import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin

/**
 * Servicio de Kits de AxoCore.
 * Carga los kits desde archivos YAML en la carpeta kits del plugin.
 */
class KitService(
    private val plugin: Plugin,
    private val storage: StorageService,
    private val economyService: EconomyService
) {
    /**
     * Passed as the parsed placeholder "prefix", so the <prefix> tag in each message is replaced
     * by this markup.
     */
    private val prefix = "<gradient:#5EEAD4:#3B82F6><bold>AxoCore</bold></gradient> <dark_gray>»</dark_gray> "
    /**
     * Keyed by lowercased id, and getKit lowercases its argument, so "VIP" and "vip" find the same
     * kit.
     */
    private val kits = ConcurrentHashMap<String, Kit>()
    /**
     * Per player, maps kit id to the last claim time in epoch milliseconds; a missing entry reads
     * as 0, which makes the elapsed time far larger than any cooldown.
     */
    private val lastClaims = ConcurrentHashMap<UUID, ConcurrentHashMap<String, Long>>()
    /**
     * Per player, the ids of one-time kits already claimed; entries are only added, never removed
     * here.
     */
    private val oneTimeClaims = ConcurrentHashMap<UUID, MutableSet<String>>()

    /**
     * Kits come from disk before the claim records are requested.
     */
    fun initialize() {
        loadKitsFromFolder()
        loadClaims()
    }

    fun getKit(id: String): Kit? = kits[id.lowercase()]

    /**
     * Returns the live key view of the concurrent map, so later createKit or deleteKit calls show
     * up in it.
     */
    fun getKitIds(): Set<String> = kits.keys

    /**
     * Verifica si un jugador puede reclamar un kit.
     * Retorna (Puede, MotivoSiNo).
     */
    fun canClaim(player: Player, kit: Kit): Pair<Boolean, String?> {
        // 1. Permisos
        kit.permission?.let { perm ->
            if (!player.hasPermission(perm)) {
                // The checks run in a fixed order and the first failure returns its message, so a
                // player without permission never sees the cooldown or cost reason.
                return false to "No tienes permiso para reclamar este kit."
            }
        }

        // 2. Usos (One-Time)
        if (kit.oneTime && hasClaimedOneTime(player.uniqueId, kit.id)) {
            return false to "Este kit solo puede ser reclamado una única vez."
        }

        // 3. Cooldown
        if (kit.cooldownSeconds > 0 && !player.hasPermission("axocore.bypass.kit.cooldown")) {
            val last = getLastClaim(player.uniqueId, kit.id)
            // Integer division truncates to whole seconds; with cooldown 3600 and a claim 1000.9 s
            // ago, diff is 1000 and rem is 2600.
            val diff = (System.currentTimeMillis() - last) / 1000
            if (diff < kit.cooldownSeconds) {
                val rem = kit.cooldownSeconds - diff
                return false to "Debes esperar $rem segundos para reclamar este kit."
            }
        }

        // 4. Costo
        if (kit.cost > 0 && !economyService.has(player.uniqueId, kit.cost)) {
            // Only checks the balance; the money is taken later in claimKit.
            return false to "No tienes dinero suficiente ($${kit.cost}) para este kit."
        }

        return true to null
    }

    /**
     * Intenta reclamar un kit.
     */
    fun claimKit(player: Player, kit: Kit): Boolean {
        // Re-running the checks here means a click on a menu built earlier is judged on the
        // current state.
        val (can, reason) = canClaim(player, kit)
        if (!can) {
            player.sendMsg("<prefix><#F87171>${reason}</#F87171>", Placeholder.parsed("prefix", prefix))
            return false
        }

        // Cobrar dinero si tiene costo
        if (kit.cost > 0) {
            // The cost is taken before any item is given.
            economyService.withdraw(player.uniqueId, kit.cost)
        }

        // Dar ítems
        for (item in kit.items) {
            // Se clona el ítem para evitar persistir la misma instancia
            giveOrDrop(player, item.clone())
        }

        // Dar armadura si tiene; si la ranura está ocupada, va al inventario
        if (kit.armor.isNotEmpty()) {
            // Bukkit orders armorContents as boots, leggings, chestplate and helmet, and kit.armor
            // index i goes to the same slot. Only the first four entries are used, and a piece
            // whose slot is already filled goes to the inventory instead of replacing what is
            // worn.
            val currentArmor = player.inventory.armorContents.clone()
            for (i in 0 until minOf(4, kit.armor.size)) {
                if (currentArmor[i] == null || currentArmor[i]?.type == Material.AIR) {
                    kit.armor[i]?.let { currentArmor[i] = it.clone() }
                } else {
                    kit.armor[i]?.let { giveOrDrop(player, it.clone()) }
                }
            }
            // The edited copy is written back in one assignment, after every slot has been
            // decided.
            player.inventory.armorContents = currentArmor
        }

        // Guardar estado de reclamo
        val now = System.currentTimeMillis()
        // The claim time and the one-time flag are recorded only after all items are handed out.
        setClaimRecord(player.uniqueId, kit.id, now, kit.oneTime)

        player.sendMsg("<prefix><#86EFAC>¡Has reclamado el kit <yellow>${kit.name}</yellow>!</#86EFAC>", Placeholder.parsed("prefix", prefix))
        return true
    }

    /** Da el ítem al inventario; lo que no cabe cae a los pies del jugador. */
    private fun giveOrDrop(player: Player, item: ItemStack) {
        // addItem returns the stacks that did not fit, and each one is dropped at the player's
        // location.
        player.inventory.addItem(item).values.forEach { player.world.dropItemNaturally(player.location, it) }
    }

    /**
     * Abre un GUI para que el jugador seleccione y previsualice sus kits.
     */
    fun openKitSelector(player: Player) {
        // Copia inmutable para capturar la lista correctamente en el bloque gui
        val availableKits = kits.values.toList()
        
        // Four rows give 36 slots, and kits fill only the first 27, so any kit beyond the 27th is
        // left out.
        val menu = gui("<gradient:#5EEAD4:#6366F1><bold>Kits Disponibles</bold></gradient>", 4) {
            var slotIndex = 0
            for (kit in availableKits) {
                if (slotIndex >= 27) break
                
                // Evaluated once while the menu is built, so the lore reflects the state at
                // opening time.
                val (can, reason) = canClaim(player, kit)
                val status = if (can) "<#86EFAC>" else "<#EF4444>"
                
                val item = ItemStack(org.bukkit.Material.CHEST).apply {
                    val meta = itemMeta
                    if (meta != null) {
                        meta.displayName(Text.parse("<gradient:#5EEAD4:#818CF8><bold>${kit.name}</bold></gradient>"))
                        
                        val loreList = mutableListOf(
                            "<#9CA3AF>Cooldown: <yellow>${kit.cooldownSeconds}s</yellow></#9CA3AF>",
                            "<#9CA3AF>Costo: <#86EFAC>$${kit.cost}</#86EFAC></#9CA3AF>",
                            ""
                        )
                        if (can) {
                            loreList.add("<#86EFAC>▶ Clic Izquierdo para reclamar</#86EFAC>")
                        } else {
                            // reason is always set when can is false, so this line shows the first
                            // failing check.
                            loreList.add("<#EF4444>✕ ${reason}</#EF4444>")
                        }
                        loreList.add("<#5EEAD4>▶ Clic Derecho para previsualizar</#5EEAD4>")
                        
                        meta.lore(loreList.map { Text.parse(it) })
                    }
                    itemMeta = meta
                }
                
                // A right click opens the preview; any other click type closes the menu and tries
                // to claim, which runs the checks again.
                slot(slotIndex++, item) { p, click: org.bukkit.event.inventory.ClickType ->
                    if (click.isRightClick) {
                        // Previsualizar inventario del kit
                        openKitPreview(p, kit)
                    } else {
                        // Reclamar directamente (si puede)
                        p.closeInventory()
                        claimKit(p, kit)
                    }
                }
            }
        }
        menu.open(player)
    }

    /**
     * Abre un inventario mostrando los ítems de un kit, con un botón para reclamarlo.
     */
    fun openKitPreview(player: Player, kit: Kit) {
        // Kit items take slots 0 to 26; the claim button sits at 31, the middle of the fourth row.
        val menu = gui("<gradient:#5EEAD4:#818CF8><bold>Previsualización: ${kit.name}</bold></gradient>", 4) {
            var index = 0
            for (item in kit.items) {
                if (index >= 27) break
                slot(index++, item)
            }
            
            val claimItem = ItemStack(org.bukkit.Material.EMERALD_BLOCK).apply {
                val meta = itemMeta
                if (meta != null) {
                    meta.displayName(Text.parse("<#86EFAC><bold>✓ RECLAMAR ESTE KIT</bold></#86EFAC>"))
                }
                itemMeta = meta
            }
            slot(31, claimItem) { p, _ ->
                p.closeInventory()
                claimKit(p, kit)
            }
        }
        menu.open(player)
    }

    /**
     * Crea un kit en la memoria y guarda en disco.
     */
    fun createKit(name: String, items: List<ItemStack>, cooldown: Long = 3600L, cost: Double = 0.0): Boolean {
        val kitsDir = File(plugin.dataFolder, "kits")
        if (!kitsDir.exists()) kitsDir.mkdirs()

        // The lowercased id becomes both the file name and the map key, while name keeps its
        // casing for display.
        val id = name.lowercase()
        val kitFile = File(kitsDir, "$id.yml")
        val config = org.bukkit.configuration.file.YamlConfiguration()
        
        config.set("name", name)
        config.set("cooldown", cooldown)
        config.set("cost", cost)
        config.set("one-time", false)
        // AIR stacks are dropped so that the saved list and the in-memory kit hold the same items.
        config.set("items", items.filter { it.type != org.bukkit.Material.AIR })
        
        return try {
            config.save(kitFile)
            // Registrar este kit en memoria
            val cleanItems = items.filter { it.type != org.bukkit.Material.AIR }
            // The kit is registered in memory only after the save succeeds; if saving throws, the
            // method returns false and the map is left as it was.
            val newKit = Kit(
                id = id,
                name = name,
                cooldownSeconds = cooldown,
                cost = cost,
                items = cleanItems
            )
            // Replaces any kit that already uses this lowercased id.
            kits[id] = newKit
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Elimina un kit y su archivo YAML.
     */
    fun deleteKit(name: String): Boolean {
        val id = name.lowercase()
        // The memory entry is removed even when no file exists.
        val removed = kits.remove(id)
        val kitFile = File(File(plugin.dataFolder, "kits"), "$id.yml")
        val existed = kitFile.exists()
        if (existed) {
            kitFile.delete()
        }
        // Returns true if either the map entry or the file existed; for a kit loaded from disk,
        // both are removed.
        return removed != null || existed
    }

    // --- Utilidades de BD ---

    private fun getLastClaim(uuid: UUID, kitId: String): Long {
        // Lookups lowercase the id to match how keys are stored.
        return lastClaims[uuid]?.get(kitId.lowercase()) ?: 0L
    }

    private fun hasClaimedOneTime(uuid: UUID, kitId: String): Boolean {
        return oneTimeClaims[uuid]?.contains(kitId.lowercase()) == true
    }

    private fun setClaimRecord(uuid: UUID, kitId: String, timestamp: Long, oneTime: Boolean) {
        // computeIfAbsent creates each player's inner map in one step, so concurrent claims share
        // a single map.
        val map = lastClaims.computeIfAbsent(uuid) { ConcurrentHashMap() }
        map[kitId.lowercase()] = timestamp

        if (oneTime) {
            oneTimeClaims.computeIfAbsent(uuid) { ConcurrentHashMap.newKeySet() }.add(kitId.lowercase())
        }

        // Persistencia SQL
        storage.executeAsync { conn ->
            conn.prepareStatement(
                "REPLACE INTO axocore_kits_claimed (uuid, kit_id, last_claimed, one_time_claimed) VALUES (?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1, uuid.toString())
                ps.setString(2, kitId.lowercase())
                ps.setLong(3, timestamp)
                // The one-time flag comes from the kit as it is at claim time.
                ps.setBoolean(4, oneTime)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Rows are merged into the existing maps rather than replacing them, and each row fills both
     * maps.
     */
    private fun loadClaims() {
        storage.executeAsync { conn ->
            conn.prepareStatement("SELECT uuid, kit_id, last_claimed, one_time_claimed FROM axocore_kits_claimed").use { ps ->
                val rs = ps.executeQuery()
                while (rs.next()) {
                    val uuid = UUID.fromString(rs.getString("uuid"))
                    // Lowercased to match the keys used by every other lookup.
                    val kitId = rs.getString("kit_id").lowercase()
                    lastClaims.computeIfAbsent(uuid) { ConcurrentHashMap() }[kitId] = rs.getLong("last_claimed")
                    if (rs.getBoolean("one_time_claimed")) {
                        oneTimeClaims.computeIfAbsent(uuid) { ConcurrentHashMap.newKeySet() }.add(kitId)
                    }
                }
            }
        }
    }

    // --- Carga de Kits ---

    private fun loadKitsFromFolder() {
        val folder = File(plugin.dataFolder, "kits")
        if (!folder.exists()) Files.createDirectories(folder.toPath())

        // listFiles returns null if the folder cannot be read, and loading then stops silently.
        val files = folder.listFiles { _, name -> name.endsWith(".yml") } ?: return
        files.forEach { file ->
            val id = file.nameWithoutExtension.lowercase()
            val config = YamlConfiguration.loadConfiguration(file)
            
            // The display name falls back to the id taken from the file name.
            val name = config.getString("name", id)!!
            val permission = config.getString("permission")
            val cooldown = config.getLong("cooldown", 0L)
            val cost = config.getDouble("cost", 0.0)
            val oneTime = config.getBoolean("one-time", false)

            // createKit saves the items as a list of stacks; hand-written files use a section of material/amount.
            val items = config.getList("items")?.filterIsInstance<ItemStack>()?.toMutableList() ?: mutableListOf()
            val itemsSection = config.getConfigurationSection("items")
            itemsSection?.getKeys(false)?.forEach { key ->
                val matString = itemsSection.getString("$key.material", "STONE")!!
                val mat = org.bukkit.Material.matchMaterial(matString) ?: org.bukkit.Material.STONE
                val amt = itemsSection.getInt("$key.amount", 1)
                items.add(ItemStack(mat, amt))
            }

            // The key comes from the file name, not the name field. Existing entries are not
            // cleared first, so a file with the same lowercased id overwrites the earlier entry.
            kits[id] = Kit(id, name, permission, cooldown, cost, oneTime, items)
        }
        // Counts every entry in the map, including any that were already there before this load.
        plugin.logger.info("Kits cargados: ${kits.size}")
    }
}
