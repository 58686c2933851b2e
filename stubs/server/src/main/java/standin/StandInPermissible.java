// Stand-in for the Paper server: works a sender's permissions out from defaults, children and attachments.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.bukkit.Bukkit;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

final class StandInPermissible {
    private final Permissible owner;
    private final BooleanSupplier op;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    /** What the console's "perm" line sets, held apart from the plugins' attachments. */
    final PermissionAttachment console;

    StandInPermissible(Permissible owner, BooleanSupplier op) {
        this.owner = owner;
        this.op = op;
        this.console = new PermissionAttachment(null, owner);
    }

    boolean isPermissionSet(String name) { return calculate().containsKey(name.toLowerCase(Locale.ROOT)); }

    boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        PermissionAttachmentInfo info = calculate().get(node);
        if (info != null) return info.getValue();
        Permission perm = Bukkit.getPluginManager().getPermission(node);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(op.getAsBoolean());
    }

    boolean hasPermission(Permission perm) {
        PermissionAttachmentInfo info = calculate().get(perm.getName().toLowerCase(Locale.ROOT));
        return info != null ? info.getValue() : perm.getDefault().getValue(op.getAsBoolean());
    }

    synchronized PermissionAttachment addAttachment(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalArgumentException("Plugin " + plugin.getDescription().getFullName() + " is disabled");
        PermissionAttachment attachment = new PermissionAttachment(plugin, owner);
        attachments.add(attachment);
        return attachment;
    }

    synchronized void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + owner);
    }

    synchronized void clearAttachments(Plugin plugin) { attachments.removeIf(a -> a.getPlugin() == plugin); }

    Set<PermissionAttachmentInfo> getEffectivePermissions() { return new LinkedHashSet<>(calculate().values()); }

    private synchronized Map<String, PermissionAttachmentInfo> calculate() {
        Map<String, PermissionAttachmentInfo> result = new LinkedHashMap<>();
        boolean isOp = op.getAsBoolean();
        for (Permission perm : Bukkit.getPluginManager().getDefaultPermissions(isOp)) put(result, perm.getName(), true, null, 0);
        for (PermissionAttachment attachment : attachments) {
            attachment.getPermissions().forEach((name, value) -> put(result, name, value, attachment, 0));
        }
        console.getPermissions().forEach((name, value) -> put(result, name, value, console, 0));
        return result;
    }

    private void put(Map<String, PermissionAttachmentInfo> result, String name, boolean value, PermissionAttachment from, int depth) {
        String node = name.toLowerCase(Locale.ROOT);
        result.put(node, new PermissionAttachmentInfo(owner, node, from, value));
        Permission perm = Bukkit.getPluginManager().getPermission(node);
        if (perm == null || depth > 32) return;
        perm.getChildren().forEach((child, childValue) -> put(result, child, value == childValue, from, depth + 1));
    }
}
