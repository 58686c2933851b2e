/*
 * The lifecycle contract for a feature module identified by id. Every hook defaults to doing
 * nothing, and a module counts as enabled when there is no config or the config enables its id.
 */
package org.bralevan.axocore.core.module;

import java.util.List;

public interface AxoModule {
    String id();
    default List<String> commands() { return List.of(); }
    default boolean enabled(ModuleContext context) { return context.plugin().config() == null || context.plugin().config().moduleEnabled(id()); }
    default void enable(ModuleContext context) {}
    default void registerCommands(ModuleContext context) {}
    default void registerListeners(ModuleContext context) {}
    default void reload(ModuleContext context) {}
    default void disable(ModuleContext context) {}
}
