/*
 * Declares the system module, which exposes the single command name axocore and registers a
 * CoreCommand bound to the plugin under that name.
 */
package org.bralevan.axocore.core.module.system;

import java.util.List;

import org.bralevan.axocore.core.CoreCommand;
import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;

public final class SystemModule implements AxoModule {

  private static final List<String> COMMANDS = List.of("axocore");

  @Override
  public String id() {
    return "system";
  }

  @Override
  public List<String> commands() {
    return COMMANDS;
  }

  @Override
  public boolean enabled(ModuleContext context) {
    // Ignores the context and reports the module as enabled in every case.
    return true;
  }

  @Override
  public void registerCommands(ModuleContext context) {
    context.commands().register("axocore", new CoreCommand(context.plugin()));
  }
}
