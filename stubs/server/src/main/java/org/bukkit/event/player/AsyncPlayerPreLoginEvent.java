// Stand-in for the Paper server API.
package org.bukkit.event.player;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();
    private final UUID uniqueId;

    /**
     * Bukkit's constructor also takes the player's name and address; this stub keeps only the
     * UUID.
     */
    public AsyncPlayerPreLoginEvent(UUID uniqueId) {
        super(true);
        this.uniqueId = uniqueId;
    }

    public Result getLoginResult() { return result; }
    public Component kickMessage() { return message; }
    public void disallow(Result result, Component message) { this.result = result; this.message = message; }
    public UUID getUniqueId() { return uniqueId; }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
