/*
 * Holds a named location and a creation time as an immutable record.
 */
package org.bralevan.axocore.core.module.moderation.model;

import org.bukkit.Location;

public record JailLocation(String name, Location location, long createdAt) {
}
