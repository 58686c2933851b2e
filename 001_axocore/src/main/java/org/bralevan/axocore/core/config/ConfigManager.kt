/*
 * Copies bundled defaults for the main config, language, kit, module and menu YAML files into the
 * plugin's data folder, creating empty files where no bundled resource exists, and then keeps
 * parsed YAML per relative path in a concurrent cache. initialize should run first so the files
 * are on disk. get serves cached entries and loads missing ones on demand. reloadAll drops every
 * entry, so later get calls re-read from disk.
 */
package org.bralevan.axocore.core.config

import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

class ConfigManager(private val plugin: Plugin) {

    /**
     * Keys are the path strings exactly as callers pass them, relative to the data folder.
     */
    private val cache = ConcurrentHashMap<String, FileConfiguration>()

    fun initialize() {
        saveDefaultResource("config.yml")
        saveDefaultResource("lang/es_ES.yml")
        saveDefaultResource("lang/en_US.yml")
        saveDefaultResource("economy/prices.yml")
        saveDefaultResource("kits/starter.yml")
        saveDefaultResource("kits/tools.yml")

        // Archivos de módulo
        val moduleFiles = listOf(
            "afkzone.yml", "broadcasts.yml", "chat.yml", "cooldowns.yml",
            "death.yml", "economy.yml", "home.yml", "kits.yml",
            "moderation.yml", "protection.yml", "rtp.yml", "teleport.yml",
            "trash.yml", "utility.yml"
        )
        moduleFiles.forEach { saveDefaultResource("modulos/$it") }

        // Menús por módulo — se crean si no existen
        val menuFiles = listOf(
            "afkzone/confirm.yml", "afkzone/editor.yml", "afkzone/main.yml",
            "afkzone/reward-content.yml", "afkzone/reward-editor.yml",
            "afkzone/rewards.yml", "afkzone/selector.yml", "afkzone/settings.yml",
            "economy/confirm-pay.yml",
            "homes/confirm-target.yml", "homes/confirm.yml", "homes/editor.yml",
            "homes/homes-target.yml", "homes/homes.yml", "homes/icon-picker.yml",
            "invsee/enderchest.yml", "invsee/inventory.yml",
            "kits/editor.yml", "kits/kits.yml", "kits/main.yml",
            "kits/position.yml", "kits/premium.yml", "kits/preview.yml",
            "kits/settings.yml",
            "respawn/selector.yml",
            "rtp/rtp.yml",
            "sell/confirm.yml", "sell/sell.yml",
            "trash/trash.yml",
            "utility/confirm-clear.yml"
        )
        menuFiles.forEach { saveDefaultResource("menus/$it") }

        load("config.yml")
    }

    /** Carga y cachea el archivo, lo crea desde defaults si no existe */
    fun load(path: String): FileConfiguration {
        val file = File(plugin.dataFolder, path)
        if (!file.exists()) {
            saveDefaultResource(path)
        }
        // load always re-parses from disk and overwrites any cached entry for the same path.
        val config = YamlConfiguration.loadConfiguration(file)
        cache[path] = config
        return config
    }

    /** Obtiene un config del caché o lo carga si no está cargado */
    fun get(path: String): FileConfiguration {
        // Lock-free read first; inside the lock the second lookup stops two threads that both
        // missed from parsing the same file twice.
        return cache[path] ?: synchronized(cache) {
            cache[path] ?: load(path)
        }
    }

    /** Vacía el caché y recarga config.yml */
    fun reloadAll() {
        // Every cached file is dropped, but only config.yml is reloaded right away; the others are
        // re-read lazily by get.
        cache.clear()
        // This refreshes Bukkit's own plugin config object, which is separate from this cache.
        plugin.reloadConfig()
        load("config.yml")
    }

    fun getMain(): FileConfiguration = get("config.yml")

    /**
     * Guarda un recurso del JAR a disco si no existe aún.
     */
    fun saveDefaultResource(path: String) {
        val dest = File(plugin.dataFolder, path)
        // Files already on disk are never overwritten, so server edits survive restarts.
        if (dest.exists()) {
            return
        }
        // Missing parent folders are created first, e.g. menus/homes/ for menus/homes/confirm.yml.
        dest.parentFile?.let { if (!it.exists()) it.toPath().let { p -> Files.createDirectories(p) } }
        plugin.getResource(path)?.use { stream ->
            Files.copy(stream, dest.toPath())
        } ?: dest.createNewFile() // crear vacío si no hay default en el JAR
    }
}
