// Stand-in for Vault: the plugin; /vault-info [player] looks up the Economy service as another plugin would.
package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class Vault extends JavaPlugin {
    @Override public void onEnable() { getCommand("vault-info").setExecutor(this); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        // This reports only Economy; the real Vault command also lists the permission and chat
        // services.
        if (rsp == null) {
            sender.sendMessage("Economy: none");
            return true;
        }
        Economy economy = rsp.getProvider();
        sender.sendMessage("Economy: " + economy.getName() + " (" + rsp.getPlugin().getName() + ")");
        if (args.length > 0) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
            sender.sendMessage("Balance of " + args[0] + ": " + economy.format(economy.getBalance(player)));
        }
        return true;
    }
}
