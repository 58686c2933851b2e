/*
 * Runs a three-screen chest editor for one kit: a settings screen, an items screen where the kit's
 * contents are laid out and edited in place, and a position screen that picks the kit's slot in
 * the kits menu. Each opened inventory is owned by an EditorHolder that carries the screen, kit
 * name and return menu and page, so click, drag and close handling can recover its context from
 * the inventory alone. Layouts come from three YAML files under guis/kits, loaded by
 * loadDefinition and shared by every open editor. Button clicks go to executeActions, which
 * handles kit-specific action tags and forwards all others to ItemAction. Chat prompts keep one
 * pending edit per player until that player's next chat message. Items reach the kit service on
 * save, on navigation away from the items screen, or on close while edits are unsaved.
 */
package org.bralevan.axocore.core.gui.kits;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bralevan.axocore.core.gui.ItemAction;
import org.bralevan.axocore.core.module.kit.KitService;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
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
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as a listener on construction, and cleanup undoes that. handleClick carries no
 * event annotation, so clicks reach it only through a caller, and owns lets that caller test an
 * inventory first.
 */
final class KitEditorManager implements Listener {

    /**
     * One MiniMessage instance renders titles and lore. It also serializes lore lines back to text
     * so isOffhandMarkerLine can compare them.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final AxoCore plugin;
    private final ItemAction itemAction;
    private final KitMenuManager menuManager;
    /**
     * Persistent-data flag for the item that goes to the off hand. It lives only on stacks inside
     * the items screen, and clearOffhandMarker strips it before anything is stored.
     */
    private final NamespacedKey offhandKey;
    /**
     * Pending chat prompt per player UUID. Clicks write it on one thread and the async chat event
     * removes it on another, hence the concurrent map. A second prompt for the same player
     * replaces the first.
     */
    private final Map<UUID, ChatPrompt> prompts = new ConcurrentHashMap<>();

    private LoadedGui settingsGui;
    private LoadedGui itemsGui;
    private LoadedGui positionGui;
    /**
     * Raw top-inventory slots of the items screen that the player may change. Their insertion
     * order decides where relocated kit items and shift-clicked stacks land. The set is empty
     * until loadDefinition runs.
     */
    private Set<Integer> editableSlots = Set.of();
    /**
     * Slots of the position screen that may be chosen as the kit's menu slot. In menu-layout mode
     * this is every slot of the screen.
     */
    private Set<Integer> positionSlots = Set.of();
    /**
     * When true, the position screen mirrors the real kits menu through a PositionSnapshot. When
     * false, it draws its own grid from position.yml.
     */
    private boolean useMenuLayoutPosition = true;
    /**
     * Read from settings.yml. When false, every build method returns null, so no editor screen
     * opens and no message is sent.
     */
    private boolean enabled;

    /**
     * The definitions are loaded before the listener is registered, so the event handlers only run
     * once the GUIs and slot sets are in place.
     */
    KitEditorManager(AxoCore plugin, ItemAction itemAction, KitMenuManager menuManager) {
        this.plugin = plugin;
        this.itemAction = itemAction;
        this.menuManager = menuManager;
        this.offhandKey = new NamespacedKey(plugin, "kit_editor_offhand");
        loadDefinition();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Can be called again to reload. It replaces the three GUIs and both slot sets. Screens
     * already open keep only a kit name, menu and page in their holder, so they pick up the new
     * fields on their next click.
     */
    void loadDefinition() {
        this.settingsGui = loadGui("settings.yml", "Editor de kit", 5);
        this.itemsGui = loadGui("editor.yml", "Editar items", 6);
        this.positionGui = loadGui("position.yml", "Posicion del kit", 6);
        this.enabled = settingsGui.config().getBoolean("enabled", true);
        List<Integer> itemSlots = GuiDefinition.parseSlots(itemsGui.config().getStringList("editable-slots"));
        // A missing or empty editable-slots list falls back to the range string "0-44", parsed the
        // same way.
        if (itemSlots.isEmpty()) itemSlots = GuiDefinition.parseSlots(List.of("0-44"));
        this.editableSlots = new LinkedHashSet<>(itemSlots);
        this.useMenuLayoutPosition = positionGui.config().getBoolean("use-menu-layout", true);
        if (useMenuLayoutPosition) {
            Set<Integer> allSlots = new LinkedHashSet<>();
            // In this mode every slot is selectable. Six rows give slots 0 to 53, and the floor of
            // 9 keeps at least one row of slots if rows is 0 or less.
            int size = Math.max(9, positionGui.definition().rows() * 9);
            for (int slot = 0; slot < size; slot++) {
                allSlots.add(slot);
            }
            this.positionSlots = allSlots;
        } else {
            List<Integer> posSlots = GuiDefinition.parseSlots(positionGui.config().getStringList("position-slots"));
            // Default selectable grid when position-slots is missing or empty: three rows of seven
            // slots.
            if (posSlots.isEmpty()) posSlots = GuiDefinition.parseSlots(List.of("10-16", "19-25", "28-34"));
            this.positionSlots = new LinkedHashSet<>(posSlots);
        }
    }

    /**
     * Copies the bundled default out of the plugin jar only when the file is absent, then parses
     * it. Entries under items and buttons go into one ordered map, and button keys are also kept
     * apart. A key present in both sections ends up holding the buttons version and counts as a
     * button. Title and rows in the file override the defaults passed in.
     */
    private LoadedGui loadGui(String fileName, String title, int rows) {
        File file = new File(plugin.getDataFolder(), "guis/kits/" + fileName);
        if (!file.exists()) {
            plugin.saveResource("guis/kits/" + fileName, false);
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Map<String, GuiDefinition.GuiItem> items = new LinkedHashMap<>();
        Set<String> buttonKeys = new HashSet<>();
        loadSection(cfg.getConfigurationSection("items"), items);
        ConfigurationSection buttons = cfg.getConfigurationSection("buttons");
        if (buttons != null) {
            buttonKeys.addAll(buttons.getKeys(false));
            loadSection(buttons, items);
        }
        return new LoadedGui(new GuiDefinition(cfg.getString("title", title), cfg.getInt("rows", rows), items, cfg), buttonKeys);
    }

    /**
     * Keys whose value is not a section, such as plain strings, are skipped without a message.
     */
    private void loadSection(ConfigurationSection sec, Map<String, GuiDefinition.GuiItem> items) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            ConfigurationSection itemSec = sec.getConfigurationSection(key);
            if (itemSec != null) {
                items.put(key, GuiDefinition.GuiItem.fromSection(key, itemSec));
            }
        }
    }

