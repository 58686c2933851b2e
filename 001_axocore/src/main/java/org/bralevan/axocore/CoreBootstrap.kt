package org.bralevan.axocore

import org.bralevan.axocore.api.AxoCoreAPI
import org.bralevan.axocore.api.AxoCoreAPIImpl
import org.bralevan.axocore.api.AxoCoreProvider
import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.command.CooldownHandler
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.database.StorageService
import org.bralevan.axocore.core.di.ServiceContainer
import org.bralevan.axocore.core.hooks.AxoCorePapiExpansion
import org.bralevan.axocore.core.hooks.HookManager
import org.bralevan.axocore.core.menu.MenuListener
import org.bralevan.axocore.core.module.ModuleManager
import org.bralevan.axocore.core.permission.PermissionRegistry
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.afk.AfkModule
import org.bralevan.axocore.modules.afkzone.AfkZoneModule
import org.bralevan.axocore.modules.afkzone.AfkZoneService
import org.bralevan.axocore.modules.announcement.AnnouncementModule
import org.bralevan.axocore.modules.chat.ChatModule
import org.bralevan.axocore.modules.death.DeathModule
import org.bralevan.axocore.modules.death.DeathService
import org.bralevan.axocore.modules.economy.EconomyModule
import org.bralevan.axocore.modules.economy.EconomyService
import org.bralevan.axocore.modules.home.HomeModule
import org.bralevan.axocore.modules.home.HomeService
import org.bralevan.axocore.modules.kit.KitModule
import org.bralevan.axocore.modules.kit.KitService
import org.bralevan.axocore.modules.moderation.ModerationModule
import org.bralevan.axocore.modules.protection.ProtectionModule
import org.bralevan.axocore.modules.rtp.RtpModule
import org.bralevan.axocore.modules.system.AxoCoreCommand
import org.bralevan.axocore.modules.teleport.TeleportModule
import org.bralevan.axocore.modules.teleport.TeleportService
import org.bralevan.axocore.modules.trade.TradeModule
import org.bralevan.axocore.modules.user.UserListener
import org.bralevan.axocore.modules.user.UserService
import org.bralevan.axocore.modules.utility.UtilityModule
import org.bralevan.axocore.modules.vanish.VanishModule
import org.bralevan.axocore.modules.vanish.VanishService
import org.bukkit.Bukkit

/**
 * Contenedor de inyección de dependencias manual e inicializador de componentes core.
 * Controla el orden estricto de registro, configuración y activación de los servicios base.
 */
class CoreBootstrap(private val plugin: AxoCore) {
    /** Mapeo central de instancias de servicios compartidos. */
    val services = ServiceContainer()

