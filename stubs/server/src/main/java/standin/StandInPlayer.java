// Stand-in for the Paper server: an online player driven from the console.
package standin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

final class StandInPlayer extends StandInLiving implements Player {
    private final String name;
    private final boolean playedBefore;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest;
    private final StandInView craftingView;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Spigot spigot = new Spigot() {
        @Override public void respawn() { server.respawn(StandInPlayer.this); }
    };
    volatile StandInView openView;
    volatile boolean online = true;
    volatile boolean dead;
    private Component displayName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private int food = 20;
    private float exp;
    private int level;
    private Location respawnLocation;

    StandInPlayer(StandInServer server, String name, UUID uuid, Location location, boolean playedBefore) {
        super(server, EntityType.PLAYER, uuid, location);
        this.name = name;
        this.playedBefore = playedBefore;
        this.enderChest = new StandInInventory(this, InventoryType.ENDER_CHEST, 27, null);
        this.craftingView = new StandInView(new StandInInventory(this, InventoryType.CRAFTING, 5, null), this);
    }

    /**
     * Messages are printed to the server console with the player's name as a prefix instead of
     * reaching a client as on Paper, and the overloads below drop the sender identity, message
     * type, chat type and signature.
     */
    private void show(Component message) { server.print("[" + name + "] ", message); }

    @Override public void sendMessage(String message) { show(LegacyComponentSerializer.legacySection().deserialize(message)); }
    @Override public void sendMessage(Component message) { show(message); }
    @Override public void sendMessage(Identity source, Component message, MessageType type) { show(message); }
    @Override public void sendMessage(Component message, ChatType.Bound boundChatType) { show(message); }

    @Override public void sendMessage(SignedMessage signedMessage, ChatType.Bound boundChatType) {
        show(signedMessage.unsignedContent() != null ? signedMessage.unsignedContent() : Component.text(signedMessage.message()));
    }

    @Override public void sendActionBar(Component message) { server.print("[" + name + " actionbar] ", message); }

    /**
     * Only the title and subtitle text are printed; the title's fade-in, stay and fade-out times
     * are ignored.
     */
    @Override public void showTitle(Title title) {
        server.print("[" + name + " title] ", title.title().append(Component.text(" / ")).append(title.subtitle()));
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public void setOp(boolean value) { server.setOp(uuid, name, value); }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isDead() { return dead || !online; }
    @Override public boolean isValid() { return online && !dead; }

    @Override public Component displayName() { return displayName != null ? displayName : Component.text(name); }
    @Override public void displayName(Component value) { displayName = value; }

    @Override public void kick(Component message) { server.kick(this, message); }

    /** Players are not in the worlds' entity lists (StandInWorld.getEntities adds the online ones): a move only sets the location. */
    @Override void moveTo(Location target) {
        Location to = target.clone();
        if (to.getWorld() == null) to.setWorld(getWorld());
        location = to;
    }

    @Override public boolean teleport(Location target) {
        if (!online || dead) return false;
        Location to = target.clone();
        if (to.getWorld() == null) to.setWorld(getWorld());
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (openView != null) closeInventory();
        moveTo(event.getTo());
        return true;
    }

    @Override public void remove() {}
    @Override void die() { server.killPlayer(this); }
    void restore() { health = maxHealth(); food = 20; fireTicks = 0; dead = false; }

    @Override public GameMode getGameMode() { return gameMode; }

    @Override public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("GameMode cannot be null");
        gameMode = mode;
        boolean canFly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = canFly;
        flying = mode == GameMode.SPECTATOR || (canFly && flying);
    }

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean value) {
        if (!value) flying = false;
        allowFlight = value;
    }

    @Override public boolean isFlying() { return flying; }

    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float value) { walkSpeed = checkSpeed(value); }
    @Override public float getFlySpeed() { return flySpeed; }
    @Override public void setFlySpeed(float value) { flySpeed = checkSpeed(value); }

    private static float checkSpeed(float value) {
        if (value < -1 || value > 1) throw new IllegalArgumentException(value + " is too " + (value < -1 ? "low" : "high"));
        return value;
    }

    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { food = value; }
    /** Nothing sets saturation: it stays at a fresh player's 5. */
    @Override public float getSaturation() { return 5; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float value) { exp = value; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int value) { level = value; }
    /**
     * The plugin argument is ignored, so one showPlayer from any plugin makes the player visible
     * again, whereas Paper keeps the player hidden until every plugin that hid it has shown it.
     */
    @Override public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }
    @Override public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }
    @Override public Location getRespawnLocation() { return respawnLocation == null ? null : respawnLocation.clone(); }
    @Override public void setRespawnLocation(Location value) { respawnLocation = value == null ? null : value.clone(); }
    /**
     * Ping is always 0 here, where Paper reports the client's measured latency.
     */
    @Override public int getPing() { return 0; }
    /**
     * Does nothing, where Paper sends the sound to the player's client.
     */
    @Override public void playSound(Location location, String sound, float volume, float pitch) {}
    @Override public Spigot spigot() { return spigot; }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryView getOpenInventory() { return openView != null ? openView : craftingView; }

    @Override public InventoryView openInventory(Inventory inventory) {
        if (!online) return null;
        if (openView != null) closeInventory();
        openView = new StandInView((StandInInventory) inventory, this);
        return openView;
    }

    private InventoryView openBlock(InventoryType type) { return openInventory(new StandInInventory(null, type, type.getDefaultSize(), null)); }

    /**
     * These openers ignore the location and force arguments and open a holderless inventory of the
     * type's default size, whereas Paper with force false opens nothing and returns null when no
     * such block stands at the location.
     */
    @Override public InventoryView openWorkbench(Location location, boolean force) { return openBlock(InventoryType.WORKBENCH); }
    @Override public InventoryView openAnvil(Location location, boolean force) { return openBlock(InventoryType.ANVIL); }
    @Override public InventoryView openCartographyTable(Location location, boolean force) { return openBlock(InventoryType.CARTOGRAPHY); }
    @Override public InventoryView openGrindstone(Location location, boolean force) { return openBlock(InventoryType.GRINDSTONE); }
    @Override public InventoryView openLoom(Location location, boolean force) { return openBlock(InventoryType.LOOM); }
    @Override public InventoryView openSmithingTable(Location location, boolean force) { return openBlock(InventoryType.SMITHING); }
    @Override public InventoryView openStonecutter(Location location, boolean force) { return openBlock(InventoryType.STONECUTTER); }

    /** Fires the close event, gives the cursor back and forgets the window. */
    @Override public void closeInventory() {
        StandInView view = openView;
        if (view == null) return;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (view.cursor != null) {
            ItemStack cursor = view.cursor;
            view.cursor = null;
            inventory.addItem(cursor).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
        }
    }
}