    /**
     * Entry point from outside; the editor always starts on the settings screen.
     */
    void open(Player viewer, String kitName, String returnMenu, int returnPage) {
        openSettings(viewer, kitName, returnMenu, returnPage);
    }

    /**
     * A null build, from a disabled editor or an unknown kit, opens nothing.
     */
    private void openSettings(Player viewer, String kitName, String returnMenu, int returnPage) {
        Inventory inv = buildSettings(viewer, kitName, returnMenu, returnPage);
        if (inv != null) viewer.openInventory(inv);
    }

    private void openItems(Player viewer, String kitName, String returnMenu, int returnPage) {
        Inventory inv = buildItems(viewer, kitName, returnMenu, returnPage);
        if (inv != null) viewer.openInventory(inv);
    }

    private void openPosition(Player viewer, String kitName, String returnMenu, int returnPage) {
        Inventory inv = buildPosition(viewer, kitName, returnMenu, returnPage);
        if (inv != null) viewer.openInventory(inv);
    }

    private Inventory buildSettings(Player viewer, String kitName, String returnMenu, int returnPage) {
        if (!enabled) return null;
        KitService.KitDefinition kit = plugin.kit().kits().getKit(kitName);
        if (kit == null) return null;

        Map<String, String> ph = placeholders(viewer, kit, returnMenu, returnPage, settingsGui);
        EditorHolder holder = new EditorHolder(Screen.SETTINGS, kit.name(), returnMenu, returnPage);
        return buildConfiguredInventory(viewer, holder, settingsGui, ph);
    }

    /**
     * The configured decorations and buttons are placed first and the kit's stored items
     * afterwards, so a stored item overwrites anything sharing its slot.
     */
    private Inventory buildItems(Player viewer, String kitName, String returnMenu, int returnPage) {
        if (!enabled) return null;
        KitService.KitDefinition kit = plugin.kit().kits().getKit(kitName);
        if (kit == null) return null;

        Map<String, String> ph = placeholders(viewer, kit, returnMenu, returnPage, itemsGui);
        EditorHolder holder = new EditorHolder(Screen.ITEMS, kit.name(), returnMenu, returnPage);
        Inventory inv = buildConfiguredInventory(viewer, holder, itemsGui, ph);
        if (inv != null) fillKitItems(inv, kit);
        return inv;
    }

    /**
     * In menu-layout mode, the snapshot decides which menu and page are actually shown, and these
     * can differ from the ones requested. The holder stores the shown menu and page, so later
     * clicks, page turns and the saved position all refer to that view. Without a snapshot, the
     * configured grid from position.yml is drawn instead.
     */
    private Inventory buildPosition(Player viewer, String kitName, String returnMenu, int returnPage) {
        if (!enabled) return null;
        KitService.KitDefinition kit = plugin.kit().kits().getKit(kitName);
        if (kit == null) return null;

        KitMenuManager.PositionSnapshot snapshot = useMenuLayoutPosition
                ? menuManager.buildPositionSnapshot(viewer, returnMenu, returnPage)
                : null;
        String activeMenu = snapshot == null ? returnMenu : snapshot.menuId();
        int activePage = snapshot == null ? returnPage : snapshot.page();
        Map<String, String> ph = placeholders(viewer, kit, activeMenu, activePage, positionGui);
        // The snapshot's page count overrides whatever pages value the kit placeholders supplied.
        // This works because placeholders returns a fresh mutable map.
        if (snapshot != null) ph.put("pages", String.valueOf(snapshot.maxPages()));
        EditorHolder holder = new EditorHolder(Screen.POSITION, kit.name(), activeMenu, activePage);
        String title = PlaceholderUtil.apply(viewer, positionGui.definition().title(), ph);
        Inventory inv = Bukkit.createInventory(holder, positionGui.definition().rows() * 9,
                MM.deserialize("<!italic>" + title));
        holder.setInventory(inv);
        // In snapshot mode only buttons that have a left-click action are drawn over the mirrored
        // menu. In grid mode decorations go first, then the current-position marker, then buttons,
        // so a button wins any shared slot.
        if (snapshot != null) {
            fillPositionMenuLayout(inv, viewer, ph, kit, snapshot);
            fillPositionButtons(inv, viewer, ph);
        } else {
            fillConfiguredItems(inv, viewer, ph, positionGui, false);
            markCurrentPosition(inv, viewer, ph, kit);
            fillConfiguredItems(inv, viewer, ph, positionGui, true);
        }
        return inv;
    }

    /**
     * The holder exists before the inventory, so setInventory must follow createInventory. The
     * decoration pass runs before the button pass, so a button overwrites a decoration in the same
     * slot.
     */
    private Inventory buildConfiguredInventory(Player viewer, EditorHolder holder, LoadedGui gui, Map<String, String> ph) {
        String title = PlaceholderUtil.apply(viewer, gui.definition().title(), ph);
        Inventory inv = Bukkit.createInventory(holder, gui.definition().rows() * 9,
                MM.deserialize("<!italic>" + title));
        holder.setInventory(inv);
        fillConfiguredItems(inv, viewer, ph, gui, false);
        fillConfiguredItems(inv, viewer, ph, gui, true);
        return inv;
    }

