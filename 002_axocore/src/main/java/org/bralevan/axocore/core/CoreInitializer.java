/*
 * Builds AxoCore's services in dependency order at startup, stores each one on the plugin through
 * its setters, and tears them down at shutdown. The plugin object is the shared state: later steps
 * read earlier services back through accessors such as scheduler(), config() and database().
 * Startup stops early if the database fails to start, so shutdown and the reload methods check for
 * null first. Module commands are registered before shortcuts and disabled commands are applied.
 * Modules can later be reloaded through this object, all at once or by id.
 */
package org.bralevan.axocore.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.api.AxoCoreAPI;
import org.bralevan.axocore.api.AxoCoreAPIImpl;
import org.bralevan.axocore.api.AxoCorePAPIExpansion;
import org.bralevan.axocore.api.AxoCoreProvider;
import org.bralevan.axocore.bstats.bukkit.Metrics;
import org.bralevan.axocore.bstats.charts.SimplePie;
import org.bralevan.axocore.config.AnnouncementManager;
import org.bralevan.axocore.config.CommandConfig;
import org.bralevan.axocore.config.ConfigManager;
import org.bralevan.axocore.config.GUIExtractor;
import org.bralevan.axocore.config.LangManager;
import org.bralevan.axocore.core.command.CommandRegistry;
import org.bralevan.axocore.core.gui.GuiManager;
import org.bralevan.axocore.core.hook.HookManager;
import org.bralevan.axocore.core.module.ModuleManager;
import org.bralevan.axocore.core.permission.PermissionRegistry;
import org.bralevan.axocore.database.DatabaseManager;
import org.bralevan.axocore.database.dao.PlayerInventories;
import org.bralevan.axocore.listener.ListenerManager;
import org.bralevan.axocore.util.ActionbarUtil;
import org.bralevan.axocore.util.BossbarUtil;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bralevan.axocore.util.SchedulerUtil;
import org.bralevan.axocore.util.SoundUtil;
import org.bralevan.axocore.util.TitleUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Construye el nucleo de AxoCore y deja cada modulo enlazado a la arquitectura
 * local antes de habilitar el plugin.
 */
public final class CoreInitializer {

    /**
     * Holds every service created here; the other methods read them back through the plugin's
     * accessors rather than through fields of this class.
     */
    private final AxoCore plugin;
    /**
     * Stays null until initModules runs; refreshDynamicCommands returns early while it is null.
     */
    private CommandRegistry commandRegistry;
    /**
     * Null if initialize returned after a database failure, which is why shutdown, modules() and
     * both reload methods guard against null.
     */
    private ModuleManager moduleManager;

    /**
     * Crea el asistente usado durante el arranque del plugin.
     *
     * @param plugin plugin cuyos servicios se inicializaran
     */
    public CoreInitializer(AxoCore plugin) {
        this.plugin = plugin;
    }

    /** Inicializa los servicios y módulos del plugin en el orden de dependencias. */
    public void initialize() {
        // Created first because logServerType and the metrics chart both call plugin.scheduler().
        plugin.setSchedulerUtil(new SchedulerUtil(plugin));
        logServerType();
        // Must come before setupMetrics, which reads metricsEnabled() and metricsServiceId() from
        // this configuration.
        plugin.setConfigManager(new ConfigManager(plugin));
        setupMetrics();
        plugin.setCommandConfig(new CommandConfig(plugin));
        PermissionRegistry.register(plugin);
        plugin.setLangManager(new LangManager(plugin));

        DatabaseManager db = new DatabaseManager(plugin);
        // If init() throws, the database is never stored, the plugin is disabled and nothing below
        // runs, so no modules, listeners or commands exist.
        try {
            db.init();
            plugin.setDatabaseManager(db);
        } catch (Exception e) {
            plugin.getLogger().severe("No se pudo inicializar la base de datos: " + e.getMessage());
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            return;
        }

        initCoreManagers();
        registerAPI();
        // Creates commandRegistry and moduleManager, which the module listener registration and
        // registerCommands below depend on.
        initModules();
        new GUIExtractor(plugin).extractAllGUIs();
        plugin.setGuiManager(new GuiManager(plugin));

        // Listeners
        ListenerManager listenerManager = new ListenerManager(plugin);
        listenerManager.registerAll();
        // Module listeners are registered after the core listeners, through the moduleManager
        // built in initModules.
        moduleManager.registerListeners();

        // Comandos
        registerCommands();

        // Utilidades estáticas
        setupUtilities();
        setupIntegrations();

        // Runs last and off the main thread, so a slow or unreachable URL does not delay startup.
        checkUpdates();
    }

