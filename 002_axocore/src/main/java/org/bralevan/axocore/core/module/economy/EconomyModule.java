/*
 * Plugs the economy feature into the module lifecycle: it reads the config switch, creates or
 * clears the plugin's EconomyManager, binds five commands and publishes a Vault economy service.
 * enable and reload both cache the command list first, then either clear the manager and
 * unregister the commands, or set up a manager and register Vault; reload also registers the
 * commands again. Vault registration needs the manager to be set already, and it runs again
 * whenever a plugin named Vault enables later. After the legacy provider is registered, a
 * reflective proxy is also offered for a newer Vault interface if one of its class names loads.
 */
package org.bralevan.axocore.core.module.economy;

import java.util.List;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.economy.command.BalanceCommand;
import org.bralevan.axocore.core.module.economy.command.EcoCommand;
import org.bralevan.axocore.core.module.economy.command.PayCommand;
import org.bralevan.axocore.core.module.economy.command.PayToggleCommand;
import org.bralevan.axocore.core.module.economy.command.SellCommand;
import org.bralevan.axocore.core.module.economy.service.EconomyProvider;

public final class EconomyModule implements AxoModule {
   /**
    * These names feed commands(), cacheCommands and unregisterCommands, so they must match the
    * names passed to register in registerCommands.
    */
   public static final List<String> COMMANDS = List.of("eco", "balance", "pay", "paytoggle", "sell");

   @Override
   public String id() {
      return "economy";
   }

   @Override
   public java.util.List<String> commands() {
      return COMMANDS;
   }

   @Override
   public boolean enabled(ModuleContext context) {
      return this.economyEnabled(context);
   }

   @Override
   public void enable(ModuleContext context) {
      context.commands().cacheCommands(COMMANDS);
      if (!this.economyEnabled(context)) {
         // With economy off, the manager is cleared and the command names are released, and no
         // Vault service is registered.
         context.plugin().setEconomyManager(null);
         context.commands().unregisterCommands(COMMANDS);
         context.plugin().getLogger().info("El modulo de economia de AxoCore esta desactivado. Se liberaron los comandos de economia y el proveedor Vault.");
         return;
      }

      // The manager must be set before registerVault, which otherwise logs a warning and returns
      // without registering anything.
      context.plugin().setEconomyManager(new EconomyManager(context.plugin()));
      this.registerVault(context);
   }

   @Override
   public void registerCommands(ModuleContext context) {
      // The same config guard appears in registerListeners, so a disabled economy registers
      // neither commands nor the Vault listener.
      if (!this.economyEnabled(context)) {
         return;
      }
      context.commands().register("eco", new EcoCommand(context.plugin()));
      context.commands().register("balance", new BalanceCommand(context.plugin()));
      context.commands().register("pay", new PayCommand(context.plugin()));
      context.commands().register("paytoggle", new PayToggleCommand(context.plugin()));
      context.commands().register("sell", new SellCommand(context.plugin(), context.plugin().gui()));
   }

   @Override
   public void reload(ModuleContext context) {
      context.commands().cacheCommands(COMMANDS);
      // This runs before the config check, so turning economy off in the config also removes the
      // Vault hook on reload.
      this.unregisterVault(context);
      if (!this.economyEnabled(context)) {
         context.plugin().setEconomyManager(null);
         context.commands().unregisterCommands(COMMANDS);
         context.plugin().getLogger().info("El modulo de economia de AxoCore esta desactivado. Se liberaron los comandos de economia y el proveedor Vault.");
         return;
      }

      // An existing manager is reloaded in place, and a new one is built only when none exists,
      // for example when economy was off at startup.
      if (context.plugin().economy() == null) {
         context.plugin().setEconomyManager(new EconomyManager(context.plugin()));
      } else {
         context.plugin().economy().reload();
      }
      this.registerCommands(context);
      this.registerVault(context);
      context.plugin().getLogger().info("El modulo de economia de AxoCore esta activado.");
   }

   @Override
   public void disable(ModuleContext context) {
      this.unregisterVault(context);
      context.plugin().setEconomyManager(null);
   }

   /**
    * A null config counts as disabled.
    */
   private boolean economyEnabled(ModuleContext context) {
      return context.plugin().config() != null && context.plugin().config().economyEnabled();
   }

