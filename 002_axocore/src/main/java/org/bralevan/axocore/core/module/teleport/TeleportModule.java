/*
 * Defines the teleport module, which lists nine command names, installs a TeleportManager on the
 * plugin when enabled, and registers one command object per name, each built from the same plugin
 * reference. The manager lives on the plugin rather than in this module, so commands reach it
 * through the plugin. Reload either reuses the existing manager or creates one, and disable
 * removes it.
 */
package org.bralevan.axocore.core.module.teleport;

import java.util.List;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.teleport.command.TpAcceptCommand;
import org.bralevan.axocore.core.module.teleport.command.TpCommand;
import org.bralevan.axocore.core.module.teleport.command.TpDenyCommand;
import org.bralevan.axocore.core.module.teleport.command.TpHereCommand;
import org.bralevan.axocore.core.module.teleport.command.TpOfflineCommand;
import org.bralevan.axocore.core.module.teleport.command.TpPosCommand;
import org.bralevan.axocore.core.module.teleport.command.TpToggleCommand;
import org.bralevan.axocore.core.module.teleport.command.TpaCommand;
import org.bralevan.axocore.core.module.teleport.command.TpaHereCommand;

public final class TeleportModule implements AxoModule {

  /**
   * Each name here has a matching registration in registerCommands, so adding a command means
   * updating both places.
   */
  public static final List<String> COMMANDS = List.of(
      "tpa", "tpahere", "tpaccept", "tpdeny", "tptoggle",
      "tp", "tphere", "tppos", "tpoffline"
  );

  @Override
  public String id() {
    return "teleport";
  }

  @Override
  public List<String> commands() {
    return COMMANDS;
  }

  @Override
  public void enable(ModuleContext context) {
    context.plugin().setTeleportManager(new TeleportManager(context.plugin()));
  }

  @Override
  public void registerCommands(ModuleContext context) {
    context.commands().register("tpa", new TpaCommand(context.plugin()));
    context.commands().register("tpahere", new TpaHereCommand(context.plugin()));
    context.commands().register("tpaccept", new TpAcceptCommand(context.plugin()));
    context.commands().register("tpdeny", new TpDenyCommand(context.plugin()));
    context.commands().register("tptoggle", new TpToggleCommand(context.plugin()));
    context.commands().register("tp", new TpCommand(context.plugin()));
    context.commands().register("tphere", new TpHereCommand(context.plugin()));
    context.commands().register("tppos", new TpPosCommand(context.plugin()));
    context.commands().register("tpoffline", new TpOfflineCommand(context.plugin()));
  }

  @Override
  public void reload(ModuleContext context) {
    // If no manager exists yet, for example after disable cleared it, reload falls back to a full
    // enable instead of calling reload on null.
    if (context.plugin().teleport() == null) {
      enable(context);
      return;
    }
    context.plugin().teleport().reload();
  }

  @Override
  public void disable(ModuleContext context) {
    // Clears the plugin's manager reference, so a later reload sees null and builds a fresh
    // manager.
    context.plugin().setTeleportManager(null);
  }
}