    /** Activa bStats cuando está habilitado y existe un identificador de servicio válido. */
    private void setupMetrics() {
        // Both conditions must hold: with metrics enabled but a service id of 0, no Metrics object
        // is created.
        if (plugin.config().metricsEnabled() && plugin.config().metricsServiceId() > 0) {
            Metrics metrics = new Metrics(plugin, plugin.config().metricsServiceId());
            // The supplier is evaluated by bStats when it collects data and reports either "Folia"
            // or "Standard".
            metrics.addCustomChart(new SimplePie("server_type", () -> plugin.scheduler().isFoliaServer() ? "Folia" : "Standard"));
        }
    }

    /** Publica la API central para que otros plugins puedan consultar el núcleo. */
    private void registerAPI() {
        // Catches Throwable, so even an Error from the API constructor is only logged and startup
        // continues without a registered API.
        try {
            AxoCoreAPI implementation = new AxoCoreAPIImpl(plugin);
            plugin.setApi(implementation);
            AxoCoreProvider.register(implementation);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "No se pudo registrar la API:", t);
        }
    }

    /** Registra el tipo de servidor detectado durante el arranque. */
    private void logServerType() {
        String type = plugin.scheduler().isFoliaServer() ? "Folia (Region-based)" : "Paper/Spigot (Standard)";
        plugin.getLogger().info("El servidor esta ejecutando " + type);
    }

    /** Crea las piezas centrales compartidas entre los módulos. */
    private void initCoreManagers() {
        // Receives the scheduler stored at the start of initialize.
        plugin.setCoreManager(new CoreManager(plugin, plugin.scheduler()));
        plugin.setHookManager(new HookManager());
        plugin.setAnnouncementManager(new AnnouncementManager(plugin));
    }

    /** Registra todos los módulos y los habilita. */
    private void initModules() {
        commandRegistry = new CommandRegistry(plugin);
        // The same registry is handed to ModuleManager, so module commands and later shortcuts
        // share one command cache.
        this.moduleManager = new ModuleManager(plugin, commandRegistry);
        
        // Register all modules
        moduleManager.register(new org.bralevan.axocore.core.module.system.SystemModule());
        moduleManager.register(new org.bralevan.axocore.core.module.chat.ChatModule());
        moduleManager.register(new org.bralevan.axocore.core.module.economy.EconomyModule());
        moduleManager.register(new org.bralevan.axocore.core.module.teleport.TeleportModule());
        moduleManager.register(new org.bralevan.axocore.core.module.home.HomeModule());
        moduleManager.register(new org.bralevan.axocore.core.module.kit.KitModule());
        moduleManager.register(new org.bralevan.axocore.core.module.utility.UtilityModule());
        moduleManager.register(new org.bralevan.axocore.core.module.death.DeathModule());
        moduleManager.register(new org.bralevan.axocore.core.module.trash.TrashModule());
        moduleManager.register(new org.bralevan.axocore.core.module.afkzone.AfkZoneModule());
        moduleManager.register(new org.bralevan.axocore.core.module.moderation.ModerationModule());
        moduleManager.register(new org.bralevan.axocore.core.module.protection.ProtectionModule());

        // All twelve modules are registered before any of them is enabled.
        moduleManager.enableAll();
    }

    /** Registra los comandos de los módulos y refresca los comandos dinámicos. */
    private void registerCommands() {
        // Module commands must exist first: registerShortcuts keeps a shortcut only if its
        // target's base label, for example "home" in "home base", belongs to this plugin, and
        // otherwise removes the shortcut label.
        moduleManager.registerCommands();
        refreshDynamicCommands();
    }

    /** Registra atajos y retira comandos deshabilitados según CommandConfig. */
    private void refreshDynamicCommands() {
        if (commandRegistry == null) return;
        // Disabled names are removed after shortcuts are registered, so any command of this plugin
        // with a disabled name is removed and a fallback command from another plugin can take the
        // label back.
        commandRegistry.registerShortcuts();
        commandRegistry.unregisterDisabledCommands();
    }

    /** Inicializa utilidades que dependen del scheduler y de la configuración cargada. */
    private void setupUtilities() {
        // MessageUtil is initialized through a scheduler task, unlike the other utilities, which
        // are initialized directly in order.
        plugin.scheduler().runTask(() -> MessageUtil.init(plugin));
        PlaceholderUtil.init(plugin);
        TitleUtil.init(plugin.scheduler());
        SoundUtil.init(plugin.scheduler());
        ActionbarUtil.init(plugin.scheduler());
        BossbarUtil.init(plugin.scheduler());
    }

    /** Registra PlaceholderAPI cuando está disponible en el servidor. */
    public void setupIntegrations() {
        // The integration is looked up by plugin name; when PlaceholderAPI is absent, no expansion
        // is registered.
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new AxoCorePAPIExpansion(plugin).register();
        }
    }

    /** Libera integraciones, ejecuta handlers de shutdown y cierra la base de datos. */
    public void shutdown() {
        // The provider is removed first, so other plugins stop getting the API before modules are
        // disabled.
        AxoCoreProvider.unregister();
        if (moduleManager != null) moduleManager.disableAll();
        if (plugin.announcements() != null) plugin.announcements().shutdown();
        org.bralevan.axocore.util.BossbarUtil.hideAll();
        // Must run while the database is still open; it returns immediately if the database is
        // null or closed.
        handleDataShutdown();
        if (plugin.scheduler() != null) plugin.scheduler().cancelAll();
        // Closed last, after inventories and homes are written and scheduled tasks are cancelled.
        if (plugin.database() != null) plugin.database().close();
    }

    /**
     * Recarga únicamente el módulo de economía.
     */
    public void reloadEconomyModule() {
        // Delegates with the fixed id "economy".
        reloadFeatureModule("economy");
    }

    /** Recarga los módulos registrados con su configuración propia dentro de AxoCore. */
    public void reloadFeatureModules() {
        if (moduleManager != null) {
            // After the modules reload, shortcuts and disabled commands are applied again against
            // the current command configuration.
            moduleManager.reloadAll();
            refreshDynamicCommands();
        }
    }

    /**
     * Reloads the single module with the given id and then reapplies shortcuts and disabled
     * commands; it does nothing if modules were never created.
     */
    public void reloadFeatureModule(String id) {
        if (moduleManager != null) {
            moduleManager.reload(id);
            refreshDynamicCommands();
        }
    }

    /**
     * Returns null when initialize stopped at the database step.
     */
    public ModuleManager modules() {
        return moduleManager;
    }

    /** Persiste inventarios y casas de cualquier jugador todavía en línea al descargar AxoCore. */
    private void handleDataShutdown() {
        if (plugin.database() == null || plugin.database().isClosed()) return;

        Map<java.util.UUID, PlayerInventories.InventorySnapshot> shutdownSnapshots = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                // Dead players and players with an active death session are skipped; if there is
                // no death service, every living player is captured.
                if (!player.isDead() && (plugin.death() == null || !plugin.death().hasActiveSession(player))) {
                    shutdownSnapshots.put(player.getUniqueId(), plugin.database().inventories().createSnapshot(player));
                }
            } catch (Exception e) {
                // A failed capture is logged and only skips that player; the other players are
                // still captured.
                plugin.getLogger().severe("No se pudo capturar el inventario de " + player.getName() + ": " + e.getMessage());
            }
        }
        if (!shutdownSnapshots.isEmpty()) {
            // The snapshots are written in one synchronous call, and only when at least one player
            // was captured.
            plugin.database().inventories().saveAllSync(shutdownSnapshots);
        }

        // Homes are saved only when the home module is enabled and its service exists.
        if (plugin.config().moduleEnabled("home") && plugin.home() != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                java.util.UUID uuid = player.getUniqueId();
                Map<String, Location> homes = plugin.home().homes().getHomes(uuid);
                homes.forEach((name, loc) -> {
                    try {
                        // Each home is saved separately, so one failure is logged and the
                        // remaining homes are still saved.
                        plugin.database().homes().save(uuid, name, loc);
                    } catch (Exception e) {
                        plugin.getLogger().severe("No se pudo guardar la casa '" + name + "' de " + player.getName());
                    }
                });
            }
        }
    }

    /** Consulta asíncronamente una URL para informar cuando exista una versión nueva. */
    private void checkUpdates() {
        // Returns when update notifications are off or the URL is blank.
        if (!plugin.config().notifyUpdates() || plugin.config().updateCheckUrl().isBlank()) return;
        plugin.scheduler().runAsync(() -> {
            try (java.io.InputStream is = java.net.URI.create(plugin.config().updateCheckUrl()).toURL().openStream();
                 java.io.InputStreamReader reader = new java.io.InputStreamReader(is)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Only the "name" field of the JSON object is read; if it is missing, nothing
                // happens.
                if (json.has("name")) {
                    String latest = json.get("name").getAsString();
                    String current = plugin.getPluginMeta().getVersion();
                    // Only a case-insensitive inequality is checked: current "1.2.0" against
                    // "1.2.0" does nothing, while "1.2.0" against "1.3.0" stores the value and
                    // logs a warning.
                    if (!current.equalsIgnoreCase(latest)) {
                        plugin.setLatestVersion(latest);
                        plugin.getLogger().warning("Hay una nueva actualizacion disponible. Actual: " + current + " | Ultima: " + latest);
                    }
                }
            } catch (Exception e) {
                // Network, URL and parse errors all end here and only produce a warning.
                plugin.getLogger().warning("Error al verificar actualizaciones: " + e.getMessage());
            }
        });
    }

}
