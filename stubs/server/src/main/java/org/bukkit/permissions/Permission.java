// Stand-in for the Paper server API: a registered permission node with its default and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;

    public Permission(String name) { this(name, null, null, null); }
    public Permission(String name, String description, PermissionDefault defaultValue) { this(name, description, defaultValue, null); }

    /** The description is not kept: nothing reads it. */
    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        if (defaultValue != null) this.defaultValue = defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }
    public Map<String, Boolean> getChildren() { return children; }
    public PermissionDefault getDefault() { return defaultValue; }
    public void setDescription(String value) {}

    public void setDefault(PermissionDefault value) {
        if (value == null) throw new IllegalArgumentException("Default value cannot be null");
        defaultValue = value;
    }

    /** Permissions are worked out when asked, so there is nothing to recalculate. */
    public void recalculatePermissibles() {}
}