    /**
     * The buttons flag selects one of the two passes: entries whose key is a button key, or
     * entries whose key is not. Hidden entries, entries that build to null and out-of-range slots
     * are skipped.
     */
    private void fillConfiguredItems(Inventory inv, Player viewer, Map<String, String> ph, LoadedGui gui, boolean buttons) {
        for (GuiDefinition.GuiItem item : gui.definition().items().values()) {
            if (gui.buttonKeys().contains(item.key()) != buttons) continue;
            if (!item.canView(viewer)) continue;
            ItemStack stack = item.buildStack(viewer, ph, plugin);
            if (stack == null) continue;
            for (int slot : item.slots()) {
                if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, stack);
            }
        }
    }

    /**
     * Entries are placed in the order the kit service returns them, and used tracks slots filled
     * in this pass only. Example with editable slots 0-44: entries stored at 3, 3 and 50 land at
     * 3, 0 and 1. When every editable slot is taken, firstFreeSlot gives -1 and the entry is not
     * shown.
     */
    private void fillKitItems(Inventory inv, KitService.KitDefinition kit) {
        Set<Integer> used = new HashSet<>();
        for (KitService.KitEntry entry : plugin.kit().kits().getKitEntries(kit.name())) {
            // A stored slot that is not editable, or already filled in this pass, falls back to
            // the first editable slot not yet filled in this pass.
            int slot = editableSlots.contains(entry.slot()) && !used.contains(entry.slot())
                    ? entry.slot() : firstFreeSlot(used, inv.getSize());
            if (slot < 0 || slot >= inv.getSize()) continue;
            // Cloning keeps edits on screen from touching the stored kit item. Off-hand entries
            // get the marker back so the flag survives the round trip through the editor.
            ItemStack item = entry.item().clone();
            if (entry.offhand()) item = markOffhand(item);
            inv.setItem(slot, item);
            used.add(slot);
        }
    }

    /**
     * Copies the snapshot's stacks, then fills empty selectable slots with the available template,
     * which falls back to items.available. It then highlights the kit's current slot, but only
     * when its stored menu is the one shown. An occupied current slot gets extra lore; an empty
     * one gets the current-position-item marker.
     */
    private void fillPositionMenuLayout(Inventory inv, Player viewer, Map<String, String> ph,
                                        KitService.KitDefinition kit, KitMenuManager.PositionSnapshot snapshot) {
        for (Map.Entry<Integer, ItemStack> entry : snapshot.stacks().entrySet()) {
            int slot = entry.getKey();
            if (slot < 0 || slot >= inv.getSize()) continue;
            inv.setItem(slot, entry.getValue().clone());
        }

        ItemStack available = buildPositionTemplate(viewer, ph, "available-position-item", "items.available");
        if (available != null) {
            for (int slot : positionSlots) {
                if (slot < 0 || slot >= inv.getSize()) continue;
                if (inv.getItem(slot) != null && !inv.getItem(slot).getType().isAir()) continue;
                inv.setItem(slot, available.clone());
            }
        }

        KitMenuManager.MenuPosition position = menuManager.kitPosition(kit.name());
        if (position == null || !position.menuId().equals(snapshot.menuId())) return;
        if (position.slot() < 0 || position.slot() >= inv.getSize()) return;
        ItemStack current = inv.getItem(position.slot());
        if (isValid(current)) {
            inv.setItem(position.slot(), addCurrentPositionLore(current.clone(), ph));
            return;
        }
        ItemStack marker = buildPositionTemplate(viewer, ph, "current-position-item", null);
        if (marker != null) inv.setItem(position.slot(), marker);
    }

    /**
     * Left click is only a probe here. A button with no left-click action is not drawn, so it does
     * not cover the mirrored menu.
     */
    private void fillPositionButtons(Inventory inv, Player viewer, Map<String, String> ph) {
        for (GuiDefinition.GuiItem item : positionGui.definition().items().values()) {
            if (!positionGui.buttonKeys().contains(item.key())) continue;
            if (!item.canView(viewer)) continue;
            List<String> actions = item.getActionsForClick(viewer, ph, ClickType.LEFT);
            if (actions == null || actions.isEmpty()) continue;
            ItemStack stack = item.buildStack(viewer, ph, plugin);
            if (stack == null) continue;
            for (int slot : item.slots()) {
                if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, stack);
            }
        }
    }

    /**
     * Looks up path first and fallbackPath second. It returns null when neither section exists,
     * and callers then leave the slot as it is. A fresh GuiItem is built on each call, using path
     * as its key.
     */
    private ItemStack buildPositionTemplate(Player viewer, Map<String, String> ph, String path, String fallbackPath) {
        ConfigurationSection section = positionGui.config().getConfigurationSection(path);
        if (section == null && fallbackPath != null) {
            section = positionGui.config().getConfigurationSection(fallbackPath);
        }
        if (section == null) {
            return null;
        }
        return GuiDefinition.GuiItem.fromSection(path, section).buildStack(viewer, ph, plugin);
    }

    /**
     * Appends a blank line and three fixed lines to any existing lore. It changes and returns the
     * stack it is given, so the caller passes a clone. The menu line reads return_menu, which
     * buildPosition has set to the menu actually shown.
     */
    private ItemStack addCurrentPositionLore(ItemStack item, Map<String, String> ph) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        lore.add(Component.empty());
        lore.add(MM.deserialize("<!italic><#22C55E><bold>Posicion actual</bold>"));
        lore.add(MM.deserialize("<!italic><gray>Menu:</gray> <white>" + ph.getOrDefault("return_menu", "main") + "</white>"));
        lore.add(MM.deserialize("<!italic><gray>Slot:</gray> <white>" + ph.getOrDefault("current_slot", "?") + "</white>"));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Grid-mode counterpart of the highlight. It marks the slot only when the stored menu equals
     * the screen's return_menu and the slot is selectable. Unlike menu-layout mode there is no
     * fallback to items.available.
     */
    private void markCurrentPosition(Inventory inv, Player viewer, Map<String, String> ph, KitService.KitDefinition kit) {
        KitMenuManager.MenuPosition position = menuManager.kitPosition(kit.name());
        if (position == null || !position.menuId().equals(ph.get("return_menu"))) return;
        if (!positionSlots.contains(position.slot()) || position.slot() >= inv.getSize()) return;
        ConfigurationSection marker = positionGui.config().getConfigurationSection("current-position-item");
        if (marker == null) return;
        ItemStack stack = GuiDefinition.GuiItem.fromSection("current-position-item", marker).buildStack(viewer, ph, plugin);
        if (stack != null) inv.setItem(position.slot(), stack);
    }

    /**
     * Routes by the holder's screen. An inventory without an EditorHolder is left untouched, not
     * even cancelled.
     */
    void handleClick(InventoryClickEvent event, Player viewer) {
        if (!(event.getInventory().getHolder() instanceof EditorHolder holder)) return;
        switch (holder.screen()) {
            case SETTINGS -> handleSettingsClick(event, viewer, holder);
            case ITEMS -> handleItemsClick(event, viewer, holder);
            case POSITION -> handlePositionClick(event, viewer, holder);
        }
    }

    /**
     * Clicks in the player's own inventory pass through untouched. Every click on the settings
     * screen is cancelled. Placeholders are rebuilt from the kit as it is now, so actions see
     * values changed by earlier clicks.
     */
    private void handleSettingsClick(InventoryClickEvent event, Player viewer, EditorHolder holder) {
        if (event.getClickedInventory() != event.getInventory()) return;
        event.setCancelled(true);
        GuiDefinition.GuiItem button = findButton(settingsGui, event.getRawSlot());
        if (button == null || !button.canView(viewer)) return;
        KitService.KitDefinition kit = plugin.kit().kits().getKit(holder.kitName());
        if (kit == null) return;
        Map<String, String> ph = placeholders(viewer, kit, holder.returnMenu(), holder.returnPage(), settingsGui);
        executeActions(settingsGui, button.getActionsForClick(viewer, ph, event.getClick()), viewer, holder, event.getInventory(), ph);
    }

    /**
     * Only on this screen can items move. Clicks outside the window return without cancelling, so
     * vanilla handling applies to them.
     */
    private void handleItemsClick(InventoryClickEvent event, Player viewer, EditorHolder holder) {
        Inventory top = event.getView().getTopInventory();
        Inventory clicked = event.getClickedInventory();
        if (clicked == null || event.getSlotType() == InventoryType.SlotType.OUTSIDE) return;

        // Clicks in the player's own inventory pass through, except shift-clicks and double
        // clicks. Shift-clicks are cancelled and spread by hand so vanilla shift-move cannot land
        // in button slots; double clicks are refused, since they gather from button slots too.
        if (clicked.equals(event.getView().getBottomInventory())) {
            if (event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
                return;
            }
            if (event.isShiftClick() && isValid(event.getCurrentItem())) {
                event.setCancelled(true);
                holder.setDirty(true);
                moveToEditableSlots(top, clicked, event.getSlot(), event.getCurrentItem());
                viewer.updateInventory();
            }
            return;
        }

        int slot = event.getRawSlot();
        if (slot < 0 || slot >= top.getSize()) return;
        if (editableSlots.contains(slot)) {
            // Double click would gather matching stacks from button slots too, so it is refused.
            if (event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
                return;
            }
            holder.setDirty(true);
            // The screen is marked dirty before the click type is checked, so a right-click toggle
            // also counts as an edit. A right-click on a filled editable slot toggles the off-hand
            // mark instead of picking the item up; every other click behaves as vanilla.
            if (event.getClick().isRightClick() && isValid(event.getCurrentItem())) {
                event.setCancelled(true);
                toggleOffhand(top, slot);
            }
            return;
        }

        // Every top slot outside editableSlots is cancelled, empty or not, so decorations and
        // buttons cannot be taken or covered.
        event.setCancelled(true);
        GuiDefinition.GuiItem button = findButton(itemsGui, slot);
        if (button == null || !button.canView(viewer)) return;
        KitService.KitDefinition kit = plugin.kit().kits().getKit(holder.kitName());
        if (kit == null) return;
        Map<String, String> ph = placeholders(viewer, kit, holder.returnMenu(), holder.returnPage(), itemsGui);
        executeActions(itemsGui, button.getActionsForClick(viewer, ph, event.getClick()), viewer, holder, top, ph);
    }

    /**
     * Checks run in a fixed order. First comes a button with actions; then, in menu-layout mode, a
     * submenu target (opened at page 1) or a page arrow within bounds; and finally the choice of a
     * slot. Example: on page 2 of 3 a next-page slot opens page 3, while on page 3 that click
     * falls through to slot selection. The snapshot is rebuilt for each click from the holder's
     * menu and page.
     */
    private void handlePositionClick(InventoryClickEvent event, Player viewer, EditorHolder holder) {
        if (event.getClickedInventory() != event.getInventory()) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        KitService.KitDefinition kit = plugin.kit().kits().getKit(holder.kitName());
        if (kit == null) return;

        GuiDefinition.GuiItem button = findButton(positionGui, slot);
        if (button != null && button.canView(viewer)) {
            List<String> actions = button.getActionsForClick(viewer, placeholders(viewer, kit, holder.returnMenu(), holder.returnPage(), positionGui), event.getClick());
            if (actions != null && !actions.isEmpty()) {
                executeActions(positionGui, actions, viewer, holder, event.getInventory(),
                        placeholders(viewer, kit, holder.returnMenu(), holder.returnPage(), positionGui));
                return;
            }
        }

        KitMenuManager.PositionSnapshot snapshot = useMenuLayoutPosition
                ? menuManager.buildPositionSnapshot(viewer, holder.returnMenu(), holder.returnPage())
                : null;
        if (snapshot != null) {
            String targetMenu = snapshot.openTargets().get(slot);
            if (targetMenu != null) {
                openPosition(viewer, holder.kitName(), targetMenu, 1);
                return;
            }
            if (snapshot.nextPageSlots().contains(slot) && snapshot.page() < snapshot.maxPages()) {
                openPosition(viewer, holder.kitName(), snapshot.menuId(), snapshot.page() + 1);
                return;
            }
            if (snapshot.previousPageSlots().contains(slot) && snapshot.page() > 1) {
                openPosition(viewer, holder.kitName(), snapshot.menuId(), snapshot.page() - 1);
                return;
            }
        }

        if (!positionSlots.contains(slot)) return;
        // The occupant comes from the snapshot in menu-layout mode and from the menu manager in
        // grid mode. Another kit blocks the slot, compared case-insensitively, while the kit
        // itself may pick its own slot again.
        String occupied = snapshot == null ? menuManager.kitAt(holder.returnMenu(), slot) : snapshot.slotKits().get(slot);
        if (occupied != null && !occupied.equalsIgnoreCase(holder.kitName())) {
            MessageUtil.send(viewer, "kits.editor.position-occupied", Map.of(
                    "kit", occupied,
                    "slot", String.valueOf(slot)
            ));
            return;
        }
        // Only a successful update sends a confirmation and returns to settings. On failure the
        // position screen stays open and no message is sent.
        if (menuManager.setKitSlot(holder.returnMenu(), slot, holder.kitName())) {
            MessageUtil.send(viewer, "kits.editor.position-updated", Map.of(
                    "name", holder.kitName(),
                    "menu", holder.returnMenu(),
                    "slot", String.valueOf(slot)
            ));
            openSettings(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
        }
    }

    /**
     * Tags are matched after trimming and lowercasing, and each pair of tags is two spellings of
     * one action. Actions run in list order and keep running after a new screen opens. Later
     * actions still use this holder and inventory. Payload tags match by prefix and read the text
     * after the first ']'. Anything unmatched goes to ItemAction with the same placeholders.
     */
    private void executeActions(LoadedGui gui, List<String> actions, Player viewer, EditorHolder holder,
                                Inventory inv, Map<String, String> ph) {
        if (actions == null || actions.isEmpty()) return;
        for (String action : actions) {
            String normalized = action.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("[kit-edit-items]") || normalized.equals("[edit-kit-items]")) {
                openItems(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
                continue;
            }
            if (normalized.equals("[kit-position]") || normalized.equals("[kit-set-position]")) {
                openPosition(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
                continue;
            }
            if (normalized.equals("[kit-editor-save]") || normalized.equals("[save-kit-items]")) {
                saveItems(viewer, holder, inv, true);
                continue;
            }
            if (normalized.equals("[kit-editor-back]") || normalized.equals("[kit-back]")) {
                handleBack(viewer, holder, inv);
                continue;
            }
            if (normalized.equals("[kit-editor-main]") || normalized.equals("[kit-settings]")) {
                // Saving before the switch clears dirty on success. The close event fired when the
                // next screen opens then finds nothing to save; if the save failed, dirty stays
                // set and that close event tries again.
                saveIfItems(viewer, holder, inv, false);
                openSettings(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
                continue;
            }
            if (normalized.equals("[kit-editor-preview]") || normalized.equals("[preview-kit]")) {
                saveIfItems(viewer, holder, inv, false);
                // The preview is not an editor screen. The flag makes the close handler skip this
                // screen, whose items were already saved just above.
                holder.setSkipCloseSave(true);
                menuManager.openPreview(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
                continue;
            }
            if (normalized.startsWith("[kit-toggle]")) {
                saveIfItems(viewer, holder, inv, false);
                toggleOption(viewer, holder, payload(action));
                continue;
            }
            if (normalized.startsWith("[kit-chat]")) {
                saveIfItems(viewer, holder, inv, false);
                startPrompt(viewer, holder, payload(action));
                continue;
            }
            if (normalized.startsWith("[kit-set-display]")) {
                saveDisplayFromHand(viewer, holder, payload(action));
                continue;
            }
            itemAction.execute(action, viewer, ph);
        }
    }

    /**
     * From items, it saves silently and returns to settings. From position, it returns to
     * settings. From settings, it leaves the editor for the kits menu at the stored menu and page.
     */
    private void handleBack(Player viewer, EditorHolder holder, Inventory inv) {
        if (holder.screen() == Screen.ITEMS) {
            saveItems(viewer, holder, inv, false);
            openSettings(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
            return;
        }
        if (holder.screen() == Screen.POSITION) {
            openSettings(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
            return;
        }
        holder.setSkipCloseSave(true);
        menuManager.openMenu(viewer, holder.returnMenu(), holder.returnPage());
    }

    /**
     * Exactly one flag is flipped, and every other option is passed back unchanged from the loaded
     * definition. The option text is matched as written after the tag, trimmed but not lowercased,
     * and unknown names do nothing. Settings reopens only on success, which refreshes the state
     * labels.
     */
    private void toggleOption(Player viewer, EditorHolder holder, String option) {
        KitService.KitDefinition kit = plugin.kit().kits().getKit(holder.kitName());
        if (kit == null) return;
        boolean updated = switch (option) {
            case "one-time", "onetime", "one_time" -> plugin.kit().kits().updateKitOptions(kit.name(),
                    !kit.oneTime(), kit.autoEquip(), kit.clearInventory(), kit.permissionRequired(), kit.cooldown());
            case "auto-equip", "autoequip", "auto_equip" -> plugin.kit().kits().updateKitOptions(kit.name(),
                    kit.oneTime(), !kit.autoEquip(), kit.clearInventory(), kit.permissionRequired(), kit.cooldown());
            case "clear-inventory", "clearinventory", "clear_inventory" -> plugin.kit().kits().updateKitOptions(kit.name(),
                    kit.oneTime(), kit.autoEquip(), !kit.clearInventory(), kit.permissionRequired(), kit.cooldown());
            case "permission", "permission-required", "permission_required" -> plugin.kit().kits().updateKitOptions(kit.name(),
                    kit.oneTime(), kit.autoEquip(), kit.clearInventory(), !kit.permissionRequired(), kit.cooldown());
            default -> false;
        };
        if (updated) openSettings(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
    }

    /**
     * Uses the main-hand item. The state is passed raw to the kit service, and only the
     * confirmation message shows the normalized state. An empty hand sends a message and saves
     * nothing.
     */
    private void saveDisplayFromHand(Player viewer, EditorHolder holder, String state) {
        ItemStack hand = viewer.getInventory().getItemInMainHand();
        if (!isValid(hand)) {
            MessageUtil.send(viewer, "kits.editor.hand-empty", Map.of());
            return;
        }
        if (plugin.kit().kits().saveDisplayItem(holder.kitName(), state, hand)) {
            MessageUtil.send(viewer, "kits.editor.display-saved", Map.of("name", holder.kitName(), "state", normalizeDisplayState(state)));
            openSettings(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
        }
    }

    /**
     * An unknown prompt type is ignored without a message. The prompt is stored before the
     * inventory closes, and the message key ends in the type key, for example
     * kits.editor.prompts.display-name.
     */
    private void startPrompt(Player viewer, EditorHolder holder, String rawType) {
        PromptType type = PromptType.from(rawType);
        if (type == null) return;
        prompts.put(viewer.getUniqueId(), new ChatPrompt(holder.kitName(), holder.returnMenu(), holder.returnPage(), type));
        viewer.closeInventory();
        MessageUtil.send(viewer, "kits.editor.prompts." + type.key(), Map.of("name", holder.kitName()));
    }

    /**
     * LOWEST priority runs this before other chat listeners. remove makes a prompt answer exactly
     * one message, and cancelling keeps that answer out of public chat. The work is handed to the
     * plugin scheduler as an entity task for the player instead of running on the chat thread.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        ChatPrompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null) return;
        event.setCancelled(true);
        String message = event.getMessage().trim();
        Player player = event.getPlayer();
        plugin.scheduler().runEntityTask(player, () -> handlePrompt(player, prompt, message));
    }

    /**
     * "cancel" or "cancelar", in any case, returns to settings with no change. If the kit has been
     * removed meanwhile, nothing reopens.
     */
    private void handlePrompt(Player player, ChatPrompt prompt, String message) {
        if (message.equalsIgnoreCase("cancel") || message.equalsIgnoreCase("cancelar")) {
            openSettings(player, prompt.kitName(), prompt.returnMenu(), prompt.returnPage());
            return;
        }
        KitService.KitDefinition kit = plugin.kit().kits().getKit(prompt.kitName());
        if (kit == null) return;
        boolean updated;
        switch (prompt.type()) {
            case COOLDOWN -> {
                // TimeUtil is tried first and a plain number of seconds second. Input neither
                // accepts, or a negative result such as "-5" read by parseLong, sends an error and
                // returns to settings without saving.
                Long seconds = TimeUtil.parseDurationSeconds(message);
                if (seconds == null) {
                    try {
                        seconds = Long.parseLong(message);
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (seconds == null || seconds < 0) {
                    MessageUtil.send(player, "errors.invalid-format", Map.of("input", message));
                    openSettings(player, prompt.kitName(), prompt.returnMenu(), prompt.returnPage());
                    return;
                }
                updated = plugin.kit().kits().updateKitOptions(kit.name(), kit.oneTime(), kit.autoEquip(),
                        kit.clearInventory(), kit.permissionRequired(), seconds);
            }
            // Display name and permission are stored as typed, trimmed only; nothing is checked
            // here.
            case DISPLAY_NAME -> updated = plugin.kit().kits().updateKitDisplayName(kit.name(), message);
            case PERMISSION -> updated = plugin.kit().kits().updateKitPermission(kit.name(), message);
            default -> updated = false;
        }
        if (updated) {
            MessageUtil.send(player, "kits.editor.option-saved", Map.of("name", prompt.kitName()));
        }
        // Settings reopens after every handled answer, but the saved message is sent only on
        // success.
        openSettings(player, prompt.kitName(), prompt.returnMenu(), prompt.returnPage());
    }

    /**
     * Does nothing outside the items screen, so navigation tags can call it from any screen.
     */
    private void saveIfItems(Player viewer, EditorHolder holder, Inventory inv, boolean notify) {
        if (holder.screen() == Screen.ITEMS) saveItems(viewer, holder, inv, notify);
    }

    /**
     * Reads only editable slots, in their set order, and skips empty ones. Each stored item has
     * the marker stripped, with the off-hand flag kept as a separate field. An empty editor saves
     * an empty list. Dirty is cleared only when the service reports success, so a failed save is
     * tried again on close.
     */
    private void saveItems(Player viewer, EditorHolder holder, Inventory inv, boolean notify) {
        if (holder.screen() != Screen.ITEMS) return;
        List<KitService.KitEntry> entries = new ArrayList<>();
        for (int slot : editableSlots) {
            if (slot < 0 || slot >= inv.getSize()) continue;
            ItemStack item = inv.getItem(slot);
            if (!isValid(item)) continue;
            boolean offhand = isMarkedOffhand(item);
            entries.add(new KitService.KitEntry(slot, offhand, clearOffhandMarker(item)));
        }
        if (plugin.kit().kits().saveKitItems(holder.kitName(), entries)) {
            holder.setDirty(false);
            if (notify) MessageUtil.send(viewer, "kits.editor.saved", Map.of("name", holder.kitName()));
        }
    }

    /**
     * Drags are cancelled on settings and position. On the items screen, raw slots at or above the
     * top size belong to the player's inventory and are allowed. Example with six rows and
     * editable 0-44: a drag over 44 and 60 goes through, but one over 44 and 45 is cancelled.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof EditorHolder holder)) return;
        if (holder.screen() != Screen.ITEMS) {
            event.setCancelled(true);
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize && !editableSlots.contains(rawSlot)) {
                event.setCancelled(true);
                return;
            }
        }
        holder.setDirty(true);
    }

    /**
     * Saves with a message only when the items screen has unsaved edits, was not left through a
     * skip-save action, and the GUI system is not reloading.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof EditorHolder holder)) return;
        if (holder.skipCloseSave()) return;
        if (holder.screen() != Screen.ITEMS || plugin.gui().isReloading()) return;
        Player player = (Player) event.getPlayer();
        if (holder.dirty()) saveItems(player, holder, event.getInventory(), true);
    }

    /**
     * Keeps at most one marked item. The clicked item's state is read first, then the marker is
     * cleared from every editable slot, and the clicked item is marked only if it was unmarked
     * before. Example: 5 marked, right-click 9 leaves only 9 marked; right-click 9 again leaves
     * none.
     */
    private void toggleOffhand(Inventory inv, int slot) {
        ItemStack clicked = inv.getItem(slot);
        if (!isValid(clicked)) return;
        boolean shouldMark = !isMarkedOffhand(clicked);
        for (int editable : editableSlots) {
            if (editable < 0 || editable >= inv.getSize()) continue;
            ItemStack item = inv.getItem(editable);
            if (isValid(item) && isMarkedOffhand(item)) {
                inv.setItem(editable, clearOffhandMarker(item));
            }
        }
        if (shouldMark) {
            inv.setItem(slot, markOffhand(clicked));
        }
    }

    /**
     * Works on a clone. Any earlier marker line is removed before the new one is added, so
     * repeated marking never stacks lines. An item without meta comes back as an unmarked clone.
     */
    private ItemStack markOffhand(ItemStack source) {
        ItemStack item = source.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.getPersistentDataContainer().set(offhandKey, PersistentDataType.BYTE, (byte) 1);
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        lore.removeIf(this::isOffhandMarkerLine);
        String marker = itemsGui.config().getString("offhand-marker", "<#38BDF8>Mano secundaria");
        lore.add(MM.deserialize("<!italic>" + marker));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Removes the flag and every marker line. Lore that ends up empty is set to null, so the
     * stored item carries no empty lore list.
     */
    private ItemStack clearOffhandMarker(ItemStack source) {
        ItemStack item = source.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.getPersistentDataContainer().remove(offhandKey);
        if (meta.lore() != null) {
            List<Component> lore = new ArrayList<>(meta.lore());
            lore.removeIf(this::isOffhandMarkerLine);
            meta.lore(lore.isEmpty() ? null : lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Accepts null and checks only the persistent flag, never the lore.
     */
    private boolean isMarkedOffhand(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(offhandKey, PersistentDataType.BYTE);
    }

    /**
     * A line counts as a marker only when it serializes to exactly the same text that markOffhand
     * would add now. After offhand-marker changes in the config, lines written with the old text
     * are no longer recognized.
     */
    private boolean isOffhandMarkerLine(Component component) {
        String marker = MM.serialize(MM.deserialize("<!italic>" + itemsGui.config().getString("offhand-marker", "<#38BDF8>Mano secundaria")));
        return MM.serialize(component).equals(marker);
    }

    /**
     * Starts from the menu manager's kit placeholders, then overwrites the return menu and page,
     * the four option labels from this GUI's labels section, and the current menu and slot.
     * labels.none fills both when the kit has no position. Each call returns a new mutable map.
     */
    private Map<String, String> placeholders(Player viewer, KitService.KitDefinition kit, String returnMenu, int returnPage, LoadedGui gui) {
        Map<String, String> ph = new HashMap<>(menuManager.kitPlaceholders(viewer, kit, returnPage, returnPage));
        ph.put("return_menu", returnMenu);
        ph.put("return_page", String.valueOf(returnPage));
        ph.put("one_time", stateLabel(gui, "one-time", kit.oneTime()));
        ph.put("auto_equip", stateLabel(gui, "auto-equip", kit.autoEquip()));
        ph.put("clear_inventory", stateLabel(gui, "clear-inventory", kit.clearInventory()));
        ph.put("permission_required", stateLabel(gui, "permission-required", kit.permissionRequired()));
        KitMenuManager.MenuPosition position = menuManager.kitPosition(kit.name());
        ph.put("current_menu", position == null ? gui.config().getString("labels.none", "Ninguno") : position.menuId());
        ph.put("current_slot", position == null ? gui.config().getString("labels.none", "Ninguno") : String.valueOf(position.slot()));
        return ph;
    }

    /**
     * Example: key one-time with enabled true reads labels.one-time.enabled. If that path is
     * missing, a built-in default label is used.
     */
    private String stateLabel(LoadedGui gui, String key, boolean enabled) {
        String path = "labels." + key + "." + (enabled ? "enabled" : "disabled");
        return gui.config().getString(path, enabled ? "Activado" : "Desactivado");
    }

    /**
     * Returns the first button, in file order, whose slots include the slot. Decoration entries
     * never match, so clicks on them do nothing.
     */
    private GuiDefinition.GuiItem findButton(LoadedGui gui, int slot) {
        for (GuiDefinition.GuiItem item : gui.definition().items().values()) {
            if (!gui.buttonKeys().contains(item.key())) continue;
            if (item.slots().contains(slot)) return item;
        }
        return null;
    }

    /**
     * Returns -1 when every in-range editable slot is already in used.
     */
    private int firstFreeSlot(Set<Integer> used, int size) {
        for (int slot : editableSlots) {
            if (slot >= 0 && slot < size && !used.contains(slot)) return slot;
        }
        return -1;
    }

    /**
     * Shift-click replacement in two passes: first top up similar stacks to their maximum, then
     * fill empty editable slots, then write any leftover back to the source slot. Example: 40
     * items and an editable slot holding 50 of a 64 stack: 14 go there, 26 go to the first empty
     * editable slot, and the source slot is cleared. With no room at all, the source keeps the
     * full amount.
     */
    private void moveToEditableSlots(Inventory top, Inventory source, int sourceSlot, ItemStack item) {
        int remaining = item.getAmount();
        for (int slot : editableSlots) {
            if (remaining <= 0) break;
            if (slot < 0 || slot >= top.getSize()) continue;
            ItemStack current = top.getItem(slot);
            if (current == null || current.getType().isAir() || !current.isSimilar(item)) continue;
            int space = current.getMaxStackSize() - current.getAmount();
            if (space <= 0) continue;
            int moved = Math.min(space, remaining);
            current.setAmount(current.getAmount() + moved);
            remaining -= moved;
        }
        for (int slot : editableSlots) {
            if (remaining <= 0) break;
            if (slot < 0 || slot >= top.getSize()) continue;
            ItemStack current = top.getItem(slot);
            if (current != null && !current.getType().isAir()) continue;
            ItemStack moved = item.clone();
            moved.setAmount(Math.min(moved.getMaxStackSize(), remaining));
            top.setItem(slot, moved);
            remaining -= moved.getAmount();
        }
        if (remaining <= 0) {
            source.setItem(sourceSlot, null);
        } else {
            ItemStack rest = item.clone();
            rest.setAmount(remaining);
            source.setItem(sourceSlot, rest);
        }
    }

    /**
     * Example: "[kit-chat] cooldown" gives "cooldown". With no bracket, or nothing after it, the
     * result is an empty string.
     */
    private String payload(String action) {
        int end = action.indexOf(']');
        return end < 0 || end + 1 >= action.length() ? "" : action.substring(end + 1).trim();
    }

    /**
     * Hyphens become underscores before matching, so "no-permission" gives "no_permission". Null,
     * blank or unknown states give "default". The result only feeds the confirmation message.
     */
    private String normalizeDisplayState(String state) {
        if (state == null || state.isBlank()) return "default";
        return switch (state.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "one_time", "one-time", "onetime" -> "one_time";
            case "cooldown" -> "cooldown";
            case "permission", "no_permission", "no-permission", "nopermission" -> "no_permission";
            default -> "default";
        };
    }

    /**
     * True only for a non-null stack whose type is not AIR and whose amount is positive.
     */
    private boolean isValid(ItemStack item) {
        return item != null && item.getType() != Material.AIR && item.getAmount() > 0;
    }

    boolean owns(Inventory inv) {
        return inv.getHolder() instanceof EditorHolder;
    }

    /**
     * Drops pending prompts, so a later chat message from those players passes through normally,
     * and unregisters every handler of this listener.
     */
    void cleanup() {
        prompts.clear();
        HandlerList.unregisterAll(this);
    }

    /**
     * Which editor page a holder belongs to. It decides click routing, drag rules and whether
     * closing saves.
     */
    private enum Screen {
        SETTINGS,
        ITEMS,
        POSITION
    }

    /**
     * The key doubles as the suffix of the prompt message path.
     */
    private enum PromptType {
        COOLDOWN("cooldown"),
        DISPLAY_NAME("display-name"),
        PERMISSION("permission");

        private final String key;

        PromptType(String key) {
            this.key = key;
        }

        String key() {
            return key;
        }

        /**
         * Lowercases the input and turns underscores into hyphens before matching the aliases, so
         * "DISPLAY_NAME" resolves. Unknown or null input gives null.
         */
        static PromptType from(String raw) {
            String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            return switch (value) {
                case "cooldown", "time", "espera" -> COOLDOWN;
                case "display-name", "display", "name", "nombre" -> DISPLAY_NAME;
                case "permission", "permiso" -> PERMISSION;
                default -> null;
            };
        }
    }

    /**
     * buttonKeys separates clickable entries from decoration inside the one ordered item map.
     */
    private record LoadedGui(GuiDefinition definition, Set<String> buttonKeys) {
        YamlConfiguration config() {
            return definition.config();
        }
    }

    /**
     * Holds everything handlePrompt needs to apply the answer and reopen settings at the same menu
     * and page.
     */
    private record ChatPrompt(String kitName, String returnMenu, int returnPage, PromptType type) {
    }

    /**
     * Per-opening state of one editor screen. dirty is set by edits and cleared by a successful
     * save. skipCloseSave is set when an action leaves for a non-editor screen.
     */
    static final class EditorHolder implements InventoryHolder {
        private final Screen screen;
        private final String kitName;
        private final String returnMenu;
        private final int returnPage;
        private Inventory inventory;
        private boolean dirty;
        private boolean skipCloseSave;

        EditorHolder(Screen screen, String kitName, String returnMenu, int returnPage) {
            this.screen = screen;
            this.kitName = kitName;
            // A blank or null menu becomes "main" and the page is floored at 1, so navigation
            // never receives an empty menu or page 0.
            this.returnMenu = returnMenu == null || returnMenu.isBlank() ? "main" : returnMenu;
            this.returnPage = Math.max(1, returnPage);
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        Screen screen() {
            return screen;
        }

        String kitName() {
            return kitName;
        }

        String returnMenu() {
            return returnMenu;
        }

        int returnPage() {
            return returnPage;
        }

        boolean dirty() {
            return dirty;
        }

        void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        boolean skipCloseSave() {
            return skipCloseSave;
        }

        void setSkipCloseSave(boolean skipCloseSave) {
            this.skipCloseSave = skipCloseSave;
        }
    }
}
