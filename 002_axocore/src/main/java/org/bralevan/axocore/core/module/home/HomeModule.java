/*
 * Wires the home feature into the module lifecycle: enable stores a new HomeManager on the plugin,
 * registerCommands binds the four home commands, and disable clears the manager. reload builds a
 * manager only when none exists and otherwise leaves the current one as it is.
 */
package org.bralevan.axocore.core.module.home;

import java.util.List;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.home.command.DelHomeCommand;
import org.bralevan.axocore.core.module.home.command.EditHomeCommand;
import org.bralevan.axocore.core.module.home.command.HomeCommand;
import org.bralevan.axocore.core.module.home.command.SetHomeCommand;

public final class HomeModule implements AxoModule {
   public static final List<String> COMMANDS = List.of("sethome", "delhome", "home", "edithome");

   @Override
   public String id() {
      return "home";
   }

   @Override
   public java.util.List<String> commands() {
      return COMMANDS;
   }

   @Override
   public void enable(ModuleContext context) {
      context.plugin().setHomeManager(new HomeManager(context.plugin()));
   }

   @Override
   public void registerCommands(ModuleContext context) {
      context.commands().register("sethome", new SetHomeCommand(context.plugin()));
      context.commands().register("delhome", new DelHomeCommand(context.plugin()));
      // Unlike the other three commands, the home command is also given the plugin's gui().
      context.commands().register("home", new HomeCommand(context.plugin(), context.plugin().gui()));
      context.commands().register("edithome", new EditHomeCommand(context.plugin()));
   }

   @Override
   public void reload(ModuleContext context) {
      // An existing manager is neither rebuilt nor reloaded here.
      if (context.plugin().home() == null) {
         enable(context);
      }
   }

   @Override
   public void disable(ModuleContext context) {
      context.plugin().setHomeManager(null);
   }
}
