/*
 * Wires the utility feature set into the module system: it declares the command names it owns,
 * creates the UtilityManager on the plugin when enabled, binds each command name to its executor,
 * and hooks a WorldGuard listener only when that plugin is running. The manager stored on the
 * plugin is the shared state. enable sets it, disable clears it to null, and reload either
 * rebuilds it or asks the existing one to reload. The workstation commands reuse one
 * VirtualGuiCommand class, each given its own name and a callback that opens the matching screen.
 */
package org.bralevan.axocore.core.module.utility;

import java.util.List;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.utility.command.AfkCommand;
import org.bralevan.axocore.core.module.utility.command.AnnounceToggleCommand;
import org.bralevan.axocore.core.module.utility.command.AnnouncementCommand;
import org.bralevan.axocore.core.module.utility.command.BackCommand;
import org.bralevan.axocore.core.module.utility.command.BlockCommand;
import org.bralevan.axocore.core.module.utility.command.ClearInventoryCommand;
import org.bralevan.axocore.core.module.utility.command.DelWarpCommand;
import org.bralevan.axocore.core.module.utility.command.EnderchestCommand;
import org.bralevan.axocore.core.module.utility.command.FeedCommand;
import org.bralevan.axocore.core.module.utility.command.FlyCommand;
import org.bralevan.axocore.core.module.utility.command.GamemodeCommand;
import org.bralevan.axocore.core.module.utility.command.GiveCommand;
import org.bralevan.axocore.core.module.utility.command.GodCommand;
import org.bralevan.axocore.core.module.utility.command.HatCommand;
import org.bralevan.axocore.core.module.utility.command.HealCommand;
import org.bralevan.axocore.core.module.utility.command.InvseeCommand;
import org.bralevan.axocore.core.module.utility.command.KillCommand;
import org.bralevan.axocore.core.module.utility.command.KillallCommand;
import org.bralevan.axocore.core.module.utility.command.NickCommand;
import org.bralevan.axocore.core.module.utility.command.PlayerTimeCommand;
import org.bralevan.axocore.core.module.utility.command.PlayerWeatherCommand;
import org.bralevan.axocore.core.module.utility.command.RepairCommand;
import org.bralevan.axocore.core.module.utility.command.SetSpawnCommand;
import org.bralevan.axocore.core.module.utility.command.SetWarpCommand;
import org.bralevan.axocore.core.module.utility.command.SpawnCommand;
import org.bralevan.axocore.core.module.utility.command.SpeedCommand;
import org.bralevan.axocore.core.module.utility.command.TempFlyCommand;
import org.bralevan.axocore.core.module.utility.command.TimeCommand;
import org.bralevan.axocore.core.module.utility.command.UnblockCommand;
import org.bralevan.axocore.core.module.utility.command.VirtualGuiCommand;
import org.bralevan.axocore.core.module.utility.command.WarpCommand;
import org.bralevan.axocore.core.module.utility.command.WeatherCommand;
import org.bralevan.axocore.listener.hook.WorldGuardListener;
import org.bukkit.Bukkit;

public final class UtilityModule implements AxoModule {

    /**
     * Command names this module claims through commands(). Every name here is registered in
     * registerCommands, so a new command must be added in both places with the same spelling.
     */
    public static final List<String> COMMANDS = List.of(
            "spawn",
            "setspawn",
            "warp",
            "setwarp",
            "delwarp",
            "block",
            "unblock",
            "clearinventory",
            "feed",
            "heal",
            "time",
            "weather",
            "gamemode",
            "kill",
            "afk",
            "god",
            "speed",
            "fly",
            "repair",
            "enderchest",
            "invsee",
            "give",
            "back",
            "announcement",
            "announcetoggle",
            "pweather",
            "ptime",
            "nick",
            "craftingtable",
            "anvil",
            "cartography",
            "loom",
            "smithingtable",
            "stonecutter",
            "grindstone",
            "hat",
            "killall",
            "tempfly"
    );

    @Override
    public String id() {
        return "utility";
    }

    @Override
    public List<String> commands() {
        // Returns the shared list itself; List.of makes it unmodifiable, so callers cannot alter
        // it.
        return COMMANDS;
    }

    @Override
    public void enable(ModuleContext context) {
        // A fresh manager replaces any earlier one; reload relies on this to recreate it after
        // disable has set it to null.
        context.plugin().setUtilityManager(new UtilityManager(context.plugin()));
    }

