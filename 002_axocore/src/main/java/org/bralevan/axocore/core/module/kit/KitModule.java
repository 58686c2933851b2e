/*
 * Wires the kit feature into the module lifecycle: enable stores a new KitManager on the plugin,
 * registerCommands binds the four kit commands, and disable clears the manager. reload keeps the
 * existing manager and calls its own reload, and builds a fresh manager only when none is set.
 */
package org.bralevan.axocore.core.module.kit;

import java.util.List;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.kit.command.CreateKitCommand;
import org.bralevan.axocore.core.module.kit.command.DeleteKitCommand;
import org.bralevan.axocore.core.module.kit.command.EditKitCommand;
import org.bralevan.axocore.core.module.kit.command.KitCommand;

public final class KitModule implements AxoModule {
   public static final List<String> COMMANDS = List.of("createkit", "delkit", "editkit", "kit");

   @Override
   public String id() {
      return "kit";
   }

   @Override
   public java.util.List<String> commands() {
      return COMMANDS;
   }

   @Override
   public void enable(ModuleContext context) {
      context.plugin().setKitManager(new KitManager(context.plugin()));
   }

   @Override
   public void registerCommands(ModuleContext context) {
      context.commands().register("createkit", new CreateKitCommand(context.plugin()));
      context.commands().register("delkit", new DeleteKitCommand(context.plugin()));
      context.commands().register("editkit", new EditKitCommand(context.plugin()));
      context.commands().register("kit", new KitCommand(context.plugin()));
   }

   @Override
   public void reload(ModuleContext context) {
      // With no manager set, enable builds one, and the return skips the reload call, which would
      // fail on a null manager.
      if (context.plugin().kit() == null) {
         enable(context);
         return;
      }

      context.plugin().kit().reload();
   }

   @Override
   public void disable(ModuleContext context) {
      context.plugin().setKitManager(null);
   }
}