   @Override
   public void registerListeners(ModuleContext context) {
      if (!this.economyEnabled(context)) {
         return;
      }

      // The listener handles Vault enabling after this plugin, so the hook can still be registered
      // late; the plugin name is compared case-insensitively.
      org.bukkit.Bukkit.getPluginManager().registerEvents(new org.bukkit.event.Listener() {
         @org.bukkit.event.EventHandler
         public void onPluginEnable(org.bukkit.event.server.PluginEnableEvent event) {
            if (event.getPlugin().getName().equalsIgnoreCase("Vault")) {
               EconomyModule.this.registerVault(context);
            }
         }
      }, context.plugin());
   }

   private void registerVault(ModuleContext context) {
      if (context.plugin().economy() == null) {
         context.plugin().getLogger().warning("La economia esta activada en la config, pero EconomyManager no esta disponible.");
         return;
      }

      // When no plugin named Vault is loaded, nothing is registered and nothing is logged.
      if (context.plugin().getServer().getPluginManager().getPlugin("Vault") != null) {
         try {
            // Clearing earlier registrations first keeps repeated calls from enable, reload and
            // the Vault enable event from stacking providers.
            this.unregisterVault(context);
            EconomyProvider provider = new EconomyProvider(context.plugin(), context.plugin().economy());
            // Highest priority makes the services manager prefer this provider over lower-priority
            // economy providers.
            context.plugin().getServer().getServicesManager().register(net.milkbowl.vault.economy.Economy.class, provider, context.plugin(), org.bukkit.plugin.ServicePriority.Highest);
            context.plugin().getLogger().info("Hook de Vault registrado correctamente");

            this.tryRegisterVault2(context, provider);
         } catch (Throwable t) {
            context.plugin().getLogger().warning("Vault detectado, pero no se pudo registrar el proveedor de economia: " + t.getMessage());
         }
      }
   }

   private void tryRegisterVault2(ModuleContext context, EconomyProvider legacyProvider) {
      // The names are tried in order, and the break after a successful registration means only the
      // first name that loads is used.
      String[] possibleClasses = {
          "net.milkbowl.vault2.economy.Economy",
          "net.milkbowl.vault2.Economy"
      };
      for (String className : possibleClasses) {
         try {
            Class<?> vault2Class = Class.forName(className);
            // Forwards calls to the legacy provider; methods it lacks get default values
            Object proxy = java.lang.reflect.Proxy.newProxyInstance(
               vault2Class.getClassLoader(),
               new Class<?>[]{vault2Class},
               (proxyInstance, method, args) -> {
                  try {
                     // getMethod finds only public methods with this exact name and these exact
                     // parameter types, so an interface method whose signature differs on the
                     // provider takes the default branch below.
                     java.lang.reflect.Method m = legacyProvider.getClass().getMethod(method.getName(), method.getParameterTypes());
                     return m.invoke(legacyProvider, args);
                  } catch (NoSuchMethodException ex) {
                     // For an unmatched method, boolean, double, int, long and BigDecimal return
                     // types get false or zero, and every other return type gets null.
                     if (method.getReturnType().equals(boolean.class)) return false;
                     if (method.getReturnType().equals(double.class)) return 0.0;
                     if (method.getReturnType().equals(int.class)) return 0;
                     if (method.getReturnType().equals(long.class)) return 0L;
                     if (method.getReturnType().equals(java.math.BigDecimal.class)) return java.math.BigDecimal.ZERO;
                     return null;
                  }
               }
            );
            // The raw cast is needed because vault2Class is a Class<?> and register expects a
            // matching service type and provider.
            context.plugin().getServer().getServicesManager().register((Class) vault2Class, proxy, context.plugin(), org.bukkit.plugin.ServicePriority.Highest);
            context.plugin().getLogger().info("Hook de Vault 2 (Modern) registrado correctamente");
            break;
         } catch (Throwable ignored) {
         }
      }
   }

   private void unregisterVault(ModuleContext context) {
      try {
         // unregisterAll removes every service this plugin registered, which includes both Vault
         // hooks.
         context.plugin().getServer().getServicesManager().unregisterAll(context.plugin());
      } catch (Throwable ignored) {
      }
   }
}
