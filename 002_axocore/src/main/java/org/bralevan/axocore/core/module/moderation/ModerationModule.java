/*
 * Wires moderation into the module lifecycle. enable builds a ModerationManager, whose constructor
 * loads the data and starts the expiry timer. registerCommands binds eleven commands in ban, mute
 * and jail groups, and registerListeners registers a ModerationListener with Bukkit. reload
 * reloads the existing manager or builds a new one, and disable stops the timer before it drops
 * the manager.
 */
package org.bralevan.axocore.core.module.moderation;

import java.util.List;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.moderation.command.BanCommand;
import org.bralevan.axocore.core.module.moderation.command.BanInfoCommand;
import org.bralevan.axocore.core.module.moderation.command.JailCommand;
import org.bralevan.axocore.core.module.moderation.command.JailInfoCommand;
import org.bralevan.axocore.core.module.moderation.command.MuteCommand;
import org.bralevan.axocore.core.module.moderation.command.MuteInfoCommand;
import org.bralevan.axocore.core.module.moderation.command.TempBanCommand;
import org.bralevan.axocore.core.module.moderation.command.TempMuteCommand;
import org.bralevan.axocore.core.module.moderation.command.UnbanCommand;
import org.bralevan.axocore.core.module.moderation.command.UnjailCommand;
import org.bralevan.axocore.core.module.moderation.command.UnmuteCommand;
import org.bralevan.axocore.core.module.moderation.listener.ModerationListener;
import org.bukkit.Bukkit;

public final class ModerationModule implements AxoModule {
   /**
    * These eleven names must match the names passed to register below.
    */
   public static final List<String> COMMANDS = List.of(
           "ban", "tempban", "unban", "baninfo",
           "mute", "tempmute", "unmute", "muteinfo",
           "jail", "unjail", "jailinfo"
   );

   @Override
   public String id() {
      return "moderation";
   }

   @Override
   public java.util.List<String> commands() {
      return COMMANDS;
   }

   @Override
   public void enable(ModuleContext context) {
      // This does more than store an object: the ModerationManager constructor loads the
      // moderation data and starts a repeating expiry task.
      context.plugin().setModerationManager(new ModerationManager(context.plugin()));
   }

   @Override
   public void registerCommands(ModuleContext context) {
      // Ban group: permanent, timed, removal and lookup commands.
      context.commands().register("ban", new BanCommand(context.plugin()));
      context.commands().register("tempban", new TempBanCommand(context.plugin()));
      context.commands().register("unban", new UnbanCommand(context.plugin()));
      context.commands().register("baninfo", new BanInfoCommand(context.plugin()));
      
      context.commands().register("mute", new MuteCommand(context.plugin()));
      context.commands().register("tempmute", new TempMuteCommand(context.plugin()));
      context.commands().register("unmute", new UnmuteCommand(context.plugin()));
      context.commands().register("muteinfo", new MuteInfoCommand(context.plugin()));
      
      // The jail group has no timed variant, unlike the ban and mute groups.
      context.commands().register("jail", new JailCommand(context.plugin()));
      context.commands().register("unjail", new UnjailCommand(context.plugin()));
      context.commands().register("jailinfo", new JailInfoCommand(context.plugin()));
   }

   @Override
   public void registerListeners(ModuleContext context) {
      // The listener is registered without any config check, unlike the economy module.
      Bukkit.getPluginManager().registerEvents(new ModerationListener(context.plugin()), context.plugin());
   }

   @Override
   public void reload(ModuleContext context) {
      // A newly built manager loads its data and starts its own timer, so the return skips a
      // second reload.
      if (context.plugin().moderation() == null) {
         enable(context);
         return;
      }
      // The manager's reload cancels the current timer, reloads the data and starts a new timer.
      context.plugin().moderation().reload();
   }

   @Override
   public void disable(ModuleContext context) {
      // The timer holds a reference to the service's tickExpirations, so without this shutdown it
      // would keep running after the manager reference is cleared.
      if (context.plugin().moderation() != null) {
         context.plugin().moderation().shutdown();
      }
      context.plugin().setModerationManager(null);
   }
}
