/*
 * Runs a chest-style respawn selector. After a death, callers pass the respawn-point and
 * world-spawn locations, which are remembered per player for a limited time. The selector is then
 * shown as an inventory built from a YAML definition or handed to a configured console command.
 * Opening waits a configured delay and then polls a placeholder until it reports a ready value or
 * a timeout passes. A click resolves to a configured item, passes a per-item cooldown and runs
 * that item's actions. For "[bed]" and "[spawn]" the choice goes first to the death manager, with
 * a teleport to the stored location as the fallback.
 */
package org.bralevan.axocore.core.gui.respawn;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bralevan.axocore.core.gui.GuiManager;
import org.bralevan.axocore.core.gui.ItemAction;
import org.bralevan.axocore.core.module.death.DeathManager;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Works as a custom GUI manager whose generic build returns null, so selector inventories come
 * only from the open methods here.
 */
public final class RespawnSelectorManager implements GuiManager.CustomGuiManager {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final AxoCore plugin;
    private final ItemAction itemAction;
    /**
     * Keys from the buttons section; handleClick checks these before other items, so a button wins
     * a slot it shares with a decoration.
     */
    private final Set<String> buttonKeys = new HashSet<>();
    /**
     * One entry per player UUID, so a newer remember replaces an older one. Entries are cleared by
     * a delayed task, by clearPending and by the bed or spawn actions.
     */
    private final Map<UUID, PendingRespawn> pendingRespawns = new ConcurrentHashMap<>();
    /**
     * Replaced whole on each load, while buttonKeys is cleared and refilled in place.
     */
    private GuiDefinition definition;

    public RespawnSelectorManager(AxoCore plugin, ItemAction itemAction) {
        this.plugin = plugin;
        this.itemAction = itemAction;
        loadDefinition();
    }

    public void loadDefinition() {
        File file = new File(plugin.getDataFolder(), "guis/respawn/selector.yml");
        // The bundled default is copied only when the file is missing, so edits on disk are kept.
        if (!file.exists()) plugin.saveResource("guis/respawn/selector.yml", false);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Map<String, GuiDefinition.GuiItem> items = new LinkedHashMap<>();
        // Items load first and buttons after into the same ordered map, so a button sharing an
        // item's key replaces that item but keeps its position.
        loadSection(cfg.getConfigurationSection("items"), items);
        buttonKeys.clear();
        ConfigurationSection buttons = cfg.getConfigurationSection("buttons");
        if (buttons != null) {
            buttonKeys.addAll(buttons.getKeys(false));
            loadSection(buttons, items);
        }
        // The title defaults to Respawn, and rows clamps the configured count to the 1 to 6 chest
        // rows.
        definition = new GuiDefinition(cfg.getString("title", "Respawn"), rows(cfg.getInt("rows", 3)), items, cfg);
    }

