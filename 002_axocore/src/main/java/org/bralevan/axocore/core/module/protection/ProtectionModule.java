/*
 * Wires the protection module into the plugin. enable builds a ProtectionManager and stores it on
 * the plugin, and registerListeners reads that stored manager back to register one
 * ProtectionListener, so enable must run first. The module adds no commands.
 */
package org.bralevan.axocore.core.module.protection;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.protection.listener.ProtectionListener;

public final class ProtectionModule implements AxoModule {
    @Override
    public String id() {
        return "protection";
    }

    @Override
    public java.util.List<String> commands() {
        return java.util.List.of();
    }

    @Override
    public void enable(ModuleContext context) {
        ProtectionManager manager = new ProtectionManager(context.plugin());
        context.plugin().setProtectionManager(manager);
    }

    @Override
    public void registerCommands(ModuleContext context) {}

    @Override
    public void registerListeners(ModuleContext context) {
        // If no manager has been stored, no listener is registered.
        ProtectionManager manager = context.plugin().protection();
        if (manager != null) {
            org.bukkit.Bukkit.getPluginManager().registerEvents(new ProtectionListener(context.plugin(), manager), context.plugin());
        }
    }

    @Override
    public void reload(ModuleContext context) {
        // A manager is built only when none is stored; an existing one is kept as is.
        if (context.plugin().protection() == null) {
            enable(context);
        }
    }

    @Override
    public void disable(ModuleContext context) {
        // Clears the plugin's reference to the manager.
        context.plugin().setProtectionManager(null);
    }
}
