package org.bralevan.axocore.core.command;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.config.CommandConfig;
import org.bralevan.axocore.core.ShortcutCommand;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * Registra comandos, alias y atajos dentro del CommandMap del servidor.
 */
public final class CommandRegistry {

    private final AxoCore plugin;
    /**
     * Maps each lowercase main name to the Command this plugin registered for it. commandLabels
     * reads its aliases so that aliases since dropped from config still get cleared.
     */
    private final Map<String, Command> commandCache = new HashMap<>();

    /**
     * Crea el registrador de comandos para un plugin concreto.
     *
     * @param plugin plugin propietario de los comandos dinámicos
     */
    public CommandRegistry(AxoCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Guarda en caché las referencias a los comandos propios ya registrados.
     *
     * @param names nombres de comando a revisar
     */
    public void cacheCommands(Collection<String> names) {
        try {
            Map<String, Command> knownCommands = knownCommands();
            // The prefix example: a plugin named "AxoCore" gives "axocore:", so "spawn" is also
            // looked up as "axocore:spawn".
            String pluginPrefix = plugin.getName().toLowerCase() + ":";
            for (String name : names) {
                String lower = name.toLowerCase();
                Command command = knownCommands.get(lower);
                // When the plain label is missing or belongs to another plugin, the prefixed key
                // is tried instead.
                if (!isOwnedByThisPlugin(command)) {
                    command = knownCommands.get(pluginPrefix + lower);
                }
                if (isOwnedByThisPlugin(command)) {
                    // putIfAbsent keeps any entry that registerCommand already stored for this
                    // name.
                    commandCache.putIfAbsent(lower, command);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "No se pudieron cachear los comandos", e);
        }
    }

    /**
     * Registra un comando principal acompañado por los aliases configurados.
     *
     * @param name nombre principal del comando
     * @param executor ejecutor que maneja todos los aliases
     */
    public void register(String name, CommandExecutor executor) {
        String lower = name.toLowerCase();
        // A disabled name is just not registered here. Removing an existing one is done by
        // unregisterDisabledCommands.
        if (plugin.commandConfig().disabledCommands().contains(lower)) {
            return;
        }
        List<String> aliases = sanitizedAliases(lower, plugin.commandConfig().getAliases(lower));
        Command command = new RegisteredAxoCommand(plugin, lower, "AxoCore command.", usage(lower, name), aliases, executor);
        try {
            registerCommand(lower, command, aliases);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "No se pudo registrar el comando: " + name, e);
        }
    }

    /** Registra los atajos configurados cuyo comando destino pertenece a AxoCore. */
    public void registerShortcuts() {
        List<CommandConfig.ShortcutEntry> shortcuts = plugin.commandConfig().getShortcuts();
        if (shortcuts.isEmpty()) return;

        try {
            SimpleCommandMap commandMap = commandMap();
            for (CommandConfig.ShortcutEntry entry : shortcuts) {
                // The disabled check uses the shortcut name exactly as configured.
                if (plugin.commandConfig().disabledCommands().contains(entry.name())) continue;
                String lower = entry.name().toLowerCase();
                // The shortcut target is resolved by its first word only.
                Command target = commandMap.getCommand(baseCommand(entry.command()));
                // When the target is missing or not owned by this plugin, any earlier registration
                // of the shortcut is removed and the shortcut is skipped.
                if (!isOwnedByThisPlugin(target)) {
                    unregisterCommands(List.of(lower));
                    continue;
                }

                List<String> aliases = sanitizedAliases(lower, entry.aliases());
                Command command = new RegisteredAxoCommand(
                        plugin,
                        lower,
                        "Shortcut for: " + entry.command(),
                        "/" + lower,
                        aliases,
                        new ShortcutCommand(entry.command())
                );
                registerCommand(lower, command, aliases);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "No se pudieron registrar los atajos", e);
        }
    }

    /**
     * Desregistra los comandos propios indicados y restaura alias del fallback vanilla cuando existan.
     *
     * @param commandNames comandos principales a retirar del servidor
     */
    public void unregisterCommands(Collection<String> commandNames) {
        Set<String> labels = commandLabels(commandNames);
        try {
            SimpleCommandMap commandMap = commandMap();
            Map<String, Command> knownCommands = knownCommands();
            String pluginPrefix = plugin.getName().toLowerCase() + ":";
            Set<Command> removedCommands = new HashSet<>();
            unregisterLabels(commandMap, knownCommands, pluginPrefix, labels, removedCommands);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "No se pudieron desregistrar los comandos", e);
        }
    }

