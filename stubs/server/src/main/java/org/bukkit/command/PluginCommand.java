// Stand-in for the Paper server API: a command owned by a plugin, run by its executor.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // This returns false for a disabled plugin, where Paper throws, and it denies permission
        // silently, where Paper sends the sender a message.
        if (!owningPlugin.isEnabled() || executor == null) return false;
        if (!testPermissionSilent(sender)) return true;
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = executor instanceof TabCompleter t ? t : null;
        List<String> result = source == null ? null : source.onTabComplete(sender, this, alias, args);
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    @Override public Plugin getPlugin() { return owningPlugin; }
}
