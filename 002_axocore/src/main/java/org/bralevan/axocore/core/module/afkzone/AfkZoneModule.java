/*
 * Wires the AFK-zone feature into the plugin's module lifecycle. enable() installs a fresh
 * AfkZoneManager on the plugin and, when a GUI service exists, registers its menu. The manager
 * reference held by the plugin is the shared state: registerListeners(), reload() and disable()
 * each branch on whether it is null. disable() shuts the manager down and clears that reference,
 * so a later reload() goes through enable() again instead of reusing the old manager.
 */
package org.bralevan.axocore.core.module.afkzone;

import java.util.List;

import org.bralevan.axocore.core.gui.afkzone.AfkZoneMenuManager;
import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.afkzone.command.AfkZoneCommand;

public final class AfkZoneModule implements AxoModule {

    public static final List<String> COMMANDS = List.of("afkzone");

    @Override
    public String id() {
        return "afkzone";
    }

    @Override
    public List<String> commands() {
        return COMMANDS;
    }

    @Override
    public void enable(ModuleContext context) {
        // Each call builds a new manager and replaces whatever the plugin held, so calling
        // enable() twice without disable() drops the first instance without its onDisable().
        context.plugin().setAfkZoneManager(new AfkZoneManager(context.plugin()));
        if (context.plugin().gui() != null) {
            // Without a GUI service no "afkzone" menu is registered, and AfkZoneCommand's menu
            // subcommand then reports it as unavailable.
            context.plugin().gui().reg("afkzone", new AfkZoneMenuManager(context.plugin()));
        }
    }

    @Override
    public void registerCommands(ModuleContext context) {
        context.commands().register("afkzone", new AfkZoneCommand(context.plugin()));
    }

    @Override
    public void registerListeners(ModuleContext context) {
        // afkzone() is null while the module is disabled; reload() registers them once enabled.
        if (context.plugin().afkzone() != null) {
            context.plugin().afkzone().registerListeners();
        }
    }

    @Override
    public void reload(ModuleContext context) {
        // A null manager means disable() ran or enable() never did, so reload rebuilds it and
        // registers the new manager's listeners.
        if (context.plugin().afkzone() == null) {
            enable(context);
            registerListeners(context);
        } else {
            context.plugin().afkzone().reload();
        }
    }

    @Override
    public void disable(ModuleContext context) {
        if (context.plugin().afkzone() != null) {
            context.plugin().afkzone().onDisable();
        }
        // The reference is cleared even when it was already null, which leaves the plugin in the
        // state that reload() treats as disabled.
        context.plugin().setAfkZoneManager(null);
    }
}
