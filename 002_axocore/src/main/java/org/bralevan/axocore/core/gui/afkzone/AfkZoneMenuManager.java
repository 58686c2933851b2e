/*
 * Builds and drives the chest menus for AFK zones: a player-facing selector that teleports to
 * enabled, complete zones, and an admin chain that runs from the zone list to the zone editor, the
 * rewards list, the reward editor and the reward content grid, plus settings and delete
 * confirmation. Every inventory carries a Holder that records its view, zone name, reward id and
 * which slots hold zones, rewards, content or command papers, and handleClick dispatches on that
 * state. All navigation goes through open, which schedules the GUI manager one tick later with
 * view, zone and reward placeholders that come back into build. Text values are collected by
 * closing the menu, storing a per-player PendingInput and taking the next chat line. Every edit is
 * persisted through save, which also resets that zone's timers.
 */
package org.bralevan.axocore.core.gui.afkzone;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bralevan.axocore.core.gui.GuiManager;
import org.bralevan.axocore.core.module.afkzone.model.AfkZone;
import org.bralevan.axocore.core.module.afkzone.model.AfkZoneReward;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class AfkZoneMenuManager implements GuiManager.CustomGuiManager, Listener {

    /**
     * Shared MiniMessage instance, used for inventory titles and for escaping tags in command
     * text.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final AxoCore plugin;
    /**
     * Menu layouts keyed by the literal names the build methods look up. The delete view's key is
     * "confirm", not its View id "confirm-delete", so the keys cannot be derived from View.id().
     */
    private final Map<String, GuiDefinition> definitions = new HashMap<>();
    /**
     * Chat prompts waiting for an answer, at most one per player UUID; a new prompt replaces any
     * older one. The map is concurrent because the async chat listeners remove entries off the
     * main thread while clicks add them.
     */
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();

    /**
     * Layouts are loaded before the listeners are registered, so no click or chat event can reach
     * this manager with an empty definitions map.
     */
    public AfkZoneMenuManager(AxoCore plugin) {
        this.plugin = plugin;
        load();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Rebuilds all eight layouts from disk. The map is cleared first so a removed layout does not
     * survive as a stale entry.
     */
    private void load() {
        definitions.clear();
        definitions.put("selector", loadDefinition("selector.yml", "Zonas AFK", 5));
        definitions.put("main", loadDefinition("main.yml", "Zonas AFK", 5));
        definitions.put("editor", loadDefinition("editor.yml", "Editor de Zona", 5));
        definitions.put("rewards", loadDefinition("rewards.yml", "Recompensas", 5));
        definitions.put("reward-editor", loadDefinition("reward-editor.yml", "Editor de Recompensa", 5));
        definitions.put("reward-content", loadDefinition("reward-content.yml", "Contenido de Recompensa", 5));
        definitions.put("settings", loadDefinition("settings.yml", "Configuracion", 5));
        definitions.put("confirm", loadDefinition("confirm.yml", "Confirmacion", 3));
    }

    /**
     * Reads guis/afkzone/<fileName> under the plugin data folder. Missing title or rows keys are
     * filled in memory only and never written back, so a file that lacks them still yields a
     * usable definition with the fallback title and row count.
     */
    private GuiDefinition loadDefinition(String fileName, String fallbackTitle, int fallbackRows) {
        File file = new File(plugin.getDataFolder(), "guis/afkzone/" + fileName);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        if (!config.contains("title")) config.set("title", fallbackTitle);
        if (!config.contains("rows")) config.set("rows", fallbackRows);
        return GuiDefinition.fromConfig(config);
    }

    @Override
    public Inventory build(Player viewer, Map<String, String> placeholders) {
        Map<String, String> ph = placeholders == null ? Map.of() : placeholders;
        View view = View.parse(ph.get("view"));
        return switch (view) {
            case SELECTOR -> buildSelector(viewer);
            case MAIN -> buildMain(viewer);
            case EDITOR -> buildEditor(viewer, ph.get("zone"));
            case REWARDS -> buildRewards(viewer, ph.get("zone"));
            case REWARD_EDITOR -> buildRewardEditor(viewer, ph.get("zone"), parseInt(ph.get("reward"), -1));
            case REWARD_CONTENT -> buildRewardContent(viewer, ph.get("zone"), parseInt(ph.get("reward"), -1));
            case SETTINGS -> buildSettings(viewer, ph.get("zone"));
            case CONFIRM_DELETE -> buildConfirmDelete(viewer, ph.get("zone"));
        };
    }

    @Override
    public void handleClick(InventoryClickEvent event, Player viewer) {
        Inventory top = event.getView().getTopInventory();
        // Ignores any top inventory that was not created here; ownership is marked by the Holder
        // type.
        if (!(top.getHolder() instanceof Holder holder)) return;

        // A negative raw slot is a click outside the window, so it is neither handled nor
        // cancelled.
        if (event.getRawSlot() < 0) return;
        // Raw slots at or above the top size belong to the player's own inventory. In the content
        // view, shift-clicks and double-clicks there are blocked because they would push items
        // into, or collect items out of, the editable grid without going through the slot checks
        // below.
        if (event.getRawSlot() >= top.getSize()) {
            if (holder.view() == View.REWARD_CONTENT
                    && (event.getClick().isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK)) {
                event.setCancelled(true);
            }
            return;
        }

        int slot = event.getRawSlot();
        String key = itemKeyAt(holder.definition(), slot);
        // An editable grid slot is a configured content slot that has no static item. A
        // double-click is cancelled because it would gather matching stacks from other slots,
        // including papers. A command paper is handled as a button. Any other click is allowed so
        // the item moves normally, and the holder is marked dirty so that closing the menu saves
        // the grid.
        if (holder.view() == View.REWARD_CONTENT && holder.contentSlots().contains(slot) && key == null) {
            if (event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
                return;
            }
            if (holder.commandSlots().containsKey(slot)) {
                event.setCancelled(true);
                handleCommandPaper(viewer, holder, top, holder.commandSlots().get(slot), event.getClick());
                return;
            }
            holder.setDirty(true);
            event.setCancelled(false);
            return;
        }

        // From here on, every top slot is locked, including static items, zone icons and reward
        // icons.
        event.setCancelled(true);

        // The same zone-slot map serves two views: the selector teleports the player, while the
        // admin list opens that zone's editor.
        if (holder.zoneSlots().containsKey(slot)) {
            if (holder.view() == View.SELECTOR) handleSelectorZone(viewer, holder.zoneSlots().get(slot));
            else open(viewer, View.EDITOR, holder.zoneSlots().get(slot), -1);
            return;
        }
        if (holder.rewardSlots().containsKey(slot)) {
            handleRewardSlot(viewer, holder, holder.rewardSlots().get(slot), event.getClick());
            return;
        }
        // In the content view the grid is saved before leaving, and skipCloseSave stops the close
        // event caused by the reopen from saving it a second time.
        if (slot == holder.backSlot()) {
            if (holder.view() == View.REWARD_CONTENT) {
                saveRewardContent(viewer, holder, top, false);
                holder.setSkipCloseSave(true);
            }
            openBack(viewer, holder);
            return;
        }
        // Empty slots and slots outside any static item do nothing.
        if (key == null) return;

        // Dispatches static buttons by view. The selector has no static actions, since its only
        // buttons are zone icons, which were handled above.
        switch (holder.view()) {
            case MAIN -> handleMain(viewer, key);
            case EDITOR -> handleEditor(viewer, holder.zoneName(), key);
            case REWARDS -> handleRewards(viewer, holder.zoneName(), key);
            case REWARD_EDITOR -> handleRewardEditor(viewer, holder.zoneName(), holder.rewardId(), key, event.getClick());
            case REWARD_CONTENT -> handleRewardContent(viewer, holder, top, key);
            case SETTINGS -> handleSettings(viewer, holder.zoneName(), key, event.getClick());
            case CONFIRM_DELETE -> handleConfirmDelete(viewer, holder.zoneName(), key);
            case SELECTOR -> {}
        }
    }

    @Override
    public boolean owns(Inventory inv) {
        return inv != null && inv.getHolder() instanceof Holder;
    }

    @Override
    public void refresh(Inventory inv, Player viewer, Map<String, String> placeholders) {
        if (!(inv.getHolder() instanceof Holder holder)) return;
        Inventory rebuilt = build(viewer, Map.of(
                "view", holder.view().id(),
                "zone", holder.zoneName() == null ? "" : holder.zoneName(),
                "reward", String.valueOf(holder.rewardId())));
        if (rebuilt != null) viewer.openInventory(rebuilt);
    }

    @Override
    public void cleanup() {
        HandlerList.unregisterAll(this);
        pendingInputs.clear();
        definitions.clear();
    }

    /**
     * Lists every zone, sorted by name without regard to case, in the slots that no static item
     * claims. Zones beyond the free-slot count are not shown, because there is no paging. Each
     * placed zone is recorded in zoneSlots so a click can be mapped back to its name.
     */
    private Inventory buildMain(Player viewer) {
        GuiDefinition definition = definitions.get("main");
        Holder holder = new Holder(View.MAIN, definition, null, -1, -1);
        Inventory inv = createInventory(viewer, holder, definition, Map.of());
        fillStatic(inv, definition, viewer, Map.of());

        List<Integer> slots = availableSlots(definition);
        List<AfkZone> zones = plugin.afkzone().zones().getAllZones().stream()
                .sorted(Comparator.comparing(AfkZone::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        int index = 0;
        for (AfkZone zone : zones) {
            if (index >= slots.size()) break;
            int slot = slots.get(index++);
            holder.zoneSlots().put(slot, zone.getName());
            inv.setItem(slot, zoneItem(viewer, zone));
        }
        // With no zones, a gray dye goes in the middle free slot. For example, 21 free slots gives
        // index 10, the eleventh free slot.
        if (zones.isEmpty() && !slots.isEmpty()) {
            inv.setItem(slots.get(slots.size() / 2), simpleItem(Material.GRAY_DYE,
                    langString("afkzone.menu.no-zones.name", "<#D1D5DB>No hay zonas AFK</#D1D5DB>"),
                    langList("afkzone.menu.no-zones.lore",
                            List.of("<gray>Crea una zona con /afkzone create [nombre].</gray>")),
                    viewer, Map.of()));
        }
        return inv;
    }

    /**
     * Same layout logic as the main list, but only zones that are both enabled and complete are
     * offered, since clicking one teleports the player to its center.
     */
    private Inventory buildSelector(Player viewer) {
        GuiDefinition definition = definitions.get("selector");
        Holder holder = new Holder(View.SELECTOR, definition, null, -1, -1);
        Inventory inv = createInventory(viewer, holder, definition, Map.of());
        fillStatic(inv, definition, viewer, Map.of());

        List<Integer> slots = availableSlots(definition);
        List<AfkZone> zones = plugin.afkzone().zones().getAllZones().stream()
                .filter(candidate -> candidate.isEnabled() && candidate.isComplete())
                .sorted(Comparator.comparing(AfkZone::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        int index = 0;
        for (AfkZone zone : zones) {
            if (index >= slots.size()) break;
            int slot = slots.get(index++);
            holder.zoneSlots().put(slot, zone.getName());
            inv.setItem(slot, selectorZoneItem(viewer, zone));
        }
        if (zones.isEmpty() && !slots.isEmpty()) {
            inv.setItem(slots.get(slots.size() / 2), simpleItem(Material.GRAY_DYE,
                    langString("afkzone.selector.empty.name", "<#D1D5DB>No hay zonas AFK disponibles</#D1D5DB>"),
                    langList("afkzone.selector.empty.lore",
                            List.of("<gray>No hay zonas completas y activas.</gray>")),
                    viewer, Map.of()));
        }
        return inv;
    }

    /**
     * A zone that no longer exists, or a null name, sends the viewer back to the zone list instead
     * of failing.
     */
    private Inventory buildEditor(Player viewer, String zoneName) {
        AfkZone zone = zone(zoneName);
        if (zone == null) return buildMain(viewer);
        GuiDefinition definition = definitions.get("editor");
        Map<String, String> ph = zonePlaceholders(zone);
        Holder holder = new Holder(View.EDITOR, definition, zone.getName(), -1, backSlot(definition));
        Inventory inv = createInventory(viewer, holder, definition, ph);
        fillStatic(inv, definition, viewer, ph);
        addBack(inv, holder, viewer, ph);
        return inv;
    }

    /**
     * Lists the zone's rewards in their stored order, not sorted, each recorded in rewardSlots by
     * id.
     */
    private Inventory buildRewards(Player viewer, String zoneName) {
        AfkZone zone = zone(zoneName);
        if (zone == null) return buildMain(viewer);
        GuiDefinition definition = definitions.get("rewards");
        Map<String, String> ph = zonePlaceholders(zone);
        Holder holder = new Holder(View.REWARDS, definition, zone.getName(), -1, backSlot(definition));
        Inventory inv = createInventory(viewer, holder, definition, ph);
        fillStatic(inv, definition, viewer, ph);
        addBack(inv, holder, viewer, ph);

        List<Integer> slots = availableSlots(definition);
        // The back arrow is not a static definition item, so availableSlots still lists its slot.
        // The value is boxed so List.remove(Object) removes that slot number; remove(int) would
        // remove by index instead.
        slots.remove(Integer.valueOf(holder.backSlot()));
        int index = 0;
        for (AfkZoneReward reward : zone.getRewards()) {
            if (index >= slots.size()) break;
            int slot = slots.get(index++);
            holder.rewardSlots().put(slot, reward.getId());
            inv.setItem(slot, rewardItem(viewer, zone, reward));
        }
        return inv;
    }

    /**
     * Falls back step by step: with no zone it returns to the zone list, and with no reward it
     * returns to that zone's reward list.
     */
    private Inventory buildRewardEditor(Player viewer, String zoneName, int rewardId) {
        AfkZone zone = zone(zoneName);
        if (zone == null) return buildMain(viewer);
        AfkZoneReward reward = reward(zone, rewardId);
        if (reward == null) return buildRewards(viewer, zone.getName());
        GuiDefinition definition = definitions.get("reward-editor");
        Map<String, String> ph = rewardPlaceholders(zone, reward);
        Holder holder = new Holder(View.REWARD_EDITOR, definition, zone.getName(), reward.getId(), backSlot(definition));
        Inventory inv = createInventory(viewer, holder, definition, ph);
        fillStatic(inv, definition, viewer, ph);
        addBack(inv, holder, viewer, ph);
        return inv;
    }

    /**
     * Lays the reward out as an editable grid. Stored items come first, then one paper per
     * command. For example, with 27 content slots, 3 items and 2 commands, the items fill the
     * first three slots and the papers the fourth and fifth.
     */
    private Inventory buildRewardContent(Player viewer, String zoneName, int rewardId) {
        AfkZone zone = zone(zoneName);
        if (zone == null) return buildMain(viewer);
        AfkZoneReward reward = reward(zone, rewardId);
        if (reward == null) return buildRewards(viewer, zone.getName());

        GuiDefinition definition = definitions.get("reward-content");
        Map<String, String> ph = rewardPlaceholders(zone, reward);
        Holder holder = new Holder(View.REWARD_CONTENT, definition, zone.getName(), reward.getId(), backSlot(definition));
        Inventory inv = createInventory(viewer, holder, definition, ph);
        fillStatic(inv, definition, viewer, ph);
        addBack(inv, holder, viewer, ph);

        List<Integer> slots = contentSlots(definition);
        // The content slots are recorded on the holder so the click, drag and save code can tell
        // editable slots from locked ones.
        holder.contentSlots().addAll(slots);
        int index = 0;
        for (ItemStack item : reward.getItems()) {
            if (index >= slots.size()) break;
            // Null and air entries are skipped without using up a slot. Each shown item is a
            // clone, so moving it in the grid does not change the stored list until
            // saveRewardContent copies the grid back.
            if (item == null || item.getType().isAir()) continue;
            inv.setItem(slots.get(index++), item.clone());
        }

        // Commands are shown as papers in the content slots left after the items
        List<String> commands = reward.getCommands();
        // Commands that do not fit after the items are not shown. commandSlots maps each paper's
        // slot to its index in the command list.
        for (int commandIndex = 0; commandIndex < commands.size() && index < slots.size(); commandIndex++) {
            int slot = slots.get(index++);
            holder.commandSlots().put(slot, commandIndex);
            inv.setItem(slot, commandPaper(viewer, zone, reward, commandIndex, commands.get(commandIndex)));
        }
        return inv;
    }

    /**
     * Settings view; its buttons are entirely static, and handleSettings interprets their keys.
     */
    private Inventory buildSettings(Player viewer, String zoneName) {
        AfkZone zone = zone(zoneName);
        if (zone == null) return buildMain(viewer);
        GuiDefinition definition = definitions.get("settings");
        Map<String, String> ph = zonePlaceholders(zone);
        Holder holder = new Holder(View.SETTINGS, definition, zone.getName(), -1, backSlot(definition));
        Inventory inv = createInventory(viewer, holder, definition, ph);
        fillStatic(inv, definition, viewer, ph);
        addBack(inv, holder, viewer, ph);
        return inv;
    }

    /**
     * The confirmation screen has no back arrow (backSlot -1); the only ways out are its confirm
     * and cancel keys.
     */
    private Inventory buildConfirmDelete(Player viewer, String zoneName) {
        AfkZone zone = zone(zoneName);
        if (zone == null) return buildMain(viewer);
        GuiDefinition definition = definitions.get("confirm");
        Map<String, String> ph = zonePlaceholders(zone);
        Holder holder = new Holder(View.CONFIRM_DELETE, definition, zone.getName(), -1, -1);
        Inventory inv = createInventory(viewer, holder, definition, ph);
        fillStatic(inv, definition, viewer, ph);
        return inv;
    }

    private Inventory createInventory(Player viewer, Holder holder, GuiDefinition definition, Map<String, String> ph) {
        // Placeholders are substituted into the raw title before MiniMessage parsing, and the
        // "<!italic>" prefix turns off italics for the whole title.
        String title = PlaceholderUtil.apply(viewer, definition.title(), ph);
        return Bukkit.createInventory(holder, definition.rows() * 9, MM.deserialize("<!italic>" + title));
    }

    /**
     * Places each static item in all of its slots, ignoring slot numbers outside the inventory.
     * Items whose buildStack returns null leave their slots empty.
     */
    private void fillStatic(Inventory inv, GuiDefinition definition, Player viewer, Map<String, String> ph) {
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            ItemStack stack = item.buildStack(viewer, ph, plugin);
            if (stack == null) continue;
            for (int slot : item.slots()) {
                if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, stack);
            }
        }
    }

    /**
     * The main list's static buttons only send help messages; nothing here creates a zone or opens
     * settings directly.
     */
    private void handleMain(Player viewer, String key) {
        switch (key) {
            case "create" -> MessageUtil.send(viewer, "afkzone.menu.create-help", Map.of());
            case "settings" -> MessageUtil.send(viewer, "afkzone.menu.select-zone-first", Map.of());
            default -> {}
        }
    }

    private void handleSelectorZone(Player viewer, String zoneName) {
        AfkZone zone = zone(zoneName);
        // Availability is checked again because the zone may have been disabled, deleted or made
        // incomplete since the selector was built. Reopening the selector rebuilds it from the
        // current zone list.
        if (zone == null || !zone.isEnabled() || !zone.isComplete()) {
            MessageUtil.send(viewer, "afkzone.selector.unavailable", Map.of(
                    "zone", zoneName == null ? "" : zoneName,
                    "name", zoneName == null ? "" : zoneName));
            open(viewer, View.SELECTOR, null, -1);
            return;
        }
        // The menu is closed before the teleport, so the player does not arrive with the selector
        // still open.
        viewer.closeInventory();
        viewer.teleport(zone.getCenter());
        MessageUtil.send(viewer, "afkzone.selector.teleported", zonePlaceholders(zone));
    }

    private void handleEditor(Player viewer, String zoneName, String key) {
        AfkZone zone = zone(zoneName);
        if (zone == null) {
            open(viewer, View.MAIN, null, -1);
            return;
        }
        // Each key is a static item key from editor.yml. Toggle saves and then reopens the editor,
        // so the icons show the new state.
        switch (key) {
            case "info" -> MessageUtil.send(viewer, "afkzone.commands.edit-info", zonePlaceholders(zone));
            case "teleport" -> teleport(viewer, zone);
            case "redefine" -> redefine(viewer, zone);
            case "toggle" -> {
                zone.setEnabled(!zone.isEnabled());
                save(zone);
                MessageUtil.send(viewer, zone.isEnabled()
                        ? "afkzone.menu.zone-enabled" : "afkzone.menu.zone-disabled", zonePlaceholders(zone));
                open(viewer, View.EDITOR, zone.getName(), -1);
            }
            case "rewards" -> open(viewer, View.REWARDS, zone.getName(), -1);
            case "settings" -> open(viewer, View.SETTINGS, zone.getName(), -1);
            case "delete" -> open(viewer, View.CONFIRM_DELETE, zone.getName(), -1);
            default -> {}
        }
    }

    private void handleRewards(Player viewer, String zoneName, String key) {
        AfkZone zone = zone(zoneName);
        if (zone == null) {
            open(viewer, View.MAIN, null, -1);
            return;
        }
        switch (key) {
            // A new reward gets the next free id and the constructor values shown, is saved
            // straight away, and then opens in its editor so the player can configure it.
            case "create" -> {
                AfkZoneReward reward = new AfkZoneReward(nextRewardId(zone), false, "", 1.0);
                zone.getRewards().add(reward);
                save(zone);
                MessageUtil.send(viewer, "afkzone.menu.reward-created", rewardPlaceholders(zone, reward));
                open(viewer, View.REWARD_EDITOR, zone.getName(), reward.getId());
            }
            case "info" -> MessageUtil.send(viewer, "afkzone.menu.rewards-info", zonePlaceholders(zone));
            default -> {}
        }
    }

    /**
     * Reward icons in the list: shift plus right click deletes the reward and reopens the list,
     * and any other click opens that reward's editor. A reward that vanished since the list was
     * built just refreshes the list.
     */
    private void handleRewardSlot(Player viewer, Holder holder, int rewardId, ClickType click) {
        AfkZone zone = zone(holder.zoneName());
        if (zone == null) {
            open(viewer, View.MAIN, null, -1);
            return;
        }
        AfkZoneReward reward = reward(zone, rewardId);
        if (reward == null) {
            open(viewer, View.REWARDS, zone.getName(), -1);
            return;
        }
        if (click.isShiftClick() && click.isRightClick()) {
            zone.getRewards().remove(reward);
            save(zone);
            MessageUtil.send(viewer, "afkzone.menu.reward-deleted", rewardPlaceholders(zone, reward));
            open(viewer, View.REWARDS, zone.getName(), -1);
            return;
        }
        open(viewer, View.REWARD_EDITOR, zone.getName(), reward.getId());
    }

    private void handleRewardEditor(Player viewer, String zoneName, int rewardId, String key, ClickType click) {
        AfkZone zone = zone(zoneName);
        if (zone == null) {
            open(viewer, View.MAIN, null, -1);
            return;
        }
        AfkZoneReward reward = reward(zone, rewardId);
        if (reward == null) {
            open(viewer, View.REWARDS, zone.getName(), -1);
            return;
        }

        switch (key) {
            // The "type" button opens the content grid, where the mix of items and commands
            // decides the reward's type.
            case "type" -> open(viewer, View.REWARD_CONTENT, zone.getName(), reward.getId());
            case "chance" -> startInput(viewer, zone, reward, InputType.CHANCE);
            case "permission" -> startInput(viewer, zone, reward, InputType.PERMISSION);
            case "time-range" -> {
                // Shift plus right click resets the window to zero through unlimited, with
                // Long.MAX_VALUE meaning no maximum. Otherwise a right click prompts for the
                // maximum and any other click, shift-left included, prompts for the minimum.
                if (click.isShiftClick() && click.isRightClick()) {
                    reward.setMinTime(0L);
                    reward.setMaxTime(Long.MAX_VALUE);
                    save(zone);
                    MessageUtil.send(viewer, "afkzone.menu.reward-updated", rewardPlaceholders(zone, reward));
                    open(viewer, View.REWARD_EDITOR, zone.getName(), reward.getId());
                } else {
                    startInput(viewer, zone, reward, click.isRightClick() ? InputType.MAX_TIME : InputType.MIN_TIME);
                }
            }
            default -> {}
        }
    }

    private void handleRewardContent(Player viewer, Holder holder, Inventory inv, String key) {
        if (key == null) return;
        AfkZone zone = zone(holder.zoneName());
        if (zone == null) {
            open(viewer, View.MAIN, null, -1);
            return;
        }
        AfkZoneReward reward = reward(zone, holder.rewardId());
        if (reward == null) {
            open(viewer, View.REWARDS, zone.getName(), -1);
            return;
        }
        // Each of the three actions writes the grid to the reward first, so edits are not lost
        // when the view changes. Each then sets skipCloseSave so the close that follows does not
        // save again. Only "save" notifies the player.
        switch (key) {
            case "back" -> {
                saveRewardContent(viewer, holder, inv, false);
                holder.setSkipCloseSave(true);
                open(viewer, View.REWARD_EDITOR, zone.getName(), reward.getId());
            }
            case "save" -> {
                saveRewardContent(viewer, holder, inv, true);
                holder.setSkipCloseSave(true);
                open(viewer, View.REWARD_EDITOR, zone.getName(), reward.getId());
            }
            case "add-command" -> {
                saveRewardContent(viewer, holder, inv, false);
                holder.setSkipCloseSave(true);
                // startInput closes the inventory. The grid has already been saved and the skip
                // flag set, so the close listener leaves the content alone.
                startInput(viewer, zone, reward, InputType.COMMAND);
            }
            default -> {}
        }
    }

    private void handleCommandPaper(Player viewer, Holder holder, Inventory inv, int commandIndex, ClickType click) {
        AfkZone zone = zone(holder.zoneName());
        if (zone == null) {
            open(viewer, View.MAIN, null, -1);
            return;
        }
        AfkZoneReward reward = reward(zone, holder.rewardId());
        if (reward == null) {
            open(viewer, View.REWARDS, zone.getName(), -1);
            return;
        }
        // Deleting a command rebuilds the grid, so the current grid is saved first, or any item
        // edits would be lost. The index is checked again because the command list may have
        // changed since the papers were placed. The commands after the removed one shift down one
        // place.
        if (click.isShiftClick() && click.isRightClick()) {
            saveRewardContent(viewer, holder, inv, false);
            if (commandIndex >= 0 && commandIndex < reward.getCommands().size()) {
                String removed = reward.getCommands().remove(commandIndex);
                save(zone);
                MessageUtil.send(viewer, "afkzone.menu.command-input.removed",
                        commandPlaceholders(zone, reward, commandIndex, removed));
            }
            holder.setSkipCloseSave(true);
            open(viewer, View.REWARD_CONTENT, zone.getName(), reward.getId());
            return;
        }
        // A plain click on a paper only reports the command; nothing changes.
        if (commandIndex >= 0 && commandIndex < reward.getCommands().size()) {
            MessageUtil.send(viewer, "afkzone.menu.command-input.info",
                    commandPlaceholders(zone, reward, commandIndex, reward.getCommands().get(commandIndex)));
        }
    }

    private void handleSettings(Player viewer, String zoneName, String key, ClickType click) {
        AfkZone zone = zone(zoneName);
        if (zone == null) {
            open(viewer, View.MAIN, null, -1);
            return;
        }
        switch (key) {
            // The interval is kept in milliseconds. A left click adds a minute, a right click
            // subtracts one, with a floor of 10,000 ms. For example, 70,000 right-clicked becomes
            // 10,000, and 10,000 right-clicked stays at 10,000.
            case "reward-interval" -> zone.setRewardInterval(Math.max(10_000L,
                    zone.getRewardInterval() + (click.isRightClick() ? -60_000L : 60_000L)));
            case "roll-amount" -> zone.setRollAmount(Math.max(1,
                    zone.getRollAmount() + (click.isRightClick() ? -1 : 1)));
            case "bossbar" -> zone.setBossbarEnabled(!zone.isBossbarEnabled());
            case "actionbar" -> zone.setActionbarEnabled(!zone.isActionbarEnabled());
            case "title" -> zone.setTitleEnabled(!zone.isTitleEnabled());
            case "sounds" -> zone.setSoundsEnabled(!zone.isSoundsEnabled());
            case "particles" -> zone.setParticlesEnabled(!zone.isParticlesEnabled());
            // The floor is -1 because a negative limit is shown as unlimited (see
            // zonePlaceholders). A left click on -1 gives 0.
            case "anti-abuse" -> zone.setMaxAccountsPerIp(Math.max(-1,
                    zone.getMaxAccountsPerIp() + (click.isRightClick() ? -1 : 1)));
            // An unknown key returns before saving, so static decoration clicks neither write the
            // zone nor reset its timers.
            default -> {
                return;
            }
        }
        save(zone);
        MessageUtil.send(viewer, "afkzone.menu.settings-updated", zonePlaceholders(zone));
        open(viewer, View.SETTINGS, zone.getName(), -1);
    }

    private void handleConfirmDelete(Player viewer, String zoneName, String key) {
        AfkZone zone = zone(zoneName);
        if (zone == null) {
            open(viewer, View.MAIN, null, -1);
            return;
        }
        switch (key) {
            // The deletion goes through the zone manager. The already-loaded zone object is still
            // held, so its name can be used for the message afterwards.
            case "confirm" -> {
                plugin.afkzone().zones().deleteZone(zone.getName());
                MessageUtil.send(viewer, "afkzone.commands.zone-deleted",
                        Map.of("zone", zone.getName(), "name", zone.getName()));
                open(viewer, View.MAIN, null, -1);
            }
            case "cancel" -> open(viewer, View.EDITOR, zone.getName(), -1);
            default -> {}
        }
    }

    /**
     * Copies the grid back into the reward and persists it. If the zone or reward no longer exists
     * it returns without saving, and the dirty flag is left unchanged.
     */
    private void saveRewardContent(Player viewer, Holder holder, Inventory inv, boolean notify) {
        AfkZone zone = zone(holder.zoneName());
        if (zone == null) return;
        AfkZoneReward reward = reward(zone, holder.rewardId());
        if (reward == null) return;

        List<ItemStack> items = new ArrayList<>();
        for (int slot : holder.contentSlots()) {
            // Command papers and out-of-range slots are skipped, so papers are never stored as
            // items. The grid items replace the items that were shown in it.
            if (slot < 0 || slot >= inv.getSize() || holder.commandSlots().containsKey(slot)) continue;
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            items.add(item.clone());
        }
        // Items beyond the content slot count were never shown in the grid, so they are kept.
        int shownLimit = contentSlots(holder.definition()).size();
        int shown = 0;
        for (ItemStack item : reward.getItems()) {
            if (item == null || item.getType().isAir()) continue;
            if (shown++ >= shownLimit) items.add(item.clone());
        }
        reward.setItems(items);
        save(zone);
        // Clearing dirty means a later close will not save again unless the grid is touched once
        // more.
        holder.setDirty(false);
        if (notify) {
            MessageUtil.send(viewer, "afkzone.menu.content-saved", rewardPlaceholders(zone, reward));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only the content view saves on close. It is skipped when navigation already saved the
        // grid, while the GUI manager reports a reload, and when no click or drag changed an
        // editable slot.
        if (!(event.getInventory().getHolder() instanceof Holder holder)) return;
        if (holder.view() != View.REWARD_CONTENT || holder.skipCloseSave() || plugin.gui().isReloading()) return;
        if (holder.dirty() && event.getPlayer() instanceof Player player) {
            saveRewardContent(player, holder, event.getInventory(), false);
        }
    }

    /**
     * Drags are blocked in every view except the content grid.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder holder)) return;
        if (holder.view() != View.REWARD_CONTENT) {
            event.setCancelled(true);
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        // In the grid, a drag is blocked if any dragged slot in the top inventory is locked or
        // holds a command paper. Raw slots at or above the top size are the player's own inventory
        // and are always allowed.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize && (!holder.contentSlots().contains(rawSlot)
                    || holder.commandSlots().containsKey(rawSlot))) {
                event.setCancelled(true);
                return;
            }
        }
        holder.setDirty(true);
    }

    /**
     * LOWEST priority means this runs before other listeners at higher priorities, so the answer
     * can be cancelled before they see it. Removing the entry both reads and clears it, so a given
     * prompt is acted on only once, even though the legacy chat listener below competes for the
     * same entry.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        PendingInput pending = pendingInputs.remove(event.getPlayer().getUniqueId());
        if (pending == null) return;
        event.setCancelled(true);
        String message = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        Player player = event.getPlayer();
        // Chat events arrive off the main thread, so the answer is handled on the player's entity
        // scheduler, where inventories and zone data are touched.
        plugin.scheduler().runEntityTask(player, () -> handleInputPrompt(player, pending, message));
    }

    /**
     * Same handling for the legacy chat event, using its raw message string instead of a
     * serialized component.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    @SuppressWarnings("deprecation")
    public void onLegacyChat(AsyncPlayerChatEvent event) {
        PendingInput pending = pendingInputs.remove(event.getPlayer().getUniqueId());
        if (pending == null) return;
        event.setCancelled(true);
        String message = event.getMessage().trim();
        Player player = event.getPlayer();
        plugin.scheduler().runEntityTask(player, () -> handleInputPrompt(player, pending, message));
    }

    /**
     * The prompt is registered before the inventory closes, so no chat line can arrive in between
     * and be missed. The prompt is keyed by zone name and reward id rather than by live objects.
     */
    private void startInput(Player viewer, AfkZone zone, AfkZoneReward reward, InputType type) {
        pendingInputs.put(viewer.getUniqueId(), new PendingInput(zone.getName(), reward.getId(), type));
        viewer.closeInventory();
        MessageUtil.send(viewer, type.promptKey(), rewardPlaceholders(zone, reward));
    }

    /**
     * The zone and reward are looked up again because either may have been deleted while the
     * player was typing; each missing case returns to the nearest view that still exists.
     */
    private void handleInputPrompt(Player player, PendingInput pending, String message) {
        AfkZone zone = zone(pending.zoneName());
        if (zone == null) {
            open(player, View.MAIN, null, -1);
            return;
        }
        AfkZoneReward reward = reward(zone, pending.rewardId());
        if (reward == null) {
            open(player, View.REWARDS, zone.getName(), -1);
            return;
        }
        // "cancel" or "cancelar", in any case, returns to where the prompt came from: the content
        // grid for commands, the reward editor for all other prompts.
        if (message.equalsIgnoreCase("cancel") || message.equalsIgnoreCase("cancelar")) {
            MessageUtil.send(player, "afkzone.menu.input-cancelled", rewardPlaceholders(zone, reward));
            open(player, pending.type().contentInput() ? View.REWARD_CONTENT : View.REWARD_EDITOR,
                    zone.getName(), reward.getId());
            return;
        }

        switch (pending.type()) {
            case COMMAND -> handleCommandInput(player, zone, reward, message);
            case CHANCE -> handleChanceInput(player, zone, reward, message);
            case PERMISSION -> handlePermissionInput(player, zone, reward, message);
            case MIN_TIME -> handleTimeInput(player, zone, reward, message, true);
            case MAX_TIME -> handleTimeInput(player, zone, reward, message, false);
        }
    }

    /**
     * A single leading slash is stripped and the rest trimmed, so "/say hi" is stored as "say hi".
     * A bare "/" leaves an empty string and is rejected.
     */
    private void handleCommandInput(Player player, AfkZone zone, AfkZoneReward reward, String message) {
        String command = message.startsWith("/") ? message.substring(1).trim() : message;
        if (command.isBlank()) {
            MessageUtil.send(player, "errors.invalid-format", Map.of("input", message));
            open(player, View.REWARD_CONTENT, zone.getName(), reward.getId());
            return;
        }
        reward.addCommand(command);
        save(zone);
        MessageUtil.send(player, "afkzone.menu.command-input.added",
                commandPlaceholders(zone, reward, reward.getCommands().size() - 1, command));
        open(player, View.REWARD_CONTENT, zone.getName(), reward.getId());
    }

    /**
     * Invalid chance input is reported and the editor reopens with the chance unchanged.
     */
    private void handleChanceInput(Player player, AfkZone zone, AfkZoneReward reward, String message) {
        Double chance = parseChance(message);
        if (chance == null) {
            MessageUtil.send(player, "errors.invalid-format", Map.of("input", message));
            open(player, View.REWARD_EDITOR, zone.getName(), reward.getId());
            return;
        }
        reward.setChance(chance);
        save(zone);
        MessageUtil.send(player, "afkzone.menu.chance-input.updated", rewardPlaceholders(zone, reward));
        open(player, View.REWARD_EDITOR, zone.getName(), reward.getId());
    }

    /**
     * A clear word such as "none" or "-" removes the permission by storing an empty string. Input
     * containing a space is rejected as invalid.
     */
    private void handlePermissionInput(Player player, AfkZone zone, AfkZoneReward reward, String message) {
        String permission = message.trim();
        if (isClearValue(permission)) {
            reward.setPermission("");
            save(zone);
            MessageUtil.send(player, "afkzone.menu.permission-input.cleared", rewardPlaceholders(zone, reward));
            open(player, View.REWARD_EDITOR, zone.getName(), reward.getId());
            return;
        }
        if (permission.contains(" ")) {
            MessageUtil.send(player, "errors.invalid-format", Map.of("input", message));
            open(player, View.REWARD_EDITOR, zone.getName(), reward.getId());
            return;
        }
        reward.setPermission(permission);
        save(zone);
        MessageUtil.send(player, "afkzone.menu.permission-input.updated", rewardPlaceholders(zone, reward));
        open(player, View.REWARD_EDITOR, zone.getName(), reward.getId());
    }

    private void handleTimeInput(Player player, AfkZone zone, AfkZoneReward reward, String message, boolean minimum) {
        // Clear words are honoured only for the maximum, where they mean no limit. For the minimum
        // they fall through to parsing and fail as invalid input.
        if (!minimum && isClearValue(message)) {
            reward.setMaxTime(Long.MAX_VALUE);
            save(zone);
            MessageUtil.send(player, "afkzone.menu.time-input.updated", rewardPlaceholders(zone, reward));
            open(player, View.REWARD_EDITOR, zone.getName(), reward.getId());
            return;
        }
        // TimeUtil's duration format is tried first, then a plain number of seconds. Negative
        // values are rejected either way.
        Long seconds = TimeUtil.parseDurationSeconds(message);
        if (seconds == null) {
            try {
                seconds = Long.parseLong(message);
            } catch (NumberFormatException ignored) {}
        }
        if (seconds == null || seconds < 0L) {
            MessageUtil.send(player, "errors.invalid-format", Map.of("input", message));
            open(player, View.REWARD_EDITOR, zone.getName(), reward.getId());
            return;
        }
        // The window is kept ordered. For example, a minimum of 600 with a finite maximum of 300
        // raises the maximum to 600. An unlimited maximum is left alone.
        if (minimum) {
            reward.setMinTime(seconds);
            if (reward.getMaxTime() != Long.MAX_VALUE && reward.getMaxTime() < seconds) {
                reward.setMaxTime(seconds);
            }
        } else {
            // A maximum below the current minimum is raised to it; entering 300 with a minimum of
            // 600 stores 600.
            reward.setMaxTime(Math.max(seconds, reward.getMinTime()));
        }
        save(zone);
        MessageUtil.send(player, "afkzone.menu.time-input.updated", rewardPlaceholders(zone, reward));
        open(player, View.REWARD_EDITOR, zone.getName(), reward.getId());
    }

    /** Values above 1 or written with % are read as percentages; otherwise as a fraction. */
    private Double parseChance(String message) {
        // Null and blank input both yield null, which the caller reports as invalid input.
        if (message == null || message.isBlank()) return null;
        // A comma decimal is accepted, so "0,25" parses as 0.25.
        String normalized = message.trim().replace("%", "").replace(",", ".");
        try {
            double value = Double.parseDouble(normalized);
            if (value < 0D) return null;
            if (value > 100D) return null;
            // Examples: "50" gives 0.5, "0.5" gives 0.5, "1" stays 1.0, "1%" gives 0.01 and "100%"
            // gives 1.0. The upper check runs before the division, so "150" is rejected rather
            // than becoming 1.5.
            if (value > 1D || message.contains("%")) value = value / 100D;
            return value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The comparison is trimmed and case-insensitive. The same word list serves both clearing a
     * permission and removing a time maximum.
     */
    private boolean isClearValue(String message) {
        if (message == null) return false;
        String normalized = message.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("-")
                || normalized.equals("none")
                || normalized.equals("ninguno")
                || normalized.equals("sin permiso")
                || normalized.equals("sinpermiso")
                || normalized.equals("unlimited")
                || normalized.equals("ilimitado")
                || normalized.equals("clear")
                || normalized.equals("limpiar")
                || normalized.equals("remove")
                || normalized.equals("borrar");
    }

    /**
     * Incomplete zones are refused with a message instead of being teleported to.
     */
    private void teleport(Player viewer, AfkZone zone) {
        if (!zone.isComplete()) {
            MessageUtil.send(viewer, "afkzone.commands.zone-incomplete", zonePlaceholders(zone));
            return;
        }
        viewer.teleport(zone.getCenter());
        MessageUtil.send(viewer, "afkzone.commands.teleported", zonePlaceholders(zone));
    }

    /**
     * The selection is read first but used only after hasCompleteSelection passes, so both corners
     * exist when they are read. It is cleared after use so it cannot be applied to another zone by
     * accident.
     */
    private void redefine(Player viewer, AfkZone zone) {
        Location[] selection = plugin.afkzone().getSelection(viewer.getUniqueId());
        if (!plugin.afkzone().hasCompleteSelection(viewer.getUniqueId())) {
            MessageUtil.send(viewer, "afkzone.commands.selection-required", Map.of());
            return;
        }
        zone.setPos1(selection[0]);
        zone.setPos2(selection[1]);
        save(zone);
        plugin.afkzone().clearSelection(viewer.getUniqueId());
        MessageUtil.send(viewer, "afkzone.commands.zone-redefined", zonePlaceholders(zone));
        open(viewer, View.EDITOR, zone.getName(), -1);
    }

    /**
     * Mirrors the navigation hierarchy one level up. The main list, the selector and the
     * confirmation screen have no back target here.
     */
    private void openBack(Player viewer, Holder holder) {
        switch (holder.view()) {
            case EDITOR -> open(viewer, View.MAIN, null, -1);
            case REWARDS, SETTINGS, CONFIRM_DELETE -> open(viewer, View.EDITOR, holder.zoneName(), -1);
            case REWARD_EDITOR -> open(viewer, View.REWARDS, holder.zoneName(), -1);
            case REWARD_CONTENT -> open(viewer, View.REWARD_EDITOR, holder.zoneName(), holder.rewardId());
            default -> {}
        }
    }

    /**
     * Negative reward ids and null zone names are left out of the placeholders, and build turns
     * their absence back into -1 and null. The open is deferred one tick rather than done inside
     * the current click, chat or close handler, and it goes through the GUI manager under the id
     * "afkzone".
     */
    private void open(Player viewer, View view, String zoneName, int rewardId) {
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put("view", view.id());
        if (zoneName != null) ph.put("zone", zoneName);
        if (rewardId >= 0) ph.put("reward", String.valueOf(rewardId));
        plugin.scheduler().runEntityTaskDelayed(viewer, () -> plugin.gui().openGui("afkzone", viewer, ph), 1L);
    }

    /**
     * Every change is followed by a timer reset for that zone, so running sessions pick up new
     * intervals, rewards and settings.
     */
    private void save(AfkZone zone) {
        plugin.afkzone().zones().saveZone(zone);
        if (plugin.afkzone() != null && zone != null) {
            plugin.afkzone().resetZoneTimers(zone.getName());
        }
    }

    /**
     * Null or blank names, or a missing afkzone module, yield null. Callers treat null as "return
     * to the zone list".
     */
    private AfkZone zone(String zoneName) {
        if (zoneName == null || zoneName.isBlank() || plugin.afkzone() == null) return null;
        return plugin.afkzone().zones().getZone(zoneName);
    }

    /**
     * Linear search by id. Ids created here start at 1, so the -1 used for "no reward" never
     * matches one of them.
     */
    private AfkZoneReward reward(AfkZone zone, int rewardId) {
        if (zone == null) return null;
        return zone.getRewards().stream()
                .filter(reward -> reward.getId() == rewardId)
                .findFirst()
                .orElse(null);
    }

    /**
     * Example: ids 1, 2 and 5 give 6, and a zone with no rewards gives 1.
     */
    private int nextRewardId(AfkZone zone) {
        return zone.getRewards().stream().mapToInt(AfkZoneReward::getId).max().orElse(0) + 1;
    }

    /** Returns the key of the item at the slot, preferring any item over the filler. */
    private String itemKeyAt(GuiDefinition definition, int slot) {
        // With several non-filler items on one slot, the first in the definition's map order wins.
        // The result is null when no item covers the slot.
        String foundKey = null;
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            if (!item.slots().contains(slot)) continue;
            if (!item.key().equalsIgnoreCase("filler")) return item.key();
            foundKey = item.key();
        }
        return foundKey;
    }

    /**
     * Returns the slots from 0 to rows*9-1 that no static item claims (filler counts as claimed),
     * in ascending order. The list is mutable, because buildRewards removes the back slot from it.
     */
    private List<Integer> availableSlots(GuiDefinition definition) {
        Set<Integer> used = new HashSet<>();
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            used.addAll(item.slots());
        }
        List<Integer> slots = new ArrayList<>();
        int size = definition.rows() * 9;
        for (int slot = 0; slot < size; slot++) {
            if (!used.contains(slot)) slots.add(slot);
        }
        return slots;
    }

    /**
     * Configured "content-slots" are kept only if they are inside the inventory and not under a
     * static item. If every configured slot is filtered out, the result is empty rather than the
     * fallback.
     */
    private List<Integer> contentSlots(GuiDefinition definition) {
        Set<Integer> staticSlots = new HashSet<>();
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            staticSlots.addAll(item.slots());
        }
        List<Integer> slots = GuiDefinition.parseSlots(definition.config().getStringList("content-slots"));
        if (!slots.isEmpty()) {
            return slots.stream()
                    .filter(slotValue -> slotValue >= 0 && slotValue < definition.rows() * 9)
                    .filter(slotValue -> !staticSlots.contains(slotValue))
                    .toList();
        }
        // The fallback covers rows two to four, slots 9 to 35, minus static slots. For example, a
        // 3-row menu gives min(27, 36) = 27, so slots 9 to 26.
        List<Integer> fallback = new ArrayList<>();
        int size = definition.rows() * 9;
        for (int slot = 9; slot < Math.min(size, 36); slot++) {
            if (!staticSlots.contains(slot)) fallback.add(slot);
        }
        return fallback;
    }

    /**
     * Middle of the bottom row: 5 rows gives 45 - 5 = 40. Only zero rows makes this negative (-5);
     * that gives -1, and addBack then skips the arrow.
     */
    private int backSlot(GuiDefinition definition) {
        int preferred = definition.rows() * 9 - 5;
        if (preferred < 0) preferred = definition.rows() * 9 - 1;
        return preferred;
    }

    /**
     * The arrow is drawn only when the back slot is inside the inventory, and it replaces whatever
     * static item was there.
     */
    private void addBack(Inventory inv, Holder holder, Player viewer, Map<String, String> ph) {
        if (holder.backSlot() < 0 || holder.backSlot() >= inv.getSize()) return;
        inv.setItem(holder.backSlot(), simpleItem(Material.ARROW,
                langString("afkzone.menu.back.name", "<#D1D5DB>Volver</#D1D5DB>"),
                langList("afkzone.menu.back.lore", List.of("<gray>Regresar al menu anterior.</gray>")),
                viewer, ph));
    }

    /**
     * Lime for enabled zones, red for disabled ones. The lore values come from zonePlaceholders.
     */
    private ItemStack zoneItem(Player viewer, AfkZone zone) {
        return simpleItem(zone.isEnabled() ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
                langString("afkzone.menu.zone-item.name", "<#5EEAD4>%zone%</#5EEAD4>"),
                langList("afkzone.menu.zone-item.lore", List.of(
                        "<gray>Estado:</gray> %status%",
                        "<gray>Recompensas:</gray> <#FACC15>%rewards%</#FACC15>",
                        "<gray>Click para editar.</gray>")),
                viewer, zonePlaceholders(zone));
    }

    /**
     * The selector always uses an ender pearl icon, because only enabled zones reach it.
     */
    private ItemStack selectorZoneItem(Player viewer, AfkZone zone) {
        return simpleItem(Material.ENDER_PEARL,
                langString("afkzone.selector.zone-item.name", "<#5EEAD4><bold>%zone%</bold></#5EEAD4>"),
                langList("afkzone.selector.zone-item.lore", List.of(
                        "<gray>Recompensa cada:</gray> <#FACC15>%reward_interval%</#FACC15>",
                        "<gray>Recompensas:</gray> <#FACC15>%rewards%</#FACC15>",
                        " ",
                        "<#86EFAC>Click para ir.</#86EFAC>")),
                viewer, zonePlaceholders(zone));
    }

    /**
     * The icon from rewardIcon is a fresh stack or a clone, so overwriting its name and lore does
     * not touch the stored reward items.
     */
    private ItemStack rewardItem(Player viewer, AfkZone zone, AfkZoneReward reward) {
        ItemStack stack = rewardIcon(reward);
        return applyDisplay(stack,
                langString("afkzone.menu.reward-item.name", "<#5EEAD4>Recompensa #%reward_id%</#5EEAD4>"),
                langList("afkzone.menu.reward-item.lore", List.of(
                        "<gray>Tipo:</gray> <white>%type%</white>",
                        "<gray>Chance:</gray> <#FACC15>%chance%</#FACC15>",
                        "<gray>Permiso:</gray> <white>%permission%</white>",
                        "<gray>Tiempo:</gray> <white>%min_time%</white> <dark_gray>-</dark_gray> <white>%max_time%</white>",
                        "<gray>Contenido:</gray> <white>%content%</white>",
                        "<gray>Click para editar.</gray>",
                        "<#FCA5A5>Shift + click derecho para eliminar.</#FCA5A5>")),
                viewer, rewardPlaceholders(zone, reward));
    }

    /**
     * The command text is escaped in commandPlaceholders, so tags inside a command show up
     * literally on the paper.
     */
    private ItemStack commandPaper(Player viewer, AfkZone zone, AfkZoneReward reward, int commandIndex, String command) {
        return simpleItem(Material.PAPER,
                langString("afkzone.menu.command-item.name", "<#5EEAD4>Comando #%command_number%</#5EEAD4>"),
                langList("afkzone.menu.command-item.lore", List.of(
                        "<gray>Comando:</gray> <white>/%command%</white>",
                        " ",
                        "<#FCA5A5>Shift + click derecho para eliminar.</#FCA5A5>")),
                viewer, commandPlaceholders(zone, reward, commandIndex, command));
    }

    /**
     * Commands only give paper, items only give a one-count clone of the first item, both give a
     * writable book, and an empty reward gives a barrier.
     */
    private ItemStack rewardIcon(AfkZoneReward reward) {
        if (reward.hasCommands() && !reward.hasItems()) return new ItemStack(Material.PAPER);
        if (reward.hasItems() && !reward.hasCommands()) {
            ItemStack icon = reward.getItems().getFirst().clone();
            icon.setAmount(1);
            return icon;
        }
        if (reward.hasCommands() && reward.hasItems()) return new ItemStack(Material.WRITABLE_BOOK);
        return new ItemStack(Material.BARRIER);
    }

    private ItemStack simpleItem(Material material, String rawName, List<String> rawLore,
                                 Player viewer, Map<String, String> ph) {
        // A fresh stack of the material, given a name and lore through applyDisplay.
        ItemStack stack = new ItemStack(material);
        return applyDisplay(stack, rawName, rawLore, viewer, ph);
    }

    private ItemStack applyDisplay(ItemStack stack, String rawName, List<String> rawLore,
                                   Player viewer, Map<String, String> ph) {
        ItemMeta meta = stack.getItemMeta();
        // A material without item meta, such as air, is returned unchanged.
        if (meta == null) return stack;
        meta.displayName(MessageUtil.mini(viewer, "<!italic>" + rawName, ph));
        if (rawLore != null && !rawLore.isEmpty()) {
            List<Component> lore = new ArrayList<>();
            for (String line : rawLore) {
                // Placeholders are applied before the line is split on newlines. That lets
                // multi-line values such as items_preview, joined with "\n", become separate lore
                // lines. Each piece is then parsed with an empty map, since substitution is
                // already done.
                String applied = PlaceholderUtil.apply(viewer, line, ph);
                for (String split : applied.split("\\n")) {
                    lore.add(MessageUtil.mini(viewer, "<!italic>" + split, Map.of()));
                }
            }
            meta.lore(lore);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Both "zone" and "name" carry the zone name, so message templates may use either one.
     */
    private Map<String, String> zonePlaceholders(AfkZone zone) {
        Map<String, String> ph = new LinkedHashMap<>();
        ph.put("zone", zone.getName());
        ph.put("name", zone.getName());
        ph.put("status", langString(zone.isEnabled()
                ? "afkzone.status.enabled" : "afkzone.status.disabled", zone.isEnabled() ? "activa" : "inactiva"));
        ph.put("pos1", zone.getPos1() == null
                ? langString("afkzone.status.undefined", "sin definir")
                : formatLocation(zone.getPos1()));
        ph.put("pos2", zone.getPos2() == null
                ? langString("afkzone.status.undefined", "sin definir")
                : formatLocation(zone.getPos2()));
        // The interval is stored in milliseconds and shown in seconds with a floor of 1. For
        // example, 90,000 gives 90, and 500 gives 0, which is raised to 1.
        ph.put("reward_interval", TimeUtil.formatSeconds(plugin, Math.max(1L, zone.getRewardInterval() / 1000L)));
        ph.put("reward_interval_seconds", String.valueOf(Math.max(1L, zone.getRewardInterval() / 1000L)));
        ph.put("roll_amount", String.valueOf(zone.getRollAmount()));
        ph.put("rewards", String.valueOf(zone.getRewards().size()));
        ph.put("bossbar", booleanLabel(zone.isBossbarEnabled()));
        ph.put("actionbar", booleanLabel(zone.isActionbarEnabled()));
        ph.put("title", booleanLabel(zone.isTitleEnabled()));
        ph.put("sounds", booleanLabel(zone.isSoundsEnabled()));
        ph.put("particles", booleanLabel(zone.isParticlesEnabled()));
        // A negative per-IP limit is shown as the unlimited label instead of the number.
        ph.put("max_accounts_per_ip", zone.getMaxAccountsPerIp() < 0
                ? langString("afkzone.status.unlimited", "sin limite")
                : String.valueOf(zone.getMaxAccountsPerIp()));
        return ph;
    }

    /**
     * Extends the zone placeholders, so any reward message can also use the zone keys.
     */
    private Map<String, String> rewardPlaceholders(AfkZone zone, AfkZoneReward reward) {
        Map<String, String> ph = new LinkedHashMap<>(zonePlaceholders(zone));
        ph.put("reward_id", String.valueOf(reward.getId()));
        ph.put("type", rewardType(reward));
        // The fraction is shown as a rounded percent; 0.333 gives 33.3, which rounds to "33%".
        ph.put("chance", Math.round(reward.getChance() * 100D) + "%");
        ph.put("permission", reward.getPermission() == null || reward.getPermission().isBlank()
                ? langString("afkzone.status.none", "ninguno") : reward.getPermission());
        ph.put("min_time", TimeUtil.formatSeconds(plugin, reward.getMinTime()));
        // Long.MAX_VALUE is the no-limit marker, so it is shown as the unlimited label rather than
        // formatted as a duration.
        ph.put("max_time", reward.getMaxTime() == Long.MAX_VALUE
                ? langString("afkzone.status.unlimited", "sin limite")
                : TimeUtil.formatSeconds(plugin, reward.getMaxTime()));
        ph.put("items", String.valueOf(reward.getItems().size()));
        ph.put("commands", String.valueOf(reward.getCommands().size()));
        ph.put("content", contentSummary(reward));
        ph.put("items_preview", itemPreview(reward));
        ph.put("commands_preview", commandPreview(reward));
        return ph;
    }

    /**
     * The command number is one-based for display; index 0 is shown as "#1".
     */
    private Map<String, String> commandPlaceholders(AfkZone zone, AfkZoneReward reward, int commandIndex, String command) {
        Map<String, String> ph = new LinkedHashMap<>(rewardPlaceholders(zone, reward));
        ph.put("command", escapeMini(command));
        ph.put("command_number", String.valueOf(commandIndex + 1));
        return ph;
    }

    /**
     * Classifies a reward as mixed, command, item or empty from whether it has commands and
     * whether it has items; the text comes from lang with colored fallbacks.
     */
    private String rewardType(AfkZoneReward reward) {
        if (reward.hasCommands() && reward.hasItems()) {
            return langString("afkzone.status.mixed", "<#86EFAC>mixta</#86EFAC>");
        }
        if (reward.hasCommands()) {
            return langString("afkzone.status.command", "<#5EEAD4>comando</#5EEAD4>");
        }
        if (reward.hasItems()) {
            return langString("afkzone.status.item", "<#FACC15>item</#FACC15>");
        }
        return langString("afkzone.status.empty", "<gray>vacia</gray>");
    }

    /**
     * The count tokens are replaced here, not by the placeholder layer. The parts are joined with
     * a dark gray bar, and a reward with neither items nor commands shows the empty label.
     */
    private String contentSummary(AfkZoneReward reward) {
        List<String> parts = new ArrayList<>();
        if (reward.hasItems()) {
            parts.add(langString("afkzone.menu.summary.items", "<#FACC15>%items%</#FACC15> items")
                    .replace("%items%", String.valueOf(reward.getItems().size())));
        }
        if (reward.hasCommands()) {
            parts.add(langString("afkzone.menu.summary.commands", "<#5EEAD4>%commands%</#5EEAD4> comandos")
                    .replace("%commands%", String.valueOf(reward.getCommands().size())));
        }
        if (parts.isEmpty()) {
            return langString("afkzone.status.empty", "<gray>vacia</gray>");
        }
        return String.join(" <dark_gray>|</dark_gray> ", parts);
    }

    /**
     * At most five item lines, plus a "+N" line for the rest. For example, 8 items give five lines
     * and "+3". Labels are escaped so item names cannot inject tags.
     */
    private String itemPreview(AfkZoneReward reward) {
        if (!reward.hasItems()) return langString("afkzone.status.none", "<gray>ninguno</gray>");
        List<String> lines = new ArrayList<>();
        int limit = Math.min(5, reward.getItems().size());
        for (int i = 0; i < limit; i++) {
            lines.add("<dark_gray>-</dark_gray> <white>" + escapeMini(itemLabel(reward.getItems().get(i))) + "</white>");
        }
        if (reward.getItems().size() > limit) {
            lines.add("<dark_gray>-</dark_gray> <gray>+" + (reward.getItems().size() - limit) + "</gray>");
        }
        return String.join("\n", lines);
    }

    /**
     * Same five-line limit as the item preview, with each command prefixed by a slash and escaped.
     */
    private String commandPreview(AfkZoneReward reward) {
        if (!reward.hasCommands()) return langString("afkzone.status.none", "<gray>ninguno</gray>");
        List<String> lines = new ArrayList<>();
        int limit = Math.min(5, reward.getCommands().size());
        for (int i = 0; i < limit; i++) {
            lines.add("<dark_gray>-</dark_gray> <white>/" + escapeMini(reward.getCommands().get(i)) + "</white>");
        }
        if (reward.getCommands().size() > limit) {
            lines.add("<dark_gray>-</dark_gray> <gray>+" + (reward.getCommands().size() - limit) + "</gray>");
        }
        return String.join("\n", lines);
    }

    /**
     * A custom display name is shown as plain text; otherwise the material name is used, so one
     * diamond sword gives "1x diamond sword".
     */
    private String itemLabel(ItemStack item) {
        if (item == null) return "";
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName() && meta.displayName() != null) {
            return item.getAmount() + "x " + PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        }
        return item.getAmount() + "x " + item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Null becomes an empty string so the placeholder maps never hold null.
     */
    private String escapeMini(String raw) {
        return raw == null ? "" : MM.escapeTags(raw);
    }

    /**
     * Uses the same lang keys as the zone status, but with the fallbacks "activo" and "inactivo".
     */
    private String booleanLabel(boolean value) {
        return langString(value ? "afkzone.status.enabled" : "afkzone.status.disabled",
                value ? "activo" : "inactivo");
    }

    /**
     * Block coordinates only. A location without a world shows the literal "world".
     */
    private String formatLocation(Location location) {
        String world = location.getWorld() == null ? "world" : location.getWorld().getName();
        return world + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    /**
     * A lang value that is not a string, such as a list, falls back to the default text.
     */
    private String langString(String key, String fallback) {
        Object value = plugin.lang().get(key, fallback);
        return value instanceof String string ? string : fallback;
    }

    /**
     * Entries that are not strings are dropped. An empty result, or a value that is not a list,
     * falls back to the default lines.
     */
    private List<String> langList(String key, List<String> fallback) {
        Object value = plugin.lang().get(key, fallback);
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            for (Object line : list) {
                if (line instanceof String string) lines.add(string);
            }
            return lines.isEmpty() ? fallback : lines;
        }
        return fallback;
    }

    /**
     * Null or non-numeric input gives the fallback instead of throwing.
     */
    private int parseInt(String raw, int fallback) {
        if (raw == null) return fallback;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Each id is what open() writes into the "view" placeholder and what parse reads back from
     * build.
     */
    public enum View {
        SELECTOR("selector"),
        MAIN("main"),
        EDITOR("editor"),
        REWARDS("rewards"),
        REWARD_EDITOR("reward-editor"),
        REWARD_CONTENT("reward-content"),
        SETTINGS("settings"),
        CONFIRM_DELETE("confirm-delete");

        private final String id;

        View(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Matching ignores case. Blank or unknown ids open the admin zone list rather than
         * failing.
         */
        static View parse(String raw) {
            if (raw == null || raw.isBlank()) return MAIN;
            for (View view : values()) {
                if (view.id.equalsIgnoreCase(raw)) return view;
            }
            return MAIN;
        }
    }

    /**
     * Each prompt type carries the lang key of its prompt message. contentInput decides whether a
     * cancelled answer returns to the content grid or to the reward editor.
     */
    private enum InputType {
        COMMAND("afkzone.menu.command-input.prompt", true),
        CHANCE("afkzone.menu.chance-input.prompt", false),
        PERMISSION("afkzone.menu.permission-input.prompt", false),
        MIN_TIME("afkzone.menu.time-input.min-prompt", false),
        MAX_TIME("afkzone.menu.time-input.max-prompt", false);

        private final String promptKey;
        private final boolean contentInput;

        InputType(String promptKey, boolean contentInput) {
            this.promptKey = promptKey;
            this.contentInput = contentInput;
        }

        String promptKey() {
            return promptKey;
        }

        boolean contentInput() {
            return contentInput;
        }
    }

    /**
     * Stores the zone name and reward id rather than live objects, so the answer is resolved
     * against current data.
     */
    private record PendingInput(String zoneName, int rewardId, InputType type) {}

    /**
     * Per-inventory state that also marks the inventory as owned by this manager. A new Holder is
     * created on every build, so the slot maps and both flags start empty for each reopened menu.
     */
    public static final class Holder implements InventoryHolder {
        private final View view;
        private final GuiDefinition definition;
        private final String zoneName;
        private final int rewardId;
        private final int backSlot;
        /**
         * Slot to zone name, filled only by the main list and the selector.
         */
        private final Map<Integer, String> zoneSlots;
        /**
         * Slot to reward id, filled only by the rewards list.
         */
        private final Map<Integer, Integer> rewardSlots;
        /**
         * Editable grid slots, filled only in the content view; the click, drag and save code all
         * check against it.
         */
        private final Set<Integer> contentSlots;
        /**
         * Slot to index in the reward's command list, for the papers placed after the items.
         */
        private final Map<Integer, Integer> commandSlots;
        /**
         * Set when a click or drag changes an editable slot, and cleared after the grid is saved.
         */
        private boolean dirty;
        /**
         * Set once navigation has saved the grid, so the close event that follows does not save it
         * again.
         */
        private boolean skipCloseSave;

        Holder(View view, GuiDefinition definition, String zoneName, int rewardId, int backSlot) {
            this.view = view;
            this.definition = definition;
            this.zoneName = zoneName;
            this.rewardId = rewardId;
            this.backSlot = backSlot;
            this.zoneSlots = new HashMap<>();
            this.rewardSlots = new HashMap<>();
            this.contentSlots = new HashSet<>();
            this.commandSlots = new HashMap<>();
        }

        public View view() {
            return view;
        }

        public GuiDefinition definition() {
            return definition;
        }

        public String zoneName() {
            return zoneName;
        }

        public int rewardId() {
            return rewardId;
        }

        public int backSlot() {
            return backSlot;
        }

        public Map<Integer, String> zoneSlots() {
            return zoneSlots;
        }

        public Map<Integer, Integer> rewardSlots() {
            return rewardSlots;
        }

        public Set<Integer> contentSlots() {
            return contentSlots;
        }

        public Map<Integer, Integer> commandSlots() {
            return commandSlots;
        }

        public boolean dirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public boolean skipCloseSave() {
            return skipCloseSave;
        }

        public void setSkipCloseSave(boolean skipCloseSave) {
            this.skipCloseSave = skipCloseSave;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
