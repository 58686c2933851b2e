/*
 * Keeps modules in registration order under lowercased ids and drives their lifecycle with one
 * shared ModuleContext. Each hook runs through run, which logs any Throwable so one failing module
 * does not stop the others. enabled is asked again on every pass, so a config change takes effect
 * on the next reload. Lookups by id first map aliases through normalizeId.
 */
package org.bralevan.axocore.core.module;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.command.CommandRegistry;

public final class ModuleManager {
    private final ModuleContext context;
    private final Map<String, AxoModule> modules = new LinkedHashMap<>();

    public ModuleManager(AxoCore plugin, CommandRegistry commands) {
        this.context = new ModuleContext(plugin, commands);
    }

    public void register(AxoModule module) {
        // Registration only lowercases, while lookups map aliases to canonical names. A module's
        // id must therefore equal the name normalizeId returns for it in order to be found by id.
        modules.put(module.id().toLowerCase(), module);
    }

    /**
     * Disabled modules are not just passed over; their disable hook runs.
     */
    public void enableAll() {
        modules.values().forEach(module -> {
            if (module.enabled(context)) {
                run(module, () -> module.enable(context), "activar");
            } else {
                run(module, () -> module.disable(context), "desactivar");
            }
        });
    }

    public void registerCommands() {
        modules.values().forEach(module -> {
            if (module.enabled(context)) {
                run(module, () -> module.registerCommands(context), "registrar comandos para");
            } else {
                // A disabled module's commands are removed from the registry instead of being left
                // in place.
                context.commands().unregisterCommands(module.commands());
            }
        });
    }

    public void registerListeners() {
        // Listeners are registered for every module, enabled or not.
        modules.values().forEach(module -> run(module, () -> module.registerListeners(context), "registrar listeners para"));
    }

    // Recarga todos los modulos: los deshabilitados se desactivan y se quitan
    // sus comandos; los habilitados se recargan y registran sus comandos.
    public void reloadAll() {
        modules.values().forEach(this::reloadModule);
    }

    public void reload(String id) {
        AxoModule module = modules.get(normalizeId(id));
        if (module == null) return;
        reloadModule(module);
    }

    /**
     * An unmodifiable snapshot, so callers cannot change the registry.
     */
    public Collection<AxoModule> modules() { return List.copyOf(modules.values()); }

    public AxoModule module(String id) { return modules.get(normalizeId(id)); }

    public boolean exists(String id) { return module(id) != null; }

    public boolean enabled(String id) {
        AxoModule module = module(id);
        return module != null && module.enabled(context);
    }

    public boolean manageable(String id) {
        AxoModule module = module(id);
        // Compares the module's own id, so the "system" module can never be managed.
        return module != null && !"system".equals(module.id());
    }

    public void disableAll() {
        modules.values().forEach(module -> run(module, () -> module.disable(context), "desactivar"));
    }

    private void run(AxoModule module, Runnable action, String operation) {
        try {
            action.run();
        } catch (Throwable t) {
            context.plugin().getLogger().log(Level.SEVERE, "No se pudo " + operation + " el modulo " + module.id(), t);
        }
    }

    private void reloadModule(AxoModule module) {
        if (!module.enabled(context)) {
            run(module, () -> {
                module.disable(context);
                // Unregistering happens inside the same run block, so it is skipped if disable
                // throws.
                context.commands().unregisterCommands(module.commands());
            }, "desactivar");
            return;
        }
        run(module, () -> {
            module.reload(context);
            module.registerCommands(context);
        }, "recargar");
    }

    /**
     * Maps aliases to canonical ids. Example: "Bans" gives "moderation", and an id with no alias
     * such as "Economy" just becomes "economy". A null or blank id returns an empty string instead
     * of throwing.
     */
    public String normalizeId(String id) {
        if (id == null || id.isBlank()) return "";
        return switch (id.toLowerCase()) {
            case "teleport", "teleports", "teleportation" -> "teleport";
            case "tpa" -> "tpa";
            case "home", "homes" -> "home";
            case "kits", "kit" -> "kit";
            case "utility", "utilities", "utils" -> "utility";
            case "death", "deaths", "muerte", "death-system", "deathsystem" -> "death";
            case "moderation", "mod", "moderacion", "punishments", "punish", "bans" -> "moderation";
            default -> id.toLowerCase();
        };
    }
}