    private void loadSection(ConfigurationSection section, Map<String, GuiDefinition.GuiItem> items) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection item = section.getConfigurationSection(key);
            // Keys holding plain values rather than sections are skipped silently.
            if (item != null) items.put(key, GuiDefinition.GuiItem.fromSection(key, item));
        }
    }

    public void open(Player player, Location respawnLocation, Location spawnLocation, boolean anchorSpawn) {
        open(player, respawnLocation, spawnLocation, anchorSpawn, true);
    }

    public void open(Player player, Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable) {
        // A missing player or location drops the request without remembering anything.
        if (player == null || respawnLocation == null || spawnLocation == null) return;
        // Stored before the wait, so openPending can still reopen the selector if the delayed open
        // is skipped.
        remember(player, respawnLocation, spawnLocation, anchorSpawn, respawnAvailable);
        runAfterRespawnWait(player, () -> {
            // Checked again after the wait, because the player may have left or a GUI reload may
            // have started in the meantime.
            if (!player.isOnline() || plugin.gui().isReloading()) return;
            openNow(player, respawnLocation, spawnLocation, anchorSpawn, respawnAvailable);
        });
    }

    public void openExternal(Player player, Location respawnLocation, Location spawnLocation, boolean anchorSpawn) {
        openExternal(player, respawnLocation, spawnLocation, anchorSpawn, true);
    }

    public void openExternal(Player player, Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable) {
        String command = plugin.config().respawnSelectorExternalCommand();
        // With no command configured nothing happens, not even remember.
        if (command == null || command.isBlank()) return;
        remember(player, respawnLocation, spawnLocation, anchorSpawn, respawnAvailable);
        runAfterRespawnWait(player, () -> {
            if (!player.isOnline()) return;
            Map<String, String> ph = placeholders(player, respawnLocation, spawnLocation, anchorSpawn, respawnAvailable);
            String resolved = PlaceholderUtil.apply(player, command, ph);
            // Runs as the console, so the command is not limited by the player's permissions.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
        });
    }

    public void remember(Player player, Location respawnLocation, Location spawnLocation, boolean anchorSpawn) {
        remember(player, respawnLocation, spawnLocation, anchorSpawn, true);
    }

    public void remember(Player player, Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable) {
        if (player == null || respawnLocation == null || spawnLocation == null) return;
        UUID uuid = player.getUniqueId();
        // Clones keep later changes to the caller's Location objects out of the stored choice.
        PendingRespawn pending = new PendingRespawn(respawnLocation.clone(), spawnLocation.clone(), anchorSpawn, respawnAvailable);
        pendingRespawns.put(uuid, pending);
        // Expiry is the open delay plus the wait timeout plus 1200 ticks, and never below 1200; a
        // delay of 20 and a timeout of 100 give 1320.
        long delay = Math.max(1200L, plugin.config().respawnSelectorOpenDelayTicks()
                + plugin.config().respawnSelectorWaitTimeoutTicks() + 1200L);
        // The two-argument remove drops only this exact entry, so an older timer cannot clear a
        // newer remember for the same player.
        plugin.scheduler().runEntityTaskDelayed(player, () -> pendingRespawns.remove(uuid, pending), delay);
    }

    /**
     * Reopens without removing the entry, so it works repeatedly until expiry or a bed or spawn
     * choice clears it; returns false when nothing is stored.
     */
    public boolean openPending(Player player) {
        if (player == null) return false;
        PendingRespawn pending = pendingRespawns.get(player.getUniqueId());
        if (pending == null) return false;
        openNow(player, pending.respawnLocation(), pending.spawnLocation(), pending.anchorSpawn(), pending.respawnAvailable());
        return true;
    }

    public void clearPending(Player player) {
        if (player != null) pendingRespawns.remove(player.getUniqueId());
    }

    /**
     * Skips both the configured delay and the placeholder wait.
     */
    public void openImmediate(Player player, Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable) {
        remember(player, respawnLocation, spawnLocation, anchorSpawn, respawnAvailable);
        openNow(player, respawnLocation, spawnLocation, anchorSpawn, respawnAvailable);
    }

    private void openNow(Player player, Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable) {
        if (!player.isOnline() || plugin.gui().isReloading()) return;
        Inventory inv = buildSelector(player, respawnLocation.clone(), spawnLocation.clone(), anchorSpawn, respawnAvailable);
        if (inv != null) player.openInventory(inv);
    }

    private void runAfterRespawnWait(Player player, Runnable action) {
        // The first wait is the open delay; polling starts with a count of zero, so the timeout is
        // measured from after that delay.
        plugin.scheduler().runEntityTaskDelayed(player, () -> runWhenReady(player, action, 0), plugin.config().respawnSelectorOpenDelayTicks());
    }

    /**
     * waitedTicks sums the scheduled intervals. With an interval of 5 and a timeout of 20, checks
     * run at 0, 5, 10, 15 and 20, and at 20 the action runs only if open-on-timeout is enabled.
     */
    private void runWhenReady(Player player, Runnable action, int waitedTicks) {
        if (!player.isOnline()) return;
        if (isExternalRespawnEventReady(player)) {
            action.run();
            return;
        }
        int timeoutTicks = plugin.config().respawnSelectorWaitTimeoutTicks();
        if (waitedTicks >= timeoutTicks) {
            if (plugin.config().respawnSelectorOpenOnWaitTimeout()) action.run();
            return;
        }
        int intervalTicks = plugin.config().respawnSelectorWaitCheckIntervalTicks();
        plugin.scheduler().runEntityTaskDelayed(player, () -> runWhenReady(player, action, waitedTicks + intervalTicks), intervalTicks);
    }

    /**
     * Ready when waiting is off, no placeholder is set, or the placeholder comes back unchanged;
     * otherwise the trimmed, lowercased result must equal a ready value treated the same way.
     */
    private boolean isExternalRespawnEventReady(Player player) {
        if (!plugin.config().respawnSelectorWaitForPlaceholderEnabled()) return true;
        String placeholder = plugin.config().respawnSelectorWaitPlaceholder();
        if (placeholder == null || placeholder.isBlank()) return true;
        String resolved = PlaceholderUtil.apply(player, placeholder);
        // A null result counts as not ready, so polling continues.
        if (resolved == null) return false;
        if (resolved.equals(placeholder)) return true;
        String normalized = resolved.trim().toLowerCase(Locale.ROOT);
        for (String readyValue : plugin.config().respawnSelectorWaitReadyValues()) {
            if (readyValue == null) continue;
            if (normalized.equals(readyValue.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    @Override
    public Inventory build(Player viewer, Map<String, String> placeholders) {
        // Null, since only buildSelector has the per-death locations needed here.
        return null;
    }

    private Inventory buildSelector(Player viewer, Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable) {
        Map<String, String> ph = placeholders(viewer, respawnLocation, spawnLocation, anchorSpawn, respawnAvailable);
        String title = PlaceholderUtil.apply(viewer, definition.title(), ph);
        RespawnSelectorHolder holder = new RespawnSelectorHolder(respawnLocation, spawnLocation, anchorSpawn, respawnAvailable, ph);
        // Each row holds 9 slots, and the MiniMessage title has italics turned off.
        Inventory inv = Bukkit.createInventory(holder, definition.rows() * 9, MM.deserialize("<!italic>" + title));
        // Linked after creation, since the inventory needs its holder first.
        holder.setInventory(inv);
        // Drawn in map order, so a later item overwrites an earlier one in the same slot; slots
        // outside the inventory are ignored.
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            if (!item.canView(viewer)) continue;
            for (int slot : item.slots()) {
                if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item.buildStack(viewer, ph, plugin));
            }
        }
        return inv;
    }

    @Override
    public void handleClick(InventoryClickEvent event, Player viewer) {
        // Cancelled first so nothing can be taken or moved, even when the click is then ignored.
        event.setCancelled(true);
        if (!(event.getInventory().getHolder() instanceof RespawnSelectorHolder holder)) return;
        if (event.getClickedInventory() == null || event.getSlotType() == InventoryType.SlotType.OUTSIDE) return;
        // Clicks in the player's own inventory below the selector do nothing.
        if (!event.getClickedInventory().equals(event.getView().getTopInventory())) return;
        int slot = event.getSlot();
        GuiDefinition.GuiItem clicked = null;
        // The first visible matching button wins; buttonKeys is a HashSet, so among overlapping
        // buttons config order is not kept.
        for (String key : buttonKeys) {
            GuiDefinition.GuiItem item = definition.items().get(key);
            if (item != null && item.canView(viewer) && item.slots().contains(slot)) { clicked = item; break; }
        }
        if (clicked == null) {
            for (GuiDefinition.GuiItem item : definition.items().values()) {
                // Buttons are skipped here because the loop above already checked them. The last
                // match is kept, since a later item is drawn over an earlier one in the same slot.
                if (buttonKeys.contains(item.key()) || !item.canView(viewer) || !item.slots().contains(slot)) continue;
                clicked = item;
            }
        }
        if (clicked != null) handleAction(viewer, clicked, holder, event.getClick());
    }

    private void handleAction(Player viewer, GuiDefinition.GuiItem item, RespawnSelectorHolder holder, ClickType click) {
        if (plugin.gui().cooldowns().isOnCooldown(viewer, item)) {
            plugin.gui().cooldowns().sendCooldownMessage(viewer, item);
            return;
        }
        // The cooldown starts before any action runs, so every accepted click counts against it.
        plugin.gui().cooldowns().applyCooldown(viewer, item);
        for (String action : item.getActionsForClick(viewer, holder.placeholders(), click)) {
            if (action.equalsIgnoreCase("[bed]")) {
                // If the death manager accepts the choice, the remaining actions are skipped and
                // the pending entry is left untouched.
                if (plugin.death() != null && plugin.death().select(viewer, DeathManager.RespawnChoice.RESPAWN_POINT)) return;
                pendingRespawns.remove(viewer.getUniqueId());
                plugin.core().teleports().teleport(viewer, holder.respawnLocation());
            } else if (action.equalsIgnoreCase("[spawn]")) {
                if (plugin.death() != null && plugin.death().select(viewer, DeathManager.RespawnChoice.SPAWN)) return;
                pendingRespawns.remove(viewer.getUniqueId());
                plugin.core().teleports().teleport(viewer, holder.spawnLocation());
            } else {
                itemAction.execute(action, viewer, holder.placeholders());
            }
        }
    }

    /**
     * The GUI and the external command share these keys; bed_* repeats the respawn_* values, and
     * respawn_source is a fixed label chosen by respawnAvailable.
     */
    private Map<String, String> placeholders(Player viewer, Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable) {
        Map<String, String> ph = new HashMap<>();
        ph.put("player", viewer.getName());
        ph.put("respawn_available", Boolean.toString(respawnAvailable));
        ph.put("respawn_source", respawnAvailable ? "ultimo spawnpoint" : "spawn");
        putLocation(ph, "respawn", respawnLocation);
        putLocation(ph, "bed", respawnLocation);
        putLocation(ph, "spawn", spawnLocation);
        return ph;
    }

    private void putLocation(Map<String, String> ph, String prefix, Location location) {
        // A null world gives unknown, and coordinates are floored to blocks, so x 10.7 becomes 10
        // and -0.5 becomes -1.
        ph.put(prefix + "_world", location.getWorld() == null ? "unknown" : location.getWorld().getName());
        ph.put(prefix + "_x", String.valueOf(location.getBlockX()));
        ph.put(prefix + "_y", String.valueOf(location.getBlockY()));
        ph.put(prefix + "_z", String.valueOf(location.getBlockZ()));
    }

    private int rows(int configured) {
        // So 0 gives 1, 4 stays 4 and 9 gives 6.
        if (configured < 1) return 1;
        return Math.min(configured, 6);
    }

    @Override
    public boolean owns(Inventory inv) {
        // Matching on holder type covers every open selector, including ones built before a
        // definition reload.
        return inv.getHolder() instanceof RespawnSelectorHolder;
    }

    /**
     * A per-inventory snapshot: placeholders are held in an immutable copy and locations are
     * handed out as clones, so click handling cannot change what the inventory was built with.
     */
    public static final class RespawnSelectorHolder implements InventoryHolder {
        private final Location respawnLocation;
        private final Location spawnLocation;
        private final boolean anchorSpawn;
        private final boolean respawnAvailable;
        private final Map<String, String> placeholders;
        private Inventory inventory;

        private RespawnSelectorHolder(Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable, Map<String, String> placeholders) {
            this.respawnLocation = respawnLocation;
            this.spawnLocation = spawnLocation;
            this.anchorSpawn = anchorSpawn;
            this.respawnAvailable = respawnAvailable;
            this.placeholders = Map.copyOf(placeholders);
        }

        @Override
        public @NotNull Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
        public Location respawnLocation() { return respawnLocation.clone(); }
        public Location spawnLocation() { return spawnLocation.clone(); }
        public boolean anchorSpawn() { return anchorSpawn; }
        public boolean respawnAvailable() { return respawnAvailable; }
        public Map<String, String> placeholders() { return placeholders; }
    }

    /**
     * A choice waiting to be reopened, holding the clones made by remember.
     */
    private record PendingRespawn(Location respawnLocation, Location spawnLocation, boolean anchorSpawn, boolean respawnAvailable) {}
}
