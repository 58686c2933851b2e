// Stand-in for the Paper server: works a sender's permissions out from defaults, children and attachments.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class StandInPermissible {
    private final BooleanSupplier op;
    /** What the console's "perm" line sets, by lower-case node. */
    final Map<String, Boolean> console = new LinkedHashMap<>();

    StandInPermissible(BooleanSupplier op) { this.op = op; }

    boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        PermissionAttachmentInfo info = calculate().get(node);
        if (info != null) return info.getValue();
        Permission perm = Bukkit.getPluginManager().getPermission(node);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(op.getAsBoolean());
    }

    Set<PermissionAttachmentInfo> getEffectivePermissions() { return new LinkedHashSet<>(calculate().values()); }

    private synchronized Map<String, PermissionAttachmentInfo> calculate() {
        Map<String, PermissionAttachmentInfo> result = new LinkedHashMap<>();
        for (Permission perm : Bukkit.getPluginManager().getDefaultPermissions(op.getAsBoolean())) put(result, perm.getName(), true, 0);
        // The console map stands in for the sender's permission attachments, and the whole map is
        // rebuilt on every call, where Paper's PermissibleBase keeps its result until
        // recalculatePermissions is called.
        new LinkedHashMap<>(console).forEach((name, value) -> put(result, name, value, 0));
        return result;
    }

    private void put(Map<String, PermissionAttachmentInfo> result, String name, boolean value, int depth) {
        String node = name.toLowerCase(Locale.ROOT);
        result.put(node, new PermissionAttachmentInfo(node, value));
        Permission perm = Bukkit.getPluginManager().getPermission(node);
        if (perm == null || depth > 32) return;
        perm.getChildren().forEach((child, childValue) -> put(result, child, value == childValue, depth + 1));
    }
}
