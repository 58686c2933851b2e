// Stand-in for the Paper server API: labels to commands, dispatch and tab completion.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) { this.server = server; }

    @Override public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = registerLabel(label, command, fallbackPrefix);
        Iterator<String> aliases = command.getAliases().iterator();
        while (aliases.hasNext()) {
            if (!registerLabel(aliases.next(), command, fallbackPrefix)) aliases.remove();
        }
        return registered;
    }

    private boolean registerLabel(String label, Command command, String fallbackPrefix) {
        label = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix + ":" + label, command);
        // A label that is already taken always keeps its command here, whereas Paper lets a
        // primary label replace a command that holds it only as an alias.
        if (knownCommands.containsKey(label)) return false;
        knownCommands.put(label, command);
        return true;
    }

    @Override public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + target, ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override public synchronized Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space == -1) {
            List<String> labels = new ArrayList<>();
            String prefix = commandLine.toLowerCase(Locale.ROOT);
            synchronized (this) {
                knownCommands.forEach((label, command) -> {
                    if (label.startsWith(prefix) && command.testPermissionSilent(sender)) labels.add("/" + label);
                });
            }
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = commandLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) return null;
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, label, args);
    }

    @Override public Map<String, Command> getKnownCommands() { return knownCommands; }
}
