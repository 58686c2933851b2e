// Stand-in for the Paper server API.
package org.bukkit.metadata;

public interface Metadatable {
    boolean hasMetadata(String metadataKey);
}
