/*
 * Declares the trash module, which exposes the single command trash and registers a TrashCommand
 * built from the plugin and its GUI manager.
 */
package org.bralevan.axocore.core.module.trash;

import java.util.List;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.trash.command.TrashCommand;

public final class TrashModule implements AxoModule {

  public static final List<String> COMMANDS = List.of("trash");

  @Override
  public String id() {
    return "trash";
  }

  @Override
  public List<String> commands() {
    return COMMANDS;
  }

  @Override
  public void registerCommands(ModuleContext context) {
    // The plugin's GUI manager is fetched once here and handed to the command.
    context.commands().register("trash", new TrashCommand(
        context.plugin(),
        context.plugin().gui()
    ));
  }
}
