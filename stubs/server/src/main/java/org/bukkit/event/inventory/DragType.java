// Stand-in for the Paper server API.
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
