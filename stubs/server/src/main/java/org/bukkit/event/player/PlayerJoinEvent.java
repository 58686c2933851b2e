// Stand-in for the Paper server API.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private final Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, Component joinMessage) { super(playerJoined); this.joinMessage = joinMessage; }

    public Component joinMessage() { return joinMessage; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
