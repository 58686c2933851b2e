/*
 * Runs the death and respawn features configured in modulos/death.yml: picking and filling in the
 * death message, saving the back location with a death sound and title, and building the respawn
 * selector menu from menus/respawn/selector.yml. DeathListener calls handleDeath and
 * handleDeathMessage during the death event and openRespawnSelector after a death respawn. The
 * selector's buttons teleport through TeleportService and then play the completion sound and
 * title.
 */
package org.bralevan.axocore.modules.death

import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.hooks.HookManager
import org.bralevan.axocore.core.menu.Menu
import org.bralevan.axocore.core.menu.MenuItem
import org.bralevan.axocore.core.menu.MenuYamlLoader
import org.bralevan.axocore.core.menu.parseSlots
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.core.text.Text
import org.bralevan.axocore.modules.teleport.TeleportService
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.PlayerDeathEvent

class DeathService(
    private val configManager: ConfigManager,
    private val scheduler: Scheduler,
    private val teleportService: TeleportService,
    private val languageManager: LanguageManager,
    private val hookManager: HookManager
) {

    /**
     * A getter, not a stored value, so every property below asks ConfigManager again on each
     * access.
     */
    val config: FileConfiguration get() = configManager.get("modulos/death.yml")

    /**
     * These flags fall back to true when their keys are missing, so the features stay on by
     * default.
     */
    val isEnabled: Boolean get() = config.getBoolean("enabled", true)
    val isAutoRespawn: Boolean get() = config.getBoolean("system.auto-respawn", true)
    val isGuiEnabled: Boolean get() = config.getBoolean("system.gui-enabled", true)
    
    val isDeathMessagesEnabled: Boolean get() = config.getBoolean("messages.enabled", true)
    /**
     * A missing key gives an empty list, so no world is excluded; names must match the world name
     * exactly.
     */
    val disabledWorlds: List<String> get() = config.getStringList("messages.disabled-worlds")

    /**
     * Procesa el mensaje de muerte personalizado.
     */
    fun handleDeathMessage(event: PlayerDeathEvent) {
        // Returning early leaves the event's own death message unchanged.
        if (!isDeathMessagesEnabled) return
        val player = event.player
        if (disabledWorlds.contains(player.world.name)) return

        val killer = player.killer
        val damageCause = player.lastDamageCause?.cause
        
        var messageKey: String
        var itemPlaceholder = ""

        // Only deaths with no player killer reach the damage-cause table; a kill by another player
        // always uses death.pvp.
        if (killer != null) {
            if (killer == player) {
                messageKey = "death.suicide"
            } else {
                messageKey = "death.pvp"
                
                val weapon = killer.inventory.itemInMainHand
                // With an empty hand or the option off, itemPlaceholder stays empty and %item% is
                // simply removed from the message.
                if (!weapon.type.isAir && config.getBoolean("messages.show-killer-item", true)) {
                    val itemName = languageManager.getItemName(weapon)
                    // With the built-in format and an item named Diamond Sword this gives "
                    // <gray>usando</gray> <gold>[Diamond Sword]</gold>", whose leading space lets
                    // it follow the killer name.
                    itemPlaceholder = (config.getString("messages.item-format", " <gray>usando</gray> <gold>[%item%]</gold>") ?: " <gray>usando</gray> <gold>[%item%]</gold>").replace("%item%", itemName)
                }
            }
        } else {
            // A null damage cause matches no branch and falls to death.default.
            messageKey = when (damageCause) {
                EntityDamageEvent.DamageCause.FALL -> "death.fall"
                EntityDamageEvent.DamageCause.VOID -> "death.void"
                EntityDamageEvent.DamageCause.LAVA -> "death.lava"
                EntityDamageEvent.DamageCause.FIRE, EntityDamageEvent.DamageCause.FIRE_TICK -> "death.fire"
                EntityDamageEvent.DamageCause.DROWNING -> "death.drowning"
                EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION -> "death.explosion"
                EntityDamageEvent.DamageCause.LIGHTNING -> "death.lightning"
                EntityDamageEvent.DamageCause.STARVATION -> "death.starvation"
                EntityDamageEvent.DamageCause.SUFFOCATION -> "death.suffocation"
                EntityDamageEvent.DamageCause.POISON -> "death.poison"
                EntityDamageEvent.DamageCause.WITHER -> "death.wither"
                EntityDamageEvent.DamageCause.MAGIC -> "death.magic"
                EntityDamageEvent.DamageCause.SUICIDE -> "death.suicide"
                else -> "death.default"
            }
        }

        // A result equal to the key counts as a missing entry: try death.default, and if that is
        // missing too, use the built-in message.
        var deathMessage = languageManager.raw(messageKey)
        if (deathMessage == messageKey) {
            deathMessage = languageManager.raw("death.default")
            if (deathMessage == "death.default") {
                deathMessage = "<color:#ff5555>☠</color> <gray><white>%player%</white> ha muerto.</gray>"
            }
        }
        
        deathMessage = deathMessage.replace("%player_name%", player.name)
        deathMessage = deathMessage.replace("%player%", player.name)
        // Killer tokens become empty text when no player killed the player.
        deathMessage = deathMessage.replace("%killer_name%", killer?.name ?: "")
        deathMessage = deathMessage.replace("%killer%", killer?.name ?: "")
        deathMessage = deathMessage.replace("%item%", itemPlaceholder)
        
        // Hook placeholders go after the built-in ones, then the tagged string is parsed into a
        // component that replaces the event's message.
        deathMessage = hookManager.setPlaceholders(player, deathMessage)
        event.deathMessage(Text.parse(deathMessage))
    }

    /**
     * Guarda la ubicación de regreso y aplica los efectos de muerte.
     */
    fun handleDeath(player: Player) {
        // Saved before any respawn moves the player, so it is the death location.
        teleportService.setBackLocation(player.uniqueId, player.location)
        
        // Sonido de Muerte
        val deathSound = config.getString("system.sounds.death.name")
        if (!deathSound.isNullOrBlank()) {
            val vol = config.getDouble("system.sounds.death.volume", 1.0).toFloat()
            val pitch = config.getDouble("system.sounds.death.pitch", 0.8).toFloat()
            // Errors from a bad sound entry are swallowed so the title below and the listener's
            // later steps still run.
            try { player.playSound(player.location, deathSound, vol, pitch) } catch (_: Exception) {}
        }

        // Título de Muerte
        val deathTitle = config.getString("system.titles.death.title")
        val deathSub = config.getString("system.titles.death.subtitle")
        if (!deathTitle.isNullOrBlank()) {
            Text.sendTitle(player, deathTitle, deathSub, 10, 60, 20)
        }
    }

    fun openRespawnSelector(player: Player) {
        val cfg = configManager.get("menus/respawn/selector.yml")
        // Null when the player has no personal respawn point; this sets both the bed placeholders
        // and what the bed button does.
        val bedLoc = player.respawnLocation
        val spawnLoc = teleportService.getSpawn() ?: player.world.spawnLocation

        // These placeholders fill the title and every item; with no bed the bed fields show
        // "Ninguno" and 0, 0, 0.
        val placeholders = mapOf(
            "%respawn_available%" to (bedLoc != null).toString(),
            "%bed_world%" to (bedLoc?.world?.name ?: "Ninguno"),
            "%bed_x%" to (bedLoc?.blockX?.toString() ?: "0"),
            "%bed_y%" to (bedLoc?.blockY?.toString() ?: "0"),
            "%bed_z%" to (bedLoc?.blockZ?.toString() ?: "0"),
            "%spawn_world%" to spawnLoc.world.name,
            "%spawn_x%" to spawnLoc.blockX.toString(),
            "%spawn_y%" to spawnLoc.blockY.toString(),
            "%spawn_z%" to spawnLoc.blockZ.toString()
        )

        var titleStr = cfg.getString("title", "<#818CF8><bold>Punto de Reaparición</bold></#818CF8>")!!
        // Each placeholder is replaced in turn over the same string.
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }
        val title = Text.parse(titleStr)

        // Rows are clamped to 1..6, so 8 becomes 6 (54 slots) and 0 becomes 1 (9 slots).
        val rows = cfg.getInt("rows", 3).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // Filler
        cfg.getConfigurationSection("items.filler")?.let { fillerSec ->
            val item = MenuYamlLoader.createItemStack(fillerSec, placeholders)
            val slots = parseSlots(fillerSec.getList("slots"))
            // Slots outside the menu are skipped instead of failing.
            slots.forEach { if (it in 0 until menu.size) menu.setItem(it, item) }
        }

        // Botón Cama
        val bedSec = if (bedLoc != null) cfg.getConfigurationSection("buttons.bed") 
                     else cfg.getConfigurationSection("buttons.bed.priority.1") ?: cfg.getConfigurationSection("buttons.bed")
        
        bedSec?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec, placeholders)
            // When no slots are listed, slot 11 is used, the third cell of the second row.
            val slots = parseSlots(sec.getList("slots")).ifEmpty { listOf(11) }
            slots.forEach { slot ->
                if (slot in 0 until menu.size) {
                    // bedLoc and spawnLoc are captured when the menu is built, so a click uses the
                    // positions from when it opened; without a bed the button sends the player to
                    // spawn.
                    menu.setItem(slot, MenuItem(item) { p, _ ->
                        p.closeInventory()
                        if (bedLoc != null) {
                            // recordBack = false keeps this teleport from taking the place of the
                            // death point saved in handleDeath.
                            teleportService.teleport(p, bedLoc, recordBack = false)
                            playCompleteEffects(p)
                        } else {
                            teleportService.teleport(p, spawnLoc, recordBack = false)
                            playCompleteEffects(p)
                        }
                    })
                }
            }
        }

        // Botón Spawn
        cfg.getConfigurationSection("buttons.spawn")?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec, placeholders)
            // When no slots are listed, slot 15 is used, the same row as the bed button's default.
            val slots = parseSlots(sec.getList("slots")).ifEmpty { listOf(15) }
            slots.forEach { slot ->
                if (slot in 0 until menu.size) {
                    menu.setItem(slot, MenuItem(item) { p, _ ->
                        p.closeInventory()
                        teleportService.teleport(p, spawnLoc, recordBack = false)
                        playCompleteEffects(p)
                    })
                }
            }
        }

        // Closing the menu without clicking leaves the player where the server respawned them.
        menu.open(player)
    }

    /**
     * Same pattern as the death effects in handleDeath but with its own config keys, a pitch
     * default of 1.0 and shorter title timings, run after each successful button click.
     */
    private fun playCompleteEffects(player: Player) {
        val soundName = config.getString("system.sounds.complete.name")
        if (!soundName.isNullOrBlank()) {
            val volume = config.getDouble("system.sounds.complete.volume", 1.0).toFloat()
            val pitch = config.getDouble("system.sounds.complete.pitch", 1.0).toFloat()
            try { player.playSound(player.location, soundName, volume, pitch) } catch (_: Exception) {}
        }

        val compTitle = config.getString("system.titles.complete.title")
        val compSub = config.getString("system.titles.complete.subtitle")
        if (!compTitle.isNullOrBlank()) {
            Text.sendTitle(player, compTitle, compSub, 10, 40, 15)
        }
    }
}
