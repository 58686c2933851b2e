// Stand-in for the LuckPerms plugin: registers the real LuckPerms API (net.luckperms:api) with only the
// members AxoCore calls (LuckPerms.getUserManager/getPlayerAdapter, UserManager.getUser(UUID),
// PlayerAdapter.getUser(player), User.getPrimaryGroup); the rest throw. Primary groups are set with
// "lp user <player> parent set <group>" and kept in plugins/LuckPerms/groups.yml ("default" when none).
package org.bralevan.stubs.luckperms;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.platform.PlayerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsPlugin extends JavaPlugin {
    private File groupsFile;
    private YamlConfiguration groups;

    @Override public void onEnable() {
        groupsFile = new File(getDataFolder(), "groups.yml");
        groups = YamlConfiguration.loadConfiguration(groupsFile);
        getCommand("lp").setExecutor(this);
        UserManager userManager = only(UserManager.class, Map.of("getUser", args -> {
            Player player = Bukkit.getPlayer((UUID) args[0]);
            return player == null ? null : user(player.getUniqueId());
        }));
        PlayerAdapter<?> adapter = only(PlayerAdapter.class, Map.of("getUser", args -> user(((Player) args[0]).getUniqueId())));
        provider("register", only(LuckPerms.class, Map.of("getUserManager", args -> userManager, "getPlayerAdapter", args -> adapter)));
    }

    @Override public void onDisable() { provider("unregister"); }

    /** lp user <player> parent set <group> */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the five-word form "lp user <player> parent set <group>" is handled here, and
        // anything else returns false, while the real lp command has many other subcommands.
        if (args.length != 5 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("parent") || !args[3].equalsIgnoreCase("set")) return false;
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(args[1]);
        if (target == null) {
            sender.sendMessage("User " + args[1] + " not found.");
            return true;
        }
        groups.set(target.getUniqueId().toString(), args[4].toLowerCase());
        try {
            groups.save(groupsFile);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sender.sendMessage(target.getName() + " now has parent group " + args[4].toLowerCase() + ".");
        return true;
    }

    private User user(UUID uuid) {
        return only(User.class, Map.of("getPrimaryGroup", args -> groups.getString(uuid.toString(), "default")));
    }

    /** LuckPermsProvider.register/unregister are package-private; the plugin reaches them by reflection. */
    private static void provider(String name, Object... args) {
        try {
            Method method = name.equals("register") ? LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class)
                    : LuckPermsProvider.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An instance of the API interface that answers only the given members (by name). */
    private static <T> T only(Class<T> type, Map<String, Function<Object[], Object>> members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Function<Object[], Object> member = members.get(method.getName());
            if (member != null) return member.apply(args);
            if (method.getName().equals("toString")) return "LuckPerms stand-in " + type.getSimpleName();
            // Any member not listed, including equals and hashCode, throws
            // UnsupportedOperationException in this stub, whereas the real LuckPerms API objects
            // implement them.
            throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "." + method.getName());
        }));
    }
}
