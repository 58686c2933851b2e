/*
 * Keeps named box-shaped AFK zones that pay players money for standing inside them, and shows a
 * menu with a help button for creating zones. `initialize` creates the database table, loads saved
 * zones into an in-memory map keyed by lowercase name, and starts a task that runs once a second.
 * Admins store two corner points per player with `setPos1`/`setPos2`. `createZone` then builds the
 * zone from those points, stores it in memory and writes it to the database in the background.
 * Each second the task adds to a per-player counter for anyone inside a zone, shows an action bar,
 * and pays out when the zone's interval is reached. `shutdown` clears the `running` flag, so later
 * runs of the task return at once.
 */
package org.bralevan.axocore.modules.afkzone

import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.database.StorageService
import org.bralevan.axocore.core.menu.Menu
import org.bralevan.axocore.core.menu.MenuItem
import org.bralevan.axocore.core.menu.MenuYamlLoader
import org.bralevan.axocore.core.menu.parseSlots
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.core.text.Text
import org.bralevan.axocore.core.text.sendMsg
import org.bralevan.axocore.modules.economy.EconomyService
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player

class AfkZoneService(
    private val configManager: ConfigManager,
    private val storage: StorageService,
    private val scheduler: Scheduler,
    private val economyService: EconomyService,
    private val languageManager: LanguageManager? = null
) {
    /**
     * The key is the lowercase name, so lookups, replacements and deletes ignore case. The
     * `AfkZone` keeps the name as it was typed.
     */
    private val zones = ConcurrentHashMap<String, AfkZone>()
    /**
     * Corner selections per player UUID. `createZone` reads them but does not remove them, so the
     * same corners can be reused for another zone.
     */
    private val pos1Selections = ConcurrentHashMap<UUID, Location>()
    private val pos2Selections = ConcurrentHashMap<UUID, Location>()
    
    // Tracking player AFK progress in current zone
    private val playerSecondsInZone = ConcurrentHashMap<UUID, Int>()
    
    /**
     * Set by `initialize` and `shutdown`, and read on every run of the repeating task.
     */
    private var running = false

    /**
     * Falls back to a fixed MiniMessage gradient prefix when no `LanguageManager` was given.
     */
    fun getPrefix(): String = languageManager?.getPrefix() ?: "<gradient:#5EEAD4:#3B82F6><bold>AxoCore</bold></gradient> <dark_gray>»</dark_gray> "

    fun getConfig(): FileConfiguration = configManager.get("modulos/afkzone.yml")

    /**
     * A missing `enabled` key counts as enabled.
     */
    fun isEnabled(): Boolean = getConfig().getBoolean("enabled", true)

    /**
     * Order of steps: create the table, load the zones, then start the loop that reads the zone
     * map.
     */
    fun initialize() {
        createTable()
        loadZones()
        startLoop()
    }

    /**
     * Does not cancel the scheduled task. The false flag makes each later run return early. Corner
     * selections are kept.
     */
    fun shutdown() {
        running = false
        zones.clear()
        playerSecondsInZone.clear()
    }

    /**
     * Runs through `executeAsync`. Because of `IF NOT EXISTS`, running it on every start leaves
     * existing rows untouched.
     */
    private fun createTable() {
        storage.executeAsync { conn ->
            val sql = """
                CREATE TABLE IF NOT EXISTS axocore_afkzones (
                    name VARCHAR(64) PRIMARY KEY,
                    world VARCHAR(64) NOT NULL,
                    min_x DOUBLE NOT NULL,
                    min_y DOUBLE NOT NULL,
                    min_z DOUBLE NOT NULL,
                    max_x DOUBLE NOT NULL,
                    max_y DOUBLE NOT NULL,
                    max_z DOUBLE NOT NULL,
                    reward_money DOUBLE NOT NULL,
                    reward_interval INT NOT NULL
                );
            """.trimIndent()
            conn.createStatement().use { st -> st.execute(sql) }
        }
    }

    /**
     * Runs on the calling thread. An `SQLException` stops the loading, but zones already put in
     * the map stay there.
     */
    private fun loadZones() {
        try {
            storage.getConnection().use { conn ->
                val sql = "SELECT * FROM axocore_afkzones"
                conn.createStatement().use { st ->
                    val rs = st.executeQuery(sql)
                    while (rs.next()) {
                        val zone = AfkZone(
                            name = rs.getString("name"),
                            world = rs.getString("world"),
                            minX = rs.getDouble("min_x"),
                            minY = rs.getDouble("min_y"),
                            minZ = rs.getDouble("min_z"),
                            maxX = rs.getDouble("max_x"),
                            maxY = rs.getDouble("max_y"),
                            maxZ = rs.getDouble("max_z"),
                            rewardMoney = rs.getDouble("reward_money"),
                            rewardIntervalSeconds = rs.getInt("reward_interval")
                        )
                        // If two rows differ only by letter case, the one read later overwrites
                        // the earlier one.
                        zones[zone.name.lowercase()] = zone
                    }
                }
            }
        } catch (_: SQLException) {
            // Load errors are ignored
        }
    }

    fun setPos1(player: Player, loc: Location) {
        pos1Selections[player.uniqueId] = loc
        player.sendMsg("<prefix><#86EFAC>Punto 1 seleccionado en <yellow>${loc.blockX}, ${loc.blockY}, ${loc.blockZ}</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
    }

    fun setPos2(player: Player, loc: Location) {
        pos2Selections[player.uniqueId] = loc
        player.sendMsg("<prefix><#86EFAC>Punto 2 seleccionado en <yellow>${loc.blockX}, ${loc.blockY}, ${loc.blockZ}</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
    }

    /**
     * The defaults pay 15.0 every 60 seconds. Returns false with nothing changed when a corner is
     * missing or the corners are in different worlds.
     */
    fun createZone(player: Player, name: String, rewardMoney: Double = 15.0, interval: Int = 60): Boolean {
        val p1 = pos1Selections[player.uniqueId]
        val p2 = pos2Selections[player.uniqueId]
        
        if (p1 == null || p2 == null) {
            player.sendMsg("<prefix><#F87171>Debes definir ambas posiciones primero con <yellow>/afkzone pos1</yellow> y <yellow>/afkzone pos2</yellow>.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return false
        }
        
        // Compares the corners' `World` values, so both points must belong to the same world.
        if (p1.world != p2.world) {
            player.sendMsg("<prefix><#F87171>Ambas posiciones deben estar en el mismo mundo.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return false
        }
        
        val zone = AfkZone.fromPoints(name, p1, p2, rewardMoney, interval)
        // Overwrites any in-memory zone whose name matches when lowercased.
        zones[name.lowercase()] = zone
        
        // Save to Database
        storage.executeAsync { conn ->
            val sql = """
                REPLACE INTO axocore_afkzones (name, world, min_x, min_y, min_z, max_x, max_y, max_z, reward_money, reward_interval)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()
            // The parameter indexes follow the column order in the `REPLACE` statement above.
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, zone.name)
                ps.setString(2, zone.world)
                ps.setDouble(3, zone.minX)
                ps.setDouble(4, zone.minY)
                ps.setDouble(5, zone.minZ)
                ps.setDouble(6, zone.maxX)
                ps.setDouble(7, zone.maxY)
                ps.setDouble(8, zone.maxZ)
                ps.setDouble(9, zone.rewardMoney)
                ps.setInt(10, zone.rewardIntervalSeconds)
                ps.executeUpdate()
            }
        }
        
        // Sent right after the async write is queued, whatever that write later returns.
        player.sendMsg("<prefix><#86EFAC>Zona AFK <yellow>$name</yellow> creada y guardada con éxito.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        return true
    }

    fun deleteZone(name: String): Boolean {
        // Returns false without touching the database when no zone of that name is in memory.
        zones.remove(name.lowercase()) ?: return false
        
        storage.executeAsync { conn ->
            conn.prepareStatement("DELETE FROM axocore_afkzones WHERE LOWER(name) = ?").use { ps ->
                ps.setString(1, name.lowercase())
                // `LOWER(name)` lets rows stored with any letter case match the lowercased
                // argument.
                ps.executeUpdate()
            }
        }
        return true
    }

    fun getZone(name: String): AfkZone? {
        return zones[name.lowercase()]
    }

    fun getZones(): Collection<AfkZone> {
        return zones.values
    }

    /**
     * Returns the first containing zone in the map's iteration order. For overlapping zones, that
     * order decides which one counts.
     */
    fun getZoneAt(loc: Location): AfkZone? {
        for (zone in zones.values) {
            if (zone.contains(loc)) return zone
        }
        return null
    }

    /**
     * Initial delay and period are both 20 ticks. The counting below assumes one run per second.
     */
    private fun startLoop() {
        running = true
        // Loop running every 20 ticks (one second)
        scheduler.runRepeatingSync(20L, 20L) {
            // The `enabled` flag is read again on every run, not cached.
            if (!running || !isEnabled()) return@runRepeatingSync
            
            val actionbarEnabled = getConfig().getBoolean("display.actionbar-enabled", true)
            
            for (player in Bukkit.getOnlinePlayers()) {
                val loc = player.location
                val zone = getZoneAt(loc)
                
                if (zone != null) {
                    // Player is inside an AFK zone!
                    val currentSecs = (playerSecondsInZone[player.uniqueId] ?: 0) + 1
                    playerSecondsInZone[player.uniqueId] = currentSecs
                    
                    // Can be negative. For example, a count of 50 carried into a zone with
                    // interval 30 becomes 51, shows -21s, and pays out on that same run.
                    val remaining = zone.rewardIntervalSeconds - currentSecs
                    
                    // Format action bar HUD
                    if (actionbarEnabled) {
                        Text.sendActionBar(player, "<#5EEAD4>Zona AFK: <yellow>${zone.name}</yellow> <dark_gray>•</dark_gray> Siguiente premio en: <#86EFAC>${remaining}s</#86EFAC></#5EEAD4>")
                    }
                    
                    // At a count of 60 with interval 60, the count goes back to 0 and the reward
                    // is paid. An interval of zero or less pays out every second.
                    if (currentSecs >= zone.rewardIntervalSeconds) {
                        // Give Reward!
                        playerSecondsInZone[player.uniqueId] = 0
                        economyService.deposit(player.uniqueId, zone.rewardMoney)
                        val formatted = economyService.format(zone.rewardMoney)
                        player.sendMsg("<prefix><#86EFAC>¡Has recibido <yellow>\$$formatted</yellow> por permanecer en la Zona AFK!</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
                        // The sound is chosen by key string. Any exception is swallowed, so a
                        // failed sound does not stop the loop for the remaining players.
                        try { player.playSound(player.location, "entity.experience_orb.pickup", 0.8f, 1.2f) } catch (_: Exception) {}
                    }
                } else {
                    // Leaving every zone throws away progress toward the next reward.
                    playerSecondsInZone.remove(player.uniqueId)
                }
            }

            // Spawn particles at the center of each zone
            for (zone in zones.values) {
                // Zones for which `getCenter` returns null are skipped.
                val center = zone.getCenter() ?: continue
                // Errors are caught per zone, so one failing zone does not stop particles for the
                // others.
                try {
                    val world = center.world ?: continue
                    // Draw some portal particles inside the AFK area!
                    world.spawnParticle(Particle.PORTAL, center, 15, 0.5, 0.5, 0.5, 0.05)
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Builds a new `Menu` from the config on every call, so changes to the YAML show up the next
     * time it is opened.
     */
    fun openMainGui(player: Player) {
        val cfg = configManager.get("menus/afkzone/main.yml")
        val title = Text.parse(cfg.getString("title", "<#5EEAD4><bold>Zonas AFK</bold></#5EEAD4>"))
        // Rows are clamped to 1–6, so the size is a multiple of 9. For example, 5 rows gives 45
        // slots.
        val rows = cfg.getInt("rows", 5).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // 1. Items Decorativos
        cfg.getConfigurationSection("items.filler")?.let { fillerSec ->
            val filler = MenuYamlLoader.createItemStack(fillerSec)
            val slots = parseSlots(fillerSec.getList("slots"))
            for (s in slots) {
                // Slots outside 0 until `menu.size` are skipped silently.
                if (s in 0 until menu.size) menu.setItem(s, filler)
            }
        }

        // 2. Botón de Crear Zona AFK
        cfg.getConfigurationSection("items.create")?.let { createSec ->
            val createIcon = MenuYamlLoader.createItemStack(createSec)
            // When no slots are listed, the button goes in slot 10.
            val slots = parseSlots(createSec.getList("slots")).ifEmpty { listOf(10) }
            for (s in slots) {
                if (s in 0 until menu.size) {
                    // Clicking does not create a zone. It closes the inventory and prints the
                    // `pos1`/`pos2`/`create` command steps.
                    menu.setItem(s, MenuItem(
                        item = createIcon,
                        onClick = { p, _ ->
                            p.closeInventory()
                            p.sendMsg("<prefix><#FBBF24>Para crear una zona, sitúate en las esquinas y usa:</#FBBF24>", Placeholder.parsed("prefix", getPrefix()))
                            p.sendMsg("  <#5EEAD4>•</#5EEAD4> <white>/afkzone pos1</white>")
                            p.sendMsg("  <#5EEAD4>•</#5EEAD4> <white>/afkzone pos2</white>")
                            p.sendMsg("  <#5EEAD4>•</#5EEAD4> <white>/afkzone create <nombre></white>")
                        }
                    ))
                }
            }
        }

        menu.open(player)
    }
}
