/*
 * Runs the /axocore admin command and its tab completion. onCommand lowercases the first argument
 * and picks the permission it needs: the module node for "modules" and "module", the admin node
 * for everything else. It checks that permission, then hands off to one handler per subcommand.
 * Handlers reach shared plugin services through the plugin field: module manager, config, GUIs,
 * death system and migrators. Players get translated messages through MessageUtil, while the
 * console gets fixed text, and onTabComplete applies the same permission split to its suggestions.
 */
package org.bralevan.axocore.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.respawn.RespawnSelectorManager;
import org.bralevan.axocore.core.migration.EssentialsMigrator;
import org.bralevan.axocore.core.migration.PlayerKits2Migrator;
import org.bralevan.axocore.core.migration.SetHomeMigrator;
import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleManager;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no state besides the plugin reference, so one instance can serve as both executor and tab
 * completer.
 */
public final class CoreCommand implements TabExecutor {
	private final AxoCore plugin;

	public CoreCommand(final AxoCore plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(@NotNull final CommandSender sender, @NotNull final Command cmd, @NotNull final String label, final @NotNull String[] args) {
		if (args.length == 0) {
			// A sender with neither node is passed to require with the admin node. Its boolean
			// result is ignored because the command ends here either way.
			if (!this.canUseCoreCommand(sender)) {
				this.plugin.core().permissions().require(sender, "axocore.command.admin");
				return true;
			}

			this.sendUsage(sender);
			return true;
		}

		// Lowercasing makes subcommands case-insensitive, so "Reload" and "RELOAD" both reach the
		// "reload" branch.
		final String sub = args[0].toLowerCase();
		// Unknown subcommands also need the admin node. A sender holding only the module node who
		// mistypes "modul" is therefore refused instead of being shown the usage.
		final String permission = switch (sub) {
			case "modules", "module" -> "axocore.command.module";
			default -> "axocore.command.admin";
		};
		if (!this.plugin.core().permissions().require(sender, permission)) {
			return true;
		}

		switch (sub) {
			case "reload" -> this.handleReload(sender, args);
			case "modules" -> this.handleModules(sender);
			case "module" -> this.handleModule(sender, args);
			case "migrate" -> this.handleMigrate(sender, args);
			case "respawnselector" -> this.handleRespawnSelector(sender, args);
			// Three aliases share the same handler, and tab completion offers all three.
			case "fixplayer", "fix", "resetdeath" -> this.handleFixPlayer(sender, args);
			case "version" -> {
				final String version = this.plugin.getPluginMeta().getVersion();
				// Players get the localized "general.plugin-version" message with the version
				// passed as a placeholder, while the console gets a fixed sentence.
				if (sender instanceof Player p) {
					MessageUtil.send(p, "general.plugin-version", Map.of("version", version));
				} else {
					sender.sendMessage("La version de AxoCore es " + version);
				}
			}
			default -> this.sendUsage(sender);
		}
		return true;
	}

	private void handleRespawnSelector(final CommandSender sender, final String[] args) {
		// Expects exactly "respawnselector open <player>". Missing words or a different second
		// word only print the usage line.
		if (args.length < 3 || !args[1].equalsIgnoreCase("open")) {
			sender.sendMessage("Uso: /axocore respawnselector open <jugador>");
			return;
		}

		// getPlayerExact needs the full online name, so a partial name such as "Ste" finds nobody.
		final Player target = Bukkit.getPlayerExact(args[2]);
		if (target == null) {
			sender.sendMessage("El jugador no esta conectado: " + args[2]);
			return;
		}

		// gui() can be null, so it is checked before the manager is fetched; either null leads to
		// the same "not available" reply.
		final RespawnSelectorManager selector = this.plugin.gui() == null ? null : this.plugin.gui().getRespawnSelectorManager();
		if (selector == null) {
			sender.sendMessage("El selector de reaparicion no esta disponible.");
			return;
		}

		// A false result means there is no pending selector context for that player, so nothing is
		// opened and the sender is told why.
		if (!selector.openPending(target)) {
			sender.sendMessage("No hay contexto pendiente del selector de reaparicion para " + target.getName() + ".");
			return;
		}

		sender.sendMessage("Selector de reaparicion abierto para " + target.getName() + ".");
	}

	private void handleModules(final CommandSender sender) {
		final ModuleManager modules = this.plugin.initializer().modules();
		if (modules == null) {
			sender.sendMessage("El administrador de modulos no esta disponible.");
			return;
		}

		sender.sendMessage("Modulos de AxoCore:");
		for (final AxoModule module : modules.modules()) {
			// The "system" module is hidden from this listing, just as it is in moduleList.
			if ("system".equals(module.id())) {
				continue;
			}

			// Modules are shown by their config key, not their internal id, so the names match the
			// paths in config.yml.
			final String key = this.plugin.config().moduleConfigKey(module.id());
			final String state = modules.enabled(module.id()) ? "activado" : "desactivado";
			sender.sendMessage("- " + key + ": " + state + " (" + module.commands().size() + " comandos)");
		}
	}

	private void handleModule(final CommandSender sender, final String[] args) {
		final ModuleManager modules = this.plugin.initializer().modules();
		if (modules == null) {
			sender.sendMessage("El administrador de modulos no esta disponible.");
			return;
		}

		if (args.length < 2) {
			this.sendModuleUsage(sender);
			return;
		}

		// User input is normalized to an internal id before lookup. An unknown name yields null
		// and a reply that lists the available config keys.
		final String moduleId = modules.normalizeId(args[1]);
		final AxoModule module = modules.module(moduleId);
		if (module == null) {
			sender.sendMessage("Modulo desconocido: " + args[1] + ". Modulos disponibles: " + this.moduleList(modules));
			return;
		}

		// With only a module name given, the action defaults to status; for example, "/axocore
		// module chat" prints that module's state.
		final String action = args.length > 2 ? args[2].toLowerCase() : "status";
		switch (action) {
			case "status" -> this.sendModuleStatus(sender, modules, module);
			case "enable", "disable" -> {
				// A module that is not manageable rejects both enable and disable, even though the
				// reply only mentions disabling.
				if (!modules.manageable(module.id())) {
					sender.sendMessage("El modulo " + module.id() + " no se puede desactivar.");
					return;
				}

				final boolean enabled = action.equals("enable");
				// The flag is set before reloadModule runs, because that method reloads the config
				// and then rebuilds the module from it.
				this.plugin.config().setModuleEnabled(module.id(), enabled);
				this.reloadModule(module.id());
				final String key = this.plugin.config().moduleConfigKey(module.id());
				sender.sendMessage("Modulo " + key + " " + (enabled ? "activado" : "desactivado") + ".");
				sender.sendMessage("Guardado en config.yml en modulos." + key + ": " + enabled);
			}
			case "reload" -> {
				this.reloadModule(module.id());
				// The enabled state is read after the reload, so it reflects the freshly reloaded
				// config rather than the state before.
				if (modules.enabled(module.id())) {
					sender.sendMessage("Modulo " + this.plugin.config().moduleConfigKey(module.id()) + " recargado.");
				} else {
					sender.sendMessage("El modulo " + this.plugin.config().moduleConfigKey(module.id()) + " esta desactivado. Sus comandos se desregistraron.");
				}
			}
			default -> this.sendModuleUsage(sender);
		}
	}

	private void handleReload(final CommandSender sender, final String[] args) {
		// With no second argument the reload type defaults to "all".
		final String type = args.length > 1 ? args[1].toLowerCase() : "all";

		// Antes de recargar, limpiamos cualquier estado atrapado en el sistema de muerte
		if (this.plugin.death() != null) {
			// This reset runs before the type is checked. Even an unknown type, which only ends in
			// a usage message, still resets stuck players.
			this.plugin.death().resetAllStuckPlayers();
		}

		switch (type) {
			case "config" -> {
				// The "config" reload refreshes config, command config, core, every feature module
				// and GUIs, but not messages or announcements.
				this.plugin.config().reload();
				this.plugin.commandConfig().reload();
				this.plugin.core().reload();
				this.plugin.initializer().reloadFeatureModules();
				this.plugin.gui().reload();
				this.notifyReload(sender, "config");
			}
			case "guis" -> {
				this.plugin.gui().reload();
				this.notifyReload(sender, "guis");
			}
			case "messages" -> {
				this.plugin.lang().reload();
				this.notifyReload(sender, "messages");
			}
			case "announcements" -> {
				this.plugin.announcements().reload();
				this.notifyReload(sender, "announcements");
			}
			// Each alias reloads both config files, then one feature module chosen by
			// normalizeModule; for example, "muerte" becomes "death". Tab completion offers only
			// some of these aliases.
			case "chat", "economy", "home", "homes", "kit", "kits", "teleport", "teleports", "utility", "utilities", "utils", "death", "deaths", "death-system", "deathsystem", "muerte", "moderation", "moderacion", "mod", "bans", "punish", "punishments" -> {
				this.plugin.config().reload();
				this.plugin.commandConfig().reload();
				final String module = this.normalizeModule(type);
				this.plugin.initializer().reloadFeatureModule(module);
				this.plugin.gui().reload();
				// The reply depends on whether the module ended up enabled after the reload.
				this.notifyModuleReloadResult(sender, module);
			}
			case "all" -> {
				this.plugin.config().reload();
				this.plugin.commandConfig().reload();
				this.plugin.lang().reload();
				this.plugin.core().reload();
				this.plugin.initializer().reloadFeatureModules();
				this.plugin.gui().reload();
				this.plugin.announcements().reload();
				this.notifyReload(sender, "all");
			}
			default -> {
				// Players see the general usage message, while the console is told which reload
				// types exist.
				if (sender instanceof Player) {
					this.sendUsage(sender);
				} else {
					sender.sendMessage("Tipo de recarga desconocido. Usa: all, config, messages, guis, announcements, chat, economy, home, kit, teleport, utility o death.");
				}
			}
		}
	}

	private void handleFixPlayer(final CommandSender sender, final String[] args) {

		Player target;
		// A name argument picks that online player. Without one the sender fixes itself, so the
		// console must always name a target.
		if (args.length > 1) {
			target = Bukkit.getPlayerExact(args[1]);
			if (target == null) {
				sender.sendMessage("El jugador " + args[1] + " no esta conectado.");
				return;
			}
		} else {
			if (!(sender instanceof Player p)) {
				sender.sendMessage("Uso: /axocore fixplayer <jugador>");
				return;
			}

			target = p;
		}

		// Reseteo a traves del sistema de muerte
		if (this.plugin.death() != null) {
			// When the death system is present, the whole reset is left to it; the manual branch
			// below only applies when it is absent.
			this.plugin.death().resetPlayer(target);
		} else {
			// Restablecimiento manual si el sistema de muerte no esta disponible
			target.closeInventory();
			target.setInvisible(false);
			target.setInvulnerable(false);
			// Only adventure mode is switched to survival. Creative and spectator players keep
			// their mode.
			if (target.getGameMode() == GameMode.ADVENTURE) {
				target.setGameMode(GameMode.SURVIVAL);
			}
		}

		sender.sendMessage("Se ha restablecido al jugador " + target.getName() + " a su estado normal (Survival, visible, vulnerable).");
		// The target gets its own notice only when it is not the sender, so a player fixing itself
		// receives one message.
		if (target.isOnline() && !target.equals(sender)) {
			target.sendMessage("Tu estado de jugador ha sido restablecido a la normalidad.");
		}
	}

	private void handleMigrate(final CommandSender sender, final String[] args) {
		// Source plugin and action are both required, so "migrate essentials" alone prints the
		// usage.
		if (args.length < 3) {
			this.sendMigrateUsage(sender);
			return;
		}
		final String sourcePlugin = args[1].toLowerCase();
		final String action = args[2].toLowerCase();
		// The flag may appear anywhere from the fourth argument on. The remaining words are joined
		// with spaces into the path, so "start --overwrite old data" gives overwrite true and path
		// "old data".
		final boolean overwrite = this.hasFlag(args, 3, "--overwrite");
		final String path = this.joinArgsWithoutFlags(args, 3, "--overwrite");
		switch (sourcePlugin) {
			case "playerkits2", "playerkits" -> {
				// A new migrator is built on each call. scan always reports with write and
				// overwrite false, while start passes the parsed overwrite flag through to both
				// migrate and the report.
				final PlayerKits2Migrator migrator = new PlayerKits2Migrator(this.plugin);
				switch (action) {
					case "scan" -> this.sendMigrationReport(sender, migrator.scan(path), false, false);
					case "start" -> this.sendMigrationReport(sender, migrator.migrate(path, overwrite), true, overwrite);
					default -> this.sendMigrateUsage(sender);
				}
			}
			case "essentials", "essentialsx" -> {
				final EssentialsMigrator migrator = new EssentialsMigrator(this.plugin);
				switch (action) {
					case "scan" -> this.sendEssentialsReport(sender, migrator.scan(path), false, false);
					case "start" -> this.sendEssentialsReport(sender, migrator.migrate(path, overwrite), true, overwrite);
					default -> this.sendMigrateUsage(sender);
				}
			}
			case "sethome" -> {
				final SetHomeMigrator migrator = new SetHomeMigrator(this.plugin);
				switch (action) {
					case "scan" -> this.sendSetHomeReport(sender, migrator.scan(path), false, false);
					case "start" -> this.sendSetHomeReport(sender, migrator.migrate(path, overwrite), true, overwrite);
					default -> this.sendMigrateUsage(sender);
				}
			}
			default -> this.sendMigrateUsage(sender);
		}
	}

	private void notifyReload(final CommandSender sender, final String moduleKey) {
		// Players get the module name translated from "general.module.<key>". The console looks up
		// the same key but falls back to the raw key, such as "config", when no translation
		// exists.
		if (sender instanceof Player p) {
			final String translatedModule = String.valueOf(this.plugin.lang().get("general.module." + moduleKey));
			MessageUtil.send(p, "general.plugin-reloaded", Map.of("module", translatedModule));
		} else {
			final String module = String.valueOf(this.plugin.lang().get("general.module." + moduleKey, moduleKey));
			sender.sendMessage(module + " recargado correctamente.");
		}
	}

	private void notifyModuleReloadResult(final CommandSender sender, final String moduleKey) {
		final ModuleManager modules = this.plugin.initializer().modules();
		// When the module manager is unavailable, the check is skipped and the normal success
		// message is sent.
		if (modules != null && !modules.enabled(moduleKey)) {
			final String key = this.plugin.config().moduleConfigKey(moduleKey);
			sender.sendMessage("El modulo " + key + " esta desactivado. Los comandos de AxoCore para este modulo se desregistraron.");
			return;
		}

		this.notifyReload(sender, moduleKey);
	}

	private void sendUsage(final CommandSender sender) {
		if (sender instanceof Player p) {
			MessageUtil.send(p, "general.plugin-usage", Map.of());
		} else {
			sender.sendMessage("Uso: /axocore <reload [modulo]|modules|module <id> <enable|disable|reload|status>|migrate <essentials|sethome|playerkits2> <scan|start>|respawnselector open <jugador>|version>");
		}
	}

	private void sendModuleUsage(final CommandSender sender) {
		sender.sendMessage("Uso: /axocore module <chat|economy|teleport|home|kits|utility|death> <enable|disable|reload|status>");
	}

	private void sendMigrateUsage(final CommandSender sender) {
		sender.sendMessage("Uso: /axocore migrate <essentials|sethome|playerkits2> <scan|start> [--overwrite] [ruta]");
	}

	/**
	 * Optional lines appear only when their count is above zero, and the write flag chooses
	 * between the migration totals and the scan-only hint.
	 */
	private void sendMigrationReport(final CommandSender sender, final PlayerKits2Migrator.Report report, final boolean write, final boolean overwrite) {
		sender.sendMessage((write ? "Migracion" : "Escaneo") + " PlayerKits2:");
		sender.sendMessage("- Origen: " + report.sourceFolder().getPath());
		sender.sendMessage("- Destino: " + report.targetFolder().getPath());
		sender.sendMessage("- Archivos: " + report.kitFiles() + " encontrados, " + report.valid() + " validos, " + report.failed() + " con error.");
		sender.sendMessage("- Items detectados: " + report.items() + ".");
		if (report.withRequirements() > 0) {
			sender.sendMessage("- Kits con requisitos de compra detectados: " + report.withRequirements() + ".");
		}
		if (report.menuPositions() > 0) {
			sender.sendMessage("- Posiciones de menu detectadas: " + report.menuPositions() + " en " + report.menuFiles() + " menus.");
		}
		if (report.existing() > 0) {
			sender.sendMessage("- Kits que ya existen en AxoCore: " + report.existing() + (overwrite ? " (se reemplazan)." : " (usa --overwrite para reemplazarlos)."));
		}
		if (write) {
			sender.sendMessage("- Migrados: " + report.migrated() + ". Omitidos por existir: " + report.skippedExisting() + ". Menus actualizados: " + report.menusChanged() + ". Agregados al menu: " + report.menuAdded() + ".");
		} else {
			sender.sendMessage("- Esto fue solo un escaneo. Usa /axocore migrate playerkits2 start [ruta] para migrar.");
		}
		final List<String> warnings = report.warnings();
		if (!warnings.isEmpty()) {
			// At most six warnings are printed. With ten warnings, six lines appear, followed by
			// "+4 avisos mas".
			final int limit = Math.min(6, warnings.size());
			sender.sendMessage("- Avisos:");
			for (int i = 0; i < limit; i++) {
				sender.sendMessage("  * " + warnings.get(i));
			}
			if (warnings.size() > limit) {
				sender.sendMessage("  * +" + (warnings.size() - limit) + " avisos mas.");
			}
		}
	}

	/**
	 * Prints the Essentials report, laid out like the PlayerKits2 report but with per-category
	 * found and migrated counts.
	 */
	private void sendEssentialsReport(final CommandSender sender, final EssentialsMigrator.Report report, final boolean write, final boolean overwrite) {
		sender.sendMessage((write ? "Migracion" : "Escaneo") + " Essentials / EssentialsX:");
		sender.sendMessage("- Origen: " + report.sourceFolder().getPath());
		sender.sendMessage("- Userdata: " + report.userdataFiles() + " archivos, " + report.validUsers() + " validos.");
		sender.sendMessage("- Balances encontrados: " + report.balancesFound() + ".");
		sender.sendMessage("- Casas (Homes) encontradas: " + report.homesFound() + ".");
		sender.sendMessage("- Warps encontrados: " + report.warpsFound() + ".");
		sender.sendMessage("- Kits encontrados: " + report.kitsFound() + ".");
		sender.sendMessage("- Precios Worth encontrados: " + report.worthItemsFound() + ".");
		if (write) {
			sender.sendMessage("- Migrados: " + report.usersMigrated() + " usuarios, " + report.homesMigrated() + " casas, " + report.warpsMigrated() + " warps, " + report.kitsMigrated() + " kits, " + report.worthItemsMigrated() + " precios worth.");
		} else {
			sender.sendMessage("- Esto fue solo un escaneo. Usa /axocore migrate essentials start [ruta] para migrar.");
		}
		final List<String> warnings = report.warnings();
		if (!warnings.isEmpty()) {
			// Uses the same six-warning cap as the other reports.
			final int limit = Math.min(6, warnings.size());
			sender.sendMessage("- Avisos:");
			for (int i = 0; i < limit; i++) {
				sender.sendMessage("  * " + warnings.get(i));
			}
			if (warnings.size() > limit) {
				sender.sendMessage("  * +" + (warnings.size() - limit) + " avisos mas.");
			}
		}
	}

	/**
	 * Reports a single source file rather than a folder. Missing-world and existing-home lines
	 * appear only when their counts are positive.
	 */
	private void sendSetHomeReport(final CommandSender sender, final SetHomeMigrator.Report report, final boolean write, final boolean overwrite) {
		sender.sendMessage((write ? "Migracion" : "Escaneo") + " SetHome:");
		sender.sendMessage("- Archivo origen: " + report.sourceFile().getPath());
		sender.sendMessage("- Jugadores encontrados: " + report.playersFound() + ".");
		sender.sendMessage("- Total de casas: " + report.totalHomes() + " (" + report.validHomes() + " validas).");
		if (report.missingWorld() > 0) {
			sender.sendMessage("- Casas con mundo no cargado: " + report.missingWorld() + ".");
		}
		if (report.existingHomes() > 0) {
			sender.sendMessage("- Casas que ya existen en AxoCore: " + report.existingHomes() + (overwrite ? " (se reemplazan)." : " (usa --overwrite para reemplazarlas)."));
		}
		if (write) {
			sender.sendMessage("- Migradas exitosamente: " + report.migratedHomes() + ". Omitidas por existir: " + report.skippedHomes() + ".");
		} else {
			sender.sendMessage("- Esto fue solo un escaneo. Usa /axocore migrate sethome start [ruta] para migrar.");
		}
		final List<String> warnings = report.warnings();
		if (!warnings.isEmpty()) {
			// Uses the same six-warning cap as the other reports.
			final int limit = Math.min(6, warnings.size());
			sender.sendMessage("- Avisos:");
			for (int i = 0; i < limit; i++) {
				sender.sendMessage("  * " + warnings.get(i));
			}
			if (warnings.size() > limit) {
				sender.sendMessage("  * +" + (warnings.size() - limit) + " avisos mas.");
			}
		}
	}

	private void sendModuleStatus(final CommandSender sender, final ModuleManager modules, final AxoModule module) {
		final String key = this.plugin.config().moduleConfigKey(module.id());
		// The reply points to the config path modulos.<key>, which is where enable and disable
		// store the flag.
		final String state = modules.enabled(module.id()) ? "activado" : "desactivado";
		sender.sendMessage("El modulo " + key + " esta " + state + ". Ruta de config: modulos." + key);
	}

	/**
	 * This is the shared sequence behind enable, disable and reload in the module subcommand. Both
	 * config files are reloaded before the single feature module and the GUIs, and unlike "all" it
	 * reloads neither messages nor announcements.
	 */
	private void reloadModule(final String moduleId) {
		this.plugin.config().reload();
		this.plugin.commandConfig().reload();
		this.plugin.initializer().reloadFeatureModule(moduleId);
		this.plugin.gui().reload();
	}

	private String moduleList(final ModuleManager modules) {
		// Relies on List.toString for the bracketed form, so chat and economy print as "[chat,
		// economy]".
		return modules.modules().stream()
				.filter(module -> !"system".equals(module.id()))
				.map(module -> this.plugin.config().moduleConfigKey(module.id()))
				.toList()
				.toString();
	}

	private boolean canUseCoreCommand(final CommandSender sender) {
		// Either node is enough to see the usage; each subcommand then checks its own node.
		return sender.hasPermission("axocore.command.admin") || sender.hasPermission("axocore.command.module");
	}

	@Override
	public List<String> onTabComplete(@NotNull final CommandSender sender, @NotNull final Command cmd, @NotNull final String label, final @NotNull String[] args) {
		// Suggestions are filtered by the sender's nodes, so a sender with only the module node
		// sees only "modules" and "module" at the first position.
		final boolean admin = sender.hasPermission("axocore.command.admin");
		final boolean moduleAdmin = sender.hasPermission("axocore.command.module");
		if (args.length == 1) {
			final List<String> base = new ArrayList<>();
			if (admin) {
				base.addAll(List.of("reload", "migrate", "respawnselector", "fixplayer", "fix", "resetdeath", "version"));
			}
			if (moduleAdmin) {
				base.addAll(List.of("modules", "module"));
			}
			return TabCompleteUtil.complete(args[0], base);
		}
		// Each later branch matches a single subcommand and argument position, and anything
		// unmatched falls through to an empty list.
		if (admin && args.length == 2 && (args[0].equalsIgnoreCase("fixplayer") || args[0].equalsIgnoreCase("fix") || args[0].equalsIgnoreCase("resetdeath"))) {
			return TabCompleteUtil.onlinePlayers(sender, args[1]);
		}
		if (admin && args.length == 2 && args[0].equalsIgnoreCase("reload")) {
			return TabCompleteUtil.complete(args[1], List.of("all", "config", "guis", "messages", "announcements", "chat", "economy", "home", "homes", "kit", "kits", "teleport", "teleports", "utility", "utilities", "death", "deaths", "moderation"));
		}
		if (admin && args.length == 2 && args[0].equalsIgnoreCase("respawnselector")) {
			return TabCompleteUtil.complete(args[1], List.of("open"));
		}
		if (admin && args.length == 3 && args[0].equalsIgnoreCase("respawnselector") && args[1].equalsIgnoreCase("open")) {
			return TabCompleteUtil.onlinePlayers(sender, args[2]);
		}
		if (admin && args[0].equalsIgnoreCase("migrate")) {
			if (args.length == 2) {
				return TabCompleteUtil.complete(args[1], List.of("essentials", "sethome", "playerkits2"));
			}
			if (args.length == 3) {
				return TabCompleteUtil.complete(args[2], List.of("scan", "start"));
			}
			// "--overwrite" is suggested only after "start" and only as the fourth argument. A
			// path typed before it gets no suggestion.
			if (args.length == 4 && args[2].equalsIgnoreCase("start")) {
				return TabCompleteUtil.complete(args[3], List.of("--overwrite"));
			}
		}
		if (moduleAdmin && args.length == 2 && args[0].equalsIgnoreCase("module")) {
			// Suggested module names are passed on to normalizeId, so they do not need to match
			// the aliases accepted by reload.
			return TabCompleteUtil.complete(args[1], List.of("chat", "economy", "teleport", "home", "kits", "utility", "death", "trash", "afkzone", "moderation"));
		}
		if (moduleAdmin && args.length == 3 && args[0].equalsIgnoreCase("module")) {
			return TabCompleteUtil.complete(args[2], List.of("enable", "disable", "reload", "status"));
		}
		return List.of();
	}

	/**
	 * Matches case-insensitively, so "--OVERWRITE" counts. A start index at or past the end
	 * returns false.
	 */
	private boolean hasFlag(final String[] args, final int from, final String flag) {
		for (int i = from; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(flag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops every argument equal to any flag and keeps the rest in order. With no remaining words
	 * the result is an empty string.
	 */
	private String joinArgsWithoutFlags(final String[] args, final int from, final String... flags) {
		final List<String> result = new ArrayList<>();
		for (int i = from; i < args.length; i++) {
			boolean skip = false;
			for (final String flag : flags) {
				if (args[i].equalsIgnoreCase(flag)) {
					skip = true;
					break;
				}
			}
			if (!skip) {
				result.add(args[i]);
			}
		}
		return String.join(" ", result).trim();
	}

	private String normalizeModule(final String module) {
		// Maps reload aliases to the module names used by reloadFeatureModule and moduleConfigKey.
		// Any other name passes through lowercased, so "chat" stays "chat".
		return switch (module.toLowerCase()) {
			case "homes" -> "home";
			case "kits" -> "kit";
			case "teleports" -> "teleport";
			case "utilities", "utils" -> "utility";
			case "deaths", "death-system", "deathsystem", "muerte" -> "death";
			case "mod", "moderacion", "punishments", "punish", "bans" -> "moderation";
			default -> module.toLowerCase();
		};
	}
}