    /**
     * The order matters because each service is built from ones registered above it. Moving a step
     * before its constructor arguments exist will not compile, or will hand it uninitialized
     * state.
     */
    fun enable() {
        // 1. Scheduler unificado del plugin
        val scheduler = Scheduler.create(plugin)
        services.register(Scheduler::class, scheduler)

        // 2. Configuración YAML de los archivos base de AxoCore
        val configManager = ConfigManager(plugin)
        configManager.initialize()
        services.register(ConfigManager::class, configManager)

        // 3. Sistema Multilenguaje y diccionarios de mensajes externos
        val languageManager = LanguageManager(plugin, configManager)
        languageManager.initialize()
        services.register(LanguageManager::class, languageManager)

        // 4. Almacenamiento de datos según la configuración principal
        val storageService = StorageService(plugin, scheduler)
        // This reads the main configuration, so ConfigManager must already be initialized.
        storageService.initialize(configManager.getMain())
        services.register(StorageService::class, storageService)

        // 5. Hooks con otros plugins (PlaceholderAPI, etc)
        val hookManager = HookManager(plugin)
        hookManager.initialize()
        services.register(HookManager::class, hookManager)

        // 6. Comandos y cooldowns base
        val cooldownHandler = CooldownHandler()
        services.register(CooldownHandler::class, cooldownHandler)

        // Commands get the language manager and cooldowns here, so both must be created before any
        // module registers a command.
        val commandRegistry = CommandRegistry(plugin, languageManager, cooldownHandler)
        services.register(CommandRegistry::class, commandRegistry)

        // Registrar los permisos del sistema
        PermissionRegistry.register(plugin)

        // Registrar el listener genérico de todos los menus del plugin
        Bukkit.getPluginManager().registerEvents(MenuListener(), plugin)

        // 7. Servicio de jugadores
        val userService = UserService(storageService)
        services.register(UserService::class, userService)

        // Registrar el listener núcleo de jugadores
        Bukkit.getPluginManager().registerEvents(UserListener(userService), plugin)

        // 8. Teletransportación y demás servicios base
        val teleportService = TeleportService(storageService, scheduler, languageManager)
        services.register(TeleportService::class, teleportService)

        val homeService = HomeService(storageService, teleportService, configManager)
        services.register(HomeService::class, homeService)

        val economyService = EconomyService(userService)
        services.register(EconomyService::class, economyService)

        val kitService = KitService(plugin, storageService, economyService)
        services.register(KitService::class, kitService)

        val deathService = DeathService(configManager, scheduler, teleportService, languageManager, hookManager)
        services.register(DeathService::class, deathService)

        val afkZoneService = AfkZoneService(configManager, storageService, scheduler, economyService, languageManager)
        services.register(AfkZoneService::class, afkZoneService)

        // 9. Expositor de la API modular AxoCoreAPI global
        val api = AxoCoreAPIImpl(
            userService = userService,
            economyService = economyService,
            homeService = homeService,
            teleportService = teleportService,
            languageManager = languageManager
        )
        // The API is published before any module is enabled, so modules and other plugins can
        // already reach it during enableAll.
        AxoCoreProvider.register(api)
        services.register(AxoCoreAPI::class, api)

        // Registrar expansiones de placeholders dinámicas contextuales de %axocore_...%
        if (hookManager.isPlaceholderAPI) {
            AxoCorePapiExpansion(plugin, api).register()
            plugin.logger.info("Expansión PlaceholderAPI %axocore_...% registrada correctamente.")
        }

        // 10. Administrador de módulos funcionales (AFK, Kit, Teleport, Economy, etc)
        val moduleManager = ModuleManager(plugin, configManager)
        services.register(ModuleManager::class, moduleManager)

        // Registrar el comando administrativo principal del plugin
        val systemCmd = AxoCoreCommand(plugin, configManager, languageManager, moduleManager, storageService, teleportService, scheduler)
        // The administrative command goes straight into CommandRegistry and not through
        // ModuleManager, so enabling or disabling modules does not govern it.
        commandRegistry.register(systemCmd)

        // 11. Registrar los módulos del sistema base de AxoCore
        moduleManager.register(TeleportModule(plugin, teleportService, commandRegistry))
        moduleManager.register(HomeModule(homeService, teleportService, commandRegistry))
        moduleManager.register(EconomyModule(plugin, configManager, economyService, userService, hookManager, commandRegistry))
        moduleManager.register(KitModule(kitService, commandRegistry))
        moduleManager.register(ChatModule(plugin, configManager, userService, hookManager, scheduler, commandRegistry))
        moduleManager.register(ModerationModule(plugin, storageService, commandRegistry))
        moduleManager.register(UtilityModule(configManager, userService, commandRegistry))
        moduleManager.register(AfkModule(plugin, scheduler, economyService, commandRegistry))
        moduleManager.register(AfkZoneModule(afkZoneService, teleportService, commandRegistry))
        moduleManager.register(RtpModule(scheduler, teleportService, commandRegistry))
        moduleManager.register(AnnouncementModule(scheduler, configManager, userService, commandRegistry))
        moduleManager.register(DeathModule(plugin, deathService, scheduler))
        moduleManager.register(ProtectionModule(plugin, configManager))
        // VanishService is built here, but it is still registered in the container before its
        // module, which receives it.
        val vanishService = VanishService(plugin, scheduler)
        services.register(VanishService::class, vanishService)
        moduleManager.register(VanishModule(plugin, vanishService, commandRegistry))
        moduleManager.register(TradeModule(plugin, scheduler, commandRegistry))

        // 12. Activación de todos los módulos registrados
        moduleManager.enableAll()
    }

    /**
     * getOrNull lets a partially completed enable() be torn down. Only the services that were
     * actually registered get stopped. Modules stop first so they no longer change player data.
     * Players are saved next, while storage is still open, and storage closes last.
     */
    fun disable() {
        // 1. Desactivar todos los módulos activos
        services.getOrNull<ModuleManager>()?.disableAll()

        // 2. Guardar los datos de todos los jugadores de forma síncrona
        services.getOrNull<UserService>()?.saveAll(false)

        // 3. Limpiar el registro central de la API interna
        AxoCoreProvider.unregister()

        // 4. Cerrar el almacenamiento
        services.getOrNull<StorageService>()?.shutdown()
    }
}
