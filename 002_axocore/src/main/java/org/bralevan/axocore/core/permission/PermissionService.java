/*
 * Checks command senders against permission nodes under the "axocore" root, and any sender that is
 * not a Player passes every check. has and hasAny are silent checks. require and requireAny also
 * send a red denial message to a failing player that names the node, then return the same boolean
 * so command code can stop early. highestNumber turns numeric suffixes on a player's granted nodes
 * into a limit.
 */
package org.bralevan.axocore.core.permission;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.text.Text;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class PermissionService {

    public static final String ROOT = "axocore";

    private final AxoCore plugin;

    public PermissionService(AxoCore plugin) {
        this.plugin = plugin;
    }

    public String node(String path) {
        // For example, node("command.warp") returns "axocore.command.warp".
        return "%s.%s".formatted(ROOT, path);
    }

    public boolean has(CommandSender sender, String permission) {
        // Non-player senders short-circuit to true and their permissions are never queried.
        return !(sender instanceof Player) || sender.hasPermission(permission);
    }

    /**
     * Non-players pass even with no nodes given, while a player with an empty array fails.
     */
    public boolean hasAny(CommandSender sender, String... permissions) {
        if (!(sender instanceof Player player)) {
            return true;
        }
        for (String permission : permissions) {
            if (player.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    public boolean require(CommandSender sender, String permission) {
        if (has(sender, permission)) {
            return true;
        }
        if (sender instanceof Player player) {
            Text.INSTANCE.send(player, "<red>No tienes permiso para esto (<permission>).</red>", Placeholder.unparsed("permission", permission));
        }
        return false;
    }

    /**
     * Passes if the primary node or any alternative is held, but the denial message names only the
     * primary node.
     */
    public boolean requireAny(CommandSender sender, String primary, String... alternatives) {
        if (has(sender, primary)) {
            return true;
        }
        for (String alternative : alternatives) {
            if (has(sender, alternative)) {
                return true;
            }
        }
        if (sender instanceof Player player) {
            Text.INSTANCE.send(player, "<red>No tienes permiso para esto (<permission>).</red>", Placeholder.unparsed("permission", primary));
        }
        return false;
    }

    /**
     * For example, prefix "axocore.homes." with nodes axocore.homes.3 and axocore.homes.10 gives
     * 10, and holding the wildcard "axocore.homes.*" gives Integer.MAX_VALUE. Negated nodes and
     * non-numeric suffixes are skipped.
     */
    public int highestNumber(Player player, String permissionPrefix, int fallback) {
        if (player.hasPermission(permissionPrefix + "*")) {
            return Integer.MAX_VALUE;
        }
        int highest = 0;
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            String node = permission.getPermission();
            if (!permission.getValue() || !node.startsWith(permissionPrefix)) {
                continue;
            }
            try {
                highest = Math.max(highest, Integer.parseInt(node.substring(permissionPrefix.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        // highest starts at 0, so a granted suffix of 0 or a negative number leaves it there and
        // fallback is returned instead of zero.
        return highest > 0 ? highest : fallback;
    }

    public AxoCore plugin() {
        return plugin;
    }
}