    /** Retira primero los comandos propios para que un nombre deshabilitado vuelva al fallback del servidor. */
    public void unregisterDisabledCommands() {
        List<String> disabled = plugin.commandConfig().disabledCommands();
        // Each name gets its own try, so one failure does not stop the rest. Its configured and
        // cached aliases are freed too.
        for (String cmdName : disabled) {
            try {
                SimpleCommandMap commandMap = commandMap();
                Map<String, Command> knownCommands = knownCommands();
                String label = cmdName.toLowerCase();
                String pluginPrefix = plugin.getName().toLowerCase() + ":";
                Set<Command> removedCommands = new HashSet<>();
                unregisterLabels(commandMap, knownCommands, pluginPrefix, commandLabels(List.of(label)), removedCommands);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "No se pudo restaurar el comando vanilla: " + cmdName, e);
            }
        }
    }

    /**
     * Inserta el comando en Bukkit y también en el mapa conocido para los fallbacks con prefijo plugin:comando.
     *
     * @param lower nombre normalizado
     * @param command comando ya construido
     * @param aliases aliases finales
     * @throws Exception cuando Bukkit no expone los campos internos esperados
     */
    private void registerCommand(String lower, Command command, List<String> aliases) throws Exception {
        SimpleCommandMap commandMap = commandMap();
        Map<String, Command> knownCommands = knownCommands();
        String pluginPrefix = plugin.getName().toLowerCase() + ":";
        Set<String> labels = commandLabels(List.of(lower));
        labels.addAll(aliases);

        // Every label this plugin already holds for the name and its aliases is cleared before
        // registering, so a reload does not leave stale aliases behind.
        unregisterLabels(commandMap, knownCommands, pluginPrefix, labels, new HashSet<>());

        commandMap.register(plugin.getName().toLowerCase(), command);
        // Labels are written straight into knownCommands, so plain labels point to this command
        // even when another plugin held them before.
        registerKnownLabels(knownCommands, pluginPrefix, command);
        commandCache.put(lower, command);
    }

    /**
     * Quita comandos y aliases propios conservando restaurado cualquier fallback vanilla disponible.
     *
     * @param commandMap CommandMap activo
     * @param knownCommands mapa conocido activo
     * @param pluginPrefix prefijo con el nombre del plugin
     * @param labels etiquetas a liberar
     * @param removedCommands acumulador de objetos ya retirados
     */
    private void unregisterLabels(SimpleCommandMap commandMap, Map<String, Command> knownCommands, String pluginPrefix, Set<String> labels, Set<Command> removedCommands) {
        List<String> removeKeys = new ArrayList<>();
        // Iterates over a copy and removes afterwards, so the live map is never changed during
        // iteration.
        for (Map.Entry<String, Command> entry : new ArrayList<>(knownCommands.entrySet())) {
            String key = entry.getKey().toLowerCase();
            // The prefix is stripped, so "axocore:spawn" and "spawn" both match label "spawn".
            // Only entries owned by this plugin are removed.
            String normalized = key.startsWith(pluginPrefix) ? key.substring(pluginPrefix.length()) : key;
            if (labels.contains(normalized) && isOwnedByThisPlugin(entry.getValue())) {
                removedCommands.add(entry.getValue());
                removeKeys.add(entry.getKey());
            }
        }
        for (String key : removeKeys) {
            knownCommands.remove(key);
        }
        for (Command removed : removedCommands) {
            removed.unregister(commandMap);
        }
        // Cache entries are dropped if their command was removed or their key is one of the freed
        // labels.
        commandCache.entrySet().removeIf(entry -> removedCommands.contains(entry.getValue())
                || labels.contains(entry.getKey()));
        // Each freed label may be taken over by another plugin's prefixed command.
        for (String label : labels) {
            restoreFallbackCommand(knownCommands, label);
        }
    }

    // registerKnownLabels pone referencias directas, con y sin prefijo, en la tabla de comandos conocidos de Bukkit.
    private void registerKnownLabels(Map<String, Command> knownCommands, String pluginPrefix, Command command) {
        String name = command.getName().toLowerCase();
        knownCommands.put(name, command);
        knownCommands.put(pluginPrefix + name, command);
        for (String alias : command.getAliases()) {
            String lowerAlias = alias.toLowerCase();
            knownCommands.put(lowerAlias, command);
            knownCommands.put(pluginPrefix + lowerAlias, command);
        }
    }

    /**
     * Reúne etiquetas desde la configuración y desde el caché local para limpiar fallbacks completos.
     *
     * @param commandNames nombres principales solicitados
     * @return etiquetas conocidas normalizadas
     */
    private Set<String> commandLabels(Collection<String> commandNames) {
        Set<String> labels = new LinkedHashSet<>();
        for (String name : commandNames) {
            String normalizedName = name.toLowerCase();
            labels.add(normalizedName);
            if (plugin.commandConfig() != null) {
                labels.addAll(plugin.commandConfig().getAliases(normalizedName));
            }
            Command cached = commandCache.get(normalizedName);
            if (cached != null) {
                labels.addAll(cached.getAliases());
            }
        }
        Set<String> normalized = new LinkedHashSet<>();
        for (String label : labels) {
            if (label != null && !label.isBlank()) {
                normalized.add(label.toLowerCase());
            }
        }
        return normalized;
    }

    /**
     * Restaura el primer comando plugin:comando ajeno encontrado para una etiqueta liberada.
     *
     * @param knownCommands mapa conocido de Bukkit
     * @param label etiqueta que conviene recuperar
     */
    private void restoreFallbackCommand(Map<String, Command> knownCommands, String label) {
        // A label that is still bound is left as it is.
        if (knownCommands.containsKey(label)) {
            return;
        }

        String suffix = ":" + label;
        for (Map.Entry<String, Command> entry : new ArrayList<>(knownCommands.entrySet())) {
            String key = entry.getKey().toLowerCase();
            Command command = entry.getValue();
            // Only "other:label" entries from other plugins qualify. When there are several, which
            // one wins depends on the map's iteration order.
            if (!key.endsWith(suffix) || key.startsWith(plugin.getName().toLowerCase() + ":") || isOwnedByThisPlugin(command)) {
                continue;
            }
            knownCommands.put(label, command);
            return;
        }
    }

    /**
     * Determina que un comando debe ser retirado únicamente si AxoCore lo registró.
     *
     * @param command entrada encontrada en el mapa de Bukkit
     * @return true cuando el objeto fue creado por este plugin
     */
    private boolean isOwnedByThisPlugin(Command command) {
        // A null command is never owned. Commands from this plugin's plugin.yml count as owned, as
        // well as those built here.
        return command instanceof RegisteredAxoCommand registeredCommand && registeredCommand.plugin.equals(plugin)
                || command instanceof PluginCommand pluginCommand && pluginCommand.getPlugin().equals(plugin);
    }

    private String usage(String command, String label) {
        try {
            return plugin.commandConfig().getUsage(command, label);
        } catch (IllegalArgumentException ignored) {
            return "/" + label;
        }
    }

    /**
     * Elimina aliases vacíos, duplicados o iguales al nombre principal.
     *
     * @param commandName nombre final del comando
     * @param aliases aliases recibidos desde config o atajos
     * @return aliases seguros para Bukkit
     */
    private List<String> sanitizedAliases(String commandName, List<String> aliases) {
        Set<String> sanitized = new LinkedHashSet<>();
        for (String alias : aliases) {
            // Null and blank aliases are skipped. Case variants collapse into one lowercase alias,
            // and the first-seen order is kept.
            if (alias == null || alias.isBlank()) continue;
            String lowerAlias = alias.toLowerCase();
            if (!lowerAlias.equals(commandName)) {
                sanitized.add(lowerAlias);
            }
        }
        return new ArrayList<>(sanitized);
    }

    /** Obtiene la etiqueta base de un comando o atajo ignorando sus argumentos. */
    private String baseCommand(String command) {
        // Splits at the first space, so "eco give 10" gives "eco".
        return command.split(" ", 2)[0].toLowerCase();
    }

    private static final class RegisteredAxoCommand extends Command {

        private final AxoCore plugin;
        private final CommandExecutor executor;

        private RegisteredAxoCommand(AxoCore plugin, String name, String description, String usage, List<String> aliases, CommandExecutor executor) {
            super(name, description, usage, aliases);
            this.plugin = plugin;
            this.executor = executor;
            setUsage(usage);
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String label, String @NotNull [] args) {
            return executor.onCommand(sender, this, label, args);
        }

        @Override
        public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, String @NotNull [] args) throws IllegalArgumentException {
            // Only executors that also implement TabCompleter offer completions. A null or empty
            // result becomes an empty list.
            if (executor instanceof TabCompleter tabCompleter) {
                List<String> completions = tabCompleter.onTabComplete(sender, this, alias, args);
                if (completions == null || completions.isEmpty()) {
                    return List.of();
                }

                // Completions are filtered against the last argument, or against "" when there are
                // no arguments.
                String input = args.length == 0 ? "" : args[args.length - 1];
                return TabCompleteUtil.complete(input, completions);
            }
            return List.of();
        }
    }

    private Map<String, Command> knownCommands() throws Exception {
        SimpleCommandMap commandMap = commandMap();
        // Reads the non-public "knownCommands" field of SimpleCommandMap. Any reflection error
        // reaches the callers, which log it.
        Field knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
        knownCommandsField.setAccessible(true);
        return (Map<String, Command>) knownCommandsField.get(commandMap);
    }

    private SimpleCommandMap commandMap() throws Exception {
        return (SimpleCommandMap) commandMapField().get(plugin.getServer());
    }

    private java.lang.reflect.Field commandMapField() throws NoSuchFieldException {
        // getDeclaredField only finds a "commandMap" field declared on the server's own runtime
        // class, not on its superclasses.
        Field field = plugin.getServer().getClass().getDeclaredField("commandMap");
        field.setAccessible(true);
        return field;
    }
}
