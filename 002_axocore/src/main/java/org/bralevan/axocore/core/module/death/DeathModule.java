/*
 * Hooks the death system into the module lifecycle. It creates a DeathManager on the plugin and
 * registers the respawn listener. It reloads or rebuilds the manager, and shuts it down before
 * clearing it.
 */
package org.bralevan.axocore.core.module.death;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bukkit.Bukkit;

public final class DeathModule implements AxoModule {

    @Override public String id() { return "death"; }

    @Override
    public void enable(ModuleContext context) {
        context.plugin().setDeathManager(new DeathManager(context.plugin()));
    }

    @Override
    public void registerListeners(ModuleContext context) {
        Bukkit.getPluginManager().registerEvents(new DeathRespawnListener(context.plugin()), context.plugin());
    }

    @Override
    public void reload(ModuleContext context) {
        // A cleared manager is rebuilt instead of being reloaded.
        if (context.plugin().death() == null) {
            enable(context);
            return;
        }
        context.plugin().death().reload();
    }

    @Override
    public void disable(ModuleContext context) {
        // Shutdown runs before the reference is dropped, so the manager can finish its own
        // cleanup.
        if (context.plugin().death() != null) context.plugin().death().shutdown();
        context.plugin().setDeathManager(null);
    }
}
