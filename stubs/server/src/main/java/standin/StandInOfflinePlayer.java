// Stand-in for the Paper server: a player known by name and UUID who need not be online.
package standin;

import java.util.Objects;
import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;

    StandInOfflinePlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return server.getPlayer(uuid) != null; }
    @Override public boolean hasPlayedBefore() { return server.known(uuid) != null; }
    @Override public Player getPlayer() { return server.getPlayer(uuid); }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public void setOp(boolean value) { server.setOp(uuid, name, value); }
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }
    @Override public int hashCode() { return Objects.hash(uuid); }
    @Override public String toString() { return "OfflinePlayer{name=" + name + ", uuid=" + uuid + "}"; }
}