    /**
     * Each register call ties a name from COMMANDS to a new executor built from the plugin. The
     * enderchest and invsee executors also receive plugin.gui() as a second argument.
     */
    @Override
    public void registerCommands(ModuleContext context) {
        context.commands().register("spawn", new SpawnCommand(context.plugin()));
        context.commands().register("setspawn", new SetSpawnCommand(context.plugin()));
        context.commands().register("warp", new WarpCommand(context.plugin()));
        context.commands().register("setwarp", new SetWarpCommand(context.plugin()));
        context.commands().register("delwarp", new DelWarpCommand(context.plugin()));
        context.commands().register("block", new BlockCommand(context.plugin()));
        context.commands().register("unblock", new UnblockCommand(context.plugin()));
        context.commands().register("clearinventory", new ClearInventoryCommand(context.plugin()));
        context.commands().register("feed", new FeedCommand(context.plugin()));
        context.commands().register("heal", new HealCommand(context.plugin()));
        context.commands().register("time", new TimeCommand(context.plugin()));
        context.commands().register("weather", new WeatherCommand(context.plugin()));
        context.commands().register("gamemode", new GamemodeCommand(context.plugin()));
        context.commands().register("kill", new KillCommand(context.plugin()));
        context.commands().register("afk", new AfkCommand(context.plugin()));
        context.commands().register("god", new GodCommand(context.plugin()));
        context.commands().register("speed", new SpeedCommand(context.plugin()));
        context.commands().register("fly", new FlyCommand(context.plugin()));
        context.commands().register("repair", new RepairCommand(context.plugin()));
        context.commands().register("enderchest", new EnderchestCommand(context.plugin(), context.plugin().gui()));
        context.commands().register("invsee", new InvseeCommand(context.plugin(), context.plugin().gui()));
        context.commands().register("give", new GiveCommand(context.plugin()));
        context.commands().register("hat", new HatCommand(context.plugin()));
        context.commands().register("back", new BackCommand(context.plugin()));
        context.commands().register("announcement", new AnnouncementCommand(context.plugin()));
        context.commands().register("announcetoggle", new AnnounceToggleCommand(context.plugin()));
        context.commands().register("pweather", new PlayerWeatherCommand(context.plugin()));
        context.commands().register("ptime", new PlayerTimeCommand(context.plugin()));
        context.commands().register("nick", new NickCommand(context.plugin()));
        context.commands().register("killall", new KillallCommand(context.plugin()));
        context.commands().register("tempfly", new TempFlyCommand(context.plugin()));
        // The seven workstation commands share VirtualGuiCommand and differ only by name and by
        // the lambda run for the player. Each open call passes a null location with force set to
        // true, so the screen opens without a matching block being present.
        context.commands().register("craftingtable", new VirtualGuiCommand(
                context.plugin(),
                "craftingtable",
                player -> player.openWorkbench(null, true)
        ));
        context.commands().register("anvil", new VirtualGuiCommand(
                context.plugin(),
                "anvil",
                player -> player.openAnvil(null, true)
        ));
        context.commands().register("cartography", new VirtualGuiCommand(
                context.plugin(),
                "cartography",
                player -> player.openCartographyTable(null, true)
        ));
        context.commands().register("loom", new VirtualGuiCommand(
                context.plugin(),
                "loom",
                player -> player.openLoom(null, true)
        ));
        context.commands().register("smithingtable", new VirtualGuiCommand(
                context.plugin(),
                "smithingtable",
                player -> player.openSmithingTable(null, true)
        ));
        context.commands().register("stonecutter", new VirtualGuiCommand(
                context.plugin(),
                "stonecutter",
                player -> player.openStonecutter(null, true)
        ));
        context.commands().register("grindstone", new VirtualGuiCommand(
                context.plugin(),
                "grindstone",
                player -> player.openGrindstone(null, true)
        ));
    }

    @Override
    public void registerListeners(ModuleContext context) {
        // The listener is only built when WorldGuard is enabled; otherwise the method returns and
        // nothing is registered.
        if (!Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
            return;
        }
        // Catches Throwable rather than Exception, so linkage errors such as NoClassDefFoundError
        // raised while building the hook are also caught. The failure is logged as a warning and
        // module setup carries on.
        try {
            Bukkit.getPluginManager().registerEvents(new WorldGuardListener(context.plugin()), context.plugin());
            context.plugin().getLogger().info("Hook de proteccion de vuelo de WorldGuard registrado correctamente.");
        } catch (Throwable t) {
            context.plugin().getLogger().warning("No se pudo inicializar WorldGuardListener aunque el plugin esta activado.");
        }
    }

    @Override
    public void reload(ModuleContext context) {
        // A null manager means the module was disabled or never enabled, so reload falls back to a
        // full enable instead of calling reload on nothing.
        if (context.plugin().utility() == null) {
            enable(context);
        } else {
            context.plugin().utility().reload();
        }
    }

    @Override
    public void disable(ModuleContext context) {
        // Clearing the manager leaves plugin.utility() returning null, which is the case reload
        // checks for.
        context.plugin().setUtilityManager(null);
    }
}
