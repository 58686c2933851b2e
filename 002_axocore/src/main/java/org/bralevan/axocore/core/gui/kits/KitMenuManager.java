/*
 * Builds and runs the kit selection menus. It reads each menu YAML under guis/kits into a
 * MenuDefinition keyed by a normalized id. On request it lays kits out into slots, renders an
 * inventory tagged with a KitHolder, and routes clicks to claiming, previewing, editing, paging or
 * configured item actions. Preview and editor screens go to two helper managers that this class
 * creates, and it asks them first in click handling, ownership checks and cleanup. The menus map
 * is the shared state: every method that writes kit positions back to YAML reloads it, so later
 * layouts and clicks see the change.
 */
package org.bralevan.axocore.core.gui.kits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.config.GUIExtractor;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bralevan.axocore.core.gui.GuiManager;
import org.bralevan.axocore.core.gui.ItemAction;
import org.bralevan.axocore.core.module.kit.KitService;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Orquestador modular de GUIs de kits. Cada inventario vive en su YAML dentro
 * de {@code guis/kits/} y conserva vinculaciones fijas por slot.
 */
public final class KitMenuManager implements GuiManager.CustomGuiManager {

    /**
     * Shared MiniMessage parser. build prefixes each title with the <!italic> tag before parsing,
     * so inventory titles are not shown in italics.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Permission that gates opening the kit editor. Without it, buildKitGuiItem also strips editor
     * lore lines and editor actions from kit items.
     */
    private static final String EDIT_PERMISSION = "axocore.command.editkit";
    /**
     * Fallback kit grid for menus that list no kit-slots. In a 9-wide chest, slot 10 is row 1,
     * column 1, so these are columns 1–7 of rows 1–3. That gives 21 kits per page and leaves a
     * one-slot border.
     */
    private static final int[] DEFAULT_KIT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    private final AxoCore plugin;
    private final ItemAction itemAction;
    private final KitPreviewManager previewManager;
    private final KitEditorManager editorManager;
    /**
     * Insertion-ordered map of normalized menu id to definition. loadDefinition clears and refills
     * it, in sorted file order and then inventory order within a file. That order decides the
     * first-menu fallback for the default id and which menu kitPosition reports first.
     */
    private final Map<String, MenuDefinition> menus = new LinkedHashMap<>();
    /**
     * Fallback menu id for resolveMenuId, back actions and kit placeholders. loadDefinition
     * reassigns it only when at least one menu was loaded.
     */
    private String defaultMenuId = "main";

    /**
     * The preview and editor managers receive this instance so they can call back into it. They
     * are created before loadDefinition runs, and the menus are loaded before the constructor
     * returns.
     */
    public KitMenuManager(AxoCore plugin, ItemAction itemAction) {
        this.plugin = plugin;
        this.itemAction = itemAction;
        this.previewManager = new KitPreviewManager(plugin, itemAction, this);
        this.editorManager = new KitEditorManager(plugin, itemAction, this);
        loadDefinition();
    }

    /**
     * Reflects only the default menu's enabled flag. It is false when no menu is loaded under
     * defaultMenuId.
     */
    public boolean isEnabled() {
        MenuDefinition menu = defaultMenu();
        return menu != null && menu.enabled();
    }

    /**
     * Immutable snapshot of the ids in load order, so callers cannot alter the internal map.
     */
    public List<String> menuIds() {
        return List.copyOf(menus.keySet());
    }

    public void open(Player viewer, int page) {
        openMenu(viewer, defaultMenuId, page);
    }

    /**
     * resolveMenuId already falls back to the default menu, so the reload branch runs only when
     * neither the requested id nor the default is loaded. In that case the bundled GUIs are
     * extracted again and the menus are re-read once before opening. The page is raised to at
     * least 1 here; resolveSlotLayout later caps it at the page count.
     */
    public void openMenu(Player viewer, String menuId, int page) {
        String target = resolveMenuId(menuId);
        if (!menus.containsKey(target)) {
            new GUIExtractor(plugin).extractAllGUIs();
            loadDefinition();
            target = resolveMenuId(menuId);
        }
        plugin.gui().openGui("kits", viewer, Map.of(
                "menu", target,
                "page", String.valueOf(Math.max(1, page)),
                "player", viewer.getName()));
    }

    public void openPreview(Player viewer, String kitName, int returnPage) {
        openPreview(viewer, kitName, defaultMenuId, returnPage);
    }

    /**
     * Builds the preview through the preview manager with a return target resolved to a loaded
     * menu. When build returns null, nothing is opened.
     */
    public void openPreview(Player viewer, String kitName, String returnMenu, int returnPage) {
        Inventory inv = previewManager.build(viewer, kitName, resolveMenuId(returnMenu), returnPage);
        if (inv != null) {
            viewer.openInventory(inv);
        }
    }

    /**
     * The permission check lives here, so every path that reaches the editor through this method
     * shares it: kit actions, menu actions and refresh. A denied viewer gets the no-permission
     * message, with the permission node as a placeholder.
     */
    public void openEditor(Player viewer, String kitName, String returnMenu, int returnPage) {
        if (!viewer.hasPermission(EDIT_PERMISSION)) {
            MessageUtil.send(viewer, "errors.no-permission", Map.of("permission", EDIT_PERMISSION));
            return;
        }
        editorManager.open(viewer, kitName, resolveMenuId(returnMenu), returnPage);
    }

    /**
     * Reload order: clear, make sure the folder exists, seed main.yml if no YAML is present, load
     * every non-reserved file, fall back to kits.yml if nothing loaded, then pick the default id.
     * A failed mkdirs only logs a warning. listFiles then returns null and the load steps are
     * skipped.
     */
    public void loadDefinition() {
        menus.clear();
        File folder = new File(plugin.getDataFolder(), "guis/kits");
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de menus de kits: " + folder.getPath());
        }
        // endsWith is case-sensitive, so a file named MAIN.YML is not picked up.
        File[] files = folder.listFiles((dir, fileName) ->
                fileName.endsWith(".yml") || fileName.endsWith(".yaml"));
        if (files == null || files.length == 0) {
            // saveResource with false does not overwrite, and the folder is listed again so the
            // freshly copied file is seen.
            plugin.saveResource("guis/kits/main.yml", false);
            files = folder.listFiles((dir, fileName) ->
                    fileName.endsWith(".yml") || fileName.endsWith(".yaml"));
        }
        if (files != null) {
            // Sorting by name, ignoring case, fixes an order that listFiles does not promise. When
            // two files yield the same menu id, the later file's put replaces the earlier entry.
            Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                // These four names, compared in lower case, are never parsed as kit menus, even
                // though they sit in the same folder.
                if (name.equals("preview.yml") || name.equals("editor.yml")
                        || name.equals("settings.yml") || name.equals("position.yml")) {
                    continue;
                }
                loadMenuFile(file);
            }
        }

        // Runs only when the loop produced no menu at all, for example when every file was
        // reserved. kits.yml is copied from the jar if it is missing, and then loaded only if it
        // now exists.
        if (menus.isEmpty()) {
            File legacy = new File(folder, "kits.yml");
            if (!legacy.exists()) {
                plugin.saveResource("guis/kits/kits.yml", false);
            }
            if (legacy.exists()) {
                loadMenuFile(legacy);
            }
        }

        // Default id precedence: the configured id if it was loaded, then "main", then "kits",
        // then the first menu in load order. With no menus, the previous value stays.
        String configured = normalizeMenuId(plugin.config().kitsDefaultMenu());
        if (menus.containsKey(configured)) {
            defaultMenuId = configured;
        } else if (menus.containsKey("main")) {
            defaultMenuId = "main";
        } else if (menus.containsKey("kits")) {
            defaultMenuId = "kits";
        } else if (!menus.isEmpty()) {
            defaultMenuId = menus.keySet().iterator().next();
        }
    }

    /**
     * Two file shapes. If an "inventories" section exists, each child section becomes its own
     * menu: it is converted by normalizePlayerKitsMenu and keeps its raw key as sourceInventory,
     * so later writes go back under that key. Otherwise the whole file is one menu.
     */
    private void loadMenuFile(File file) {
        YamlConfiguration raw = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection inventories = raw.getConfigurationSection("inventories");
        if (inventories != null) {
            for (String inventoryName : inventories.getKeys(false)) {
                ConfigurationSection inv = inventories.getConfigurationSection(inventoryName);
                if (inv == null) {
                    continue;
                }
                // Two inventories that normalize to the same id, such as main_inventory and main,
                // collapse to one entry; the later one wins.
                String id = normalizeMenuId(inventoryName);
                menus.put(id, readMenu(file, normalizePlayerKitsMenu(inv), id, inventoryName));
            }
            return;
        }

        // A '.' is always found here, because every file reaching this point ends in .yml or
        // .yaml. For example, "vip.yml" gives "vip", unless the file sets its own "id".
        String fileBase = file.getName().substring(0, file.getName().lastIndexOf('.'));
        String id = normalizeMenuId(raw.getString("id", fileBase));
        menus.put(id, readMenu(file, raw, id, null));
    }

    /**
     * kit-slots is parsed through GuiDefinition.parseSlots, and an empty result falls back to
     * DEFAULT_KIT_SLOTS. Entries from "items" and "buttons" share one map, and the button keys are
     * recorded separately so rendering and clicks can tell them apart.
     */
    private MenuDefinition readMenu(File file, YamlConfiguration cfg, String id, String sourceInventory) {
        boolean enabled = cfg.getBoolean("enabled", true);
        List<Integer> parsedSlots = GuiDefinition.parseSlots(cfg.getStringList("kit-slots"));
        int[] kitSlots = parsedSlots.isEmpty()
                ? DEFAULT_KIT_SLOTS : parsedSlots.stream().mapToInt(Integer::intValue).toArray();
        Map<Integer, String> fixedKitSlots = readFixedKitSlots(cfg);
        Map<String, GuiDefinition.GuiItem> items = new LinkedHashMap<>();
        Set<String> buttonKeys = new HashSet<>();
        loadSection(cfg.getConfigurationSection("items"), items);
        ConfigurationSection buttons = cfg.getConfigurationSection("buttons");
        if (buttons != null) {
            // A button key equal to an item key replaces that item's value but keeps its original
            // map position, and from then on the key counts as a button.
            buttonKeys.addAll(buttons.getKeys(false));
            loadSection(buttons, items);
        }
        // Title defaults to "Kits" and rows to 6. The raw config is kept on the definition so
        // flags such as close-on-claim, always-show-buttons, kit-item, labels and status can be
        // read later.
        GuiDefinition definition = new GuiDefinition(
                cfg.getString("title", "Kits"), cfg.getInt("rows", 6), items, cfg);
        return new MenuDefinition(id, file, sourceInventory, definition,
                kitSlots, fixedKitSlots, buttonKeys, enabled);
    }

    /**
     * Only child sections become items. Scalar values under items or buttons are skipped without a
     * warning.
     */
    private void loadSection(ConfigurationSection sec, Map<String, GuiDefinition.GuiItem> items) {
        if (sec == null) {
            return;
        }
        for (String key : sec.getKeys(false)) {
            ConfigurationSection itemSec = sec.getConfigurationSection(key);
            if (itemSec != null) {
                items.put(key, GuiDefinition.GuiItem.fromSection(key, itemSec));
            }
        }
    }

    /**
     * The menu id comes from the "menu" placeholder, then "inventory", then the default. Missing
     * or disabled menus yield null. Filling takes three passes: plain items, then kits on top,
     * then buttons last. If a button and a kit share a slot, the button is drawn, but handleClick
     * still treats the slot as the kit, because it checks slotKits first.
     */
    @Override
    public Inventory build(Player viewer, Map<String, String> placeholders) {
        String menuId = placeholders.getOrDefault("menu",
                placeholders.getOrDefault("inventory", defaultMenuId));
        MenuDefinition menu = menus.get(resolveMenuId(menuId));
        if (menu == null || !menu.enabled()) {
            return null;
        }

        // A non-numeric page falls back to 1. resolveSlotLayout clamps the page into range and
        // reports the real page count.
        SlotLayout layout = resolveSlotLayout(menu, parseInt(placeholders.getOrDefault("page", "1"), 1));
        int page = layout.page();
        int maxPages = layout.maxPages();
        Map<Integer, String> slotKits = layout.slotKits();
        KitHolder holder = new KitHolder(menu.id(), page, maxPages, slotKits);
        // A copy is made so the caller's map is untouched. "page" is overwritten with the clamped
        // value, so titles never show an out-of-range page.
        Map<String, String> ph = new HashMap<>(placeholders);
        ph.put("menu", menu.id());
        ph.put("page", String.valueOf(page));
        ph.put("pages", String.valueOf(maxPages));
        ph.put("player", viewer.getName());
        String title = PlaceholderUtil.apply(viewer, menu.definition().title(), ph);
        // The size is rows × 9. For the inventories format, rows were already clamped to 1–6 in
        // normalizePlayerKitsMenu.
        Inventory inv = Bukkit.createInventory(holder, menu.definition().rows() * 9,
                MM.deserialize("<!italic>" + title));
        // The holder has to exist before createInventory, so the link back to the inventory is set
        // afterwards. isButtonActive later reads page data through inv.getHolder().
        holder.setInventory(inv);
        fillConfiguredItems(inv, viewer, ph, menu, false);
        fillKitItems(inv, viewer, holder, menu);
        fillConfiguredItems(inv, viewer, ph, menu, true);
        return inv;
    }

    /**
     * Fixed mode: when fixed-kits has any entry, there is a single page showing only the fixed
     * kits that still exist in the kit service. Paged mode: all kit names fill kitSlots in order.
     * Example: 21 slots and 45 kits give ceil(45/21) = 3 pages. Page 3 starts at index 42 and
     * fills the first three slots before the loop breaks. A request for page 9 becomes 3, and page
     * 0 becomes 1.
     */
    private SlotLayout resolveSlotLayout(MenuDefinition menu, int requestedPage) {
        List<String> allKits = plugin.kit().kits().names();
        Map<Integer, String> slotKits = new LinkedHashMap<>();
        if (!menu.fixedKitSlots().isEmpty()) {
            for (Map.Entry<Integer, String> entry : menu.fixedKitSlots().entrySet()) {
                if (plugin.kit().kits().exists(entry.getValue())) {
                    slotKits.put(entry.getKey(), entry.getValue());
                }
            }
            return new SlotLayout(1, 1, slotKits);
        }

        // The divisor is kept at least one. With zero kits, maxPages is still 1, so page 1 is
        // always valid.
        int pageSize = Math.max(1, menu.kitSlots().length);
        int maxPages = Math.max(1, (int) Math.ceil((double) allKits.size() / pageSize));
        int page = Math.min(Math.max(1, requestedPage), maxPages);
        int start = (page - 1) * pageSize;
        for (int i = 0; i < menu.kitSlots().length; i++) {
            int index = start + i;
            if (index >= allKits.size()) {
                break;
            }
            slotKits.put(menu.kitSlots()[i], allKits.get(index));
        }
        return new SlotLayout(page, maxPages, slotKits);
    }

    /**
     * Computes what build would draw, without creating an inventory. The result holds an item
     * stack per slot, the slots whose left click opens another menu, and the slots of the page
     * buttons. Unlike fillConfiguredItems, plain items and buttons are handled in a single pass in
     * definition order, and items the viewer cannot view are left out.
     */
    public PositionSnapshot buildPositionSnapshot(Player viewer, String menuId, int requestedPage) {
        MenuDefinition menu = menus.get(resolveMenuId(menuId));
        if (menu == null || !menu.enabled()) {
            return null;
        }
        SlotLayout layout = resolveSlotLayout(menu, requestedPage);
        KitHolder holder = new KitHolder(menu.id(), layout.page(), layout.maxPages(), layout.slotKits());
        Map<String, String> ph = basePlaceholders(viewer, layout.page(), layout.maxPages(), menu.id());
        Map<Integer, ItemStack> stacks = new LinkedHashMap<>();
        Map<Integer, String> openTargets = new LinkedHashMap<>();
        Set<Integer> nextPageSlots = new LinkedHashSet<>();
        Set<Integer> previousPageSlots = new LinkedHashSet<>();

        for (GuiDefinition.GuiItem item : menu.definition().items().values()) {
            boolean isButton = menu.buttonKeys().contains(item.key());
            // && binds tighter than ||, so an item is skipped when it is an inactive button or
            // when the viewer cannot view it.
            if (isButton && !isButtonActive(item.key(), holder, menu) || !item.canView(viewer)) {
                continue;
            }
            ItemStack stack = item.buildStack(viewer, ph, plugin);
            if (stack != null) {
                for (int slot : item.slots()) {
                    if (slot >= 0 && slot < menu.definition().rows() * 9) {
                        stacks.put(slot, stack);
                    }
                }
            }
            // Page-button slots are recorded even when the stack builds to null, as long as the
            // item passed the visibility checks.
            if ("next-page".equals(item.key())) {
                nextPageSlots.addAll(item.slots());
            }
            if ("previous-page".equals(item.key())) {
                previousPageSlots.addAll(item.slots());
            }
            // Only left-click actions are checked for a menu-opening target; see openMenuTarget.
            String target = openMenuTarget(item, viewer, ph);
            if (target != null) {
                for (int slot : item.slots()) {
                    if (slot >= 0 && slot < menu.definition().rows() * 9) {
                        openTargets.put(slot, target);
                    }
                }
            }
        }

        // Kit stacks go in after the configured items and overwrite them in shared slots. Slots
        // here are not bounds-checked, unlike fillKitItems.
        for (Map.Entry<Integer, String> entry : layout.slotKits().entrySet()) {
            KitService.KitDefinition kit = plugin.kit().kits().getKit(entry.getValue());
            if (kit == null) {
                continue;
            }
            GuiDefinition.GuiItem item = buildKitGuiItem(viewer, kit, layout.page(), layout.maxPages(), menu);
            if (item == null) {
                continue;
            }
            ItemStack stack = item.buildStack(viewer, kitPlaceholders(viewer, kit,
                    layout.page(), layout.maxPages(), menu.definition()), plugin);
            if (stack != null) {
                stacks.put(entry.getKey(), stack);
            }
        }
        return new PositionSnapshot(menu.id(), layout.page(), layout.maxPages(), layout.slotKits(),
                stacks, openTargets, nextPageSlots, previousPageSlots);
    }

    /**
     * Called twice from build. The buttons flag selects whether this pass draws plain items or
     * buttons. Inactive buttons are not drawn, so their slot keeps whatever an earlier pass put
     * there. Slots outside the inventory are ignored.
     */
    private void fillConfiguredItems(Inventory inv, Player viewer, Map<String, String> ph,
            MenuDefinition menu, boolean buttons) {
        for (GuiDefinition.GuiItem item : menu.definition().items().values()) {
            boolean isButton = menu.buttonKeys().contains(item.key());
            if (isButton != buttons) {
                continue;
            }
            if (isButton && !isButtonActive(item.key(), inv.getHolder(), menu)) {
                continue;
            }
            ItemStack stack = item.buildStack(viewer, ph, plugin);
            if (stack == null) {
                continue;
            }
            for (int slot : item.slots()) {
                if (slot >= 0 && slot < inv.getSize()) {
                    inv.setItem(slot, stack);
                }
            }
        }
    }

    /**
     * A kit renamed or deleted since the layout was computed makes getKit return null, and its
     * slot stays as drawn by the first pass. A menu without a kit-item section draws no kits at
     * all.
     */
    private void fillKitItems(Inventory inv, Player viewer, KitHolder holder, MenuDefinition menu) {
        for (Map.Entry<Integer, String> entry : holder.slotKits().entrySet()) {
            KitService.KitDefinition kit = plugin.kit().kits().getKit(entry.getValue());
            if (kit == null) {
                continue;
            }
            GuiDefinition.GuiItem item = buildKitGuiItem(viewer, kit, holder.page(), holder.maxPages(), menu);
            if (item == null) {
                continue;
            }
            ItemStack stack = item.buildStack(viewer, kitPlaceholders(viewer, kit,
                    holder.page(), holder.maxPages(), menu.definition()), plugin);
            if (stack != null && entry.getKey() >= 0 && entry.getKey() < inv.getSize()) {
                inv.setItem(entry.getKey(), stack);
            }
        }
    }

    /**
     * A fresh item is built from the menu's kit-item section on every call, then one override is
     * chosen. The kit's own display.<display key> comes first. A ONE_TIME kit falls back to
     * display.claimed. Any state except AVAILABLE then falls back to display.default. Only when no
     * kit display section was found does the menu's states.<state key> apply. So a kit with
     * display.default never uses the menu's state styling outside AVAILABLE.
     */
    private GuiDefinition.GuiItem buildKitGuiItem(Player viewer, KitService.KitDefinition kit,
            int page, int pages, MenuDefinition menu) {
        ConfigurationSection baseSec = menu.definition().config().getConfigurationSection("kit-item");
        if (baseSec == null) {
            return null;
        }
        GuiDefinition.GuiItem item = GuiDefinition.GuiItem.fromSection("kit-item", baseSec);
        KitService.KitState state = plugin.kit().kits().getState(viewer, kit);
        ConfigurationSection display = kit.root().getConfigurationSection("display." + state.displayKey());
        if (display == null && state == KitService.KitState.ONE_TIME) {
            // Los kits de un solo uso ya reclamados recurren a "display.claimed".
            display = kit.root().getConfigurationSection("display.claimed");
        }
        if (display == null && state != KitService.KitState.AVAILABLE) {
            display = kit.root().getConfigurationSection("display.default");
        }
        if (display != null) {
            item = item.applyOverride(display);
        } else {
            ConfigurationSection stateSec = baseSec.getConfigurationSection("states." + state.key());
            if (stateSec != null) {
                item = item.applyOverride(stateSec);
            }
        }
        // Viewers without the edit permission get a copy stripped of editor lore lines and editor
        // actions, so the menu does not advertise the editor to them.
        if (!viewer.hasPermission(EDIT_PERMISSION)) {
            item = hideEditorAffordance(item);
        }
        return item;
    }

    /**
     * Copies every component unchanged except lore and the six action lists, which are filtered.
     * The argument order must follow GuiItem's constructor, and a component added there has to be
     * passed here too.
     */
    private GuiDefinition.GuiItem hideEditorAffordance(GuiDefinition.GuiItem item) {
        return new GuiDefinition.GuiItem(
                item.key(),
                item.slots(),
                item.material(),
                item.rawName(),
                filterEditorLore(item.rawLore()),
                item.glow(),
                item.itemModel(),
                filterEditorActions(item.actions()),
                filterEditorActions(item.leftActions()),
                filterEditorActions(item.rightActions()),
                filterEditorActions(item.shiftActions()),
                filterEditorActions(item.shiftLeftActions()),
                filterEditorActions(item.shiftRightActions()),
                item.amount(),
                item.customModelData(),
                item.damage(),
                item.enchants(),
                item.flags(),
                item.headOwner(),
                item.hideTooltip(),
                item.tooltipStyle(),
                item.cooldown(),
                item.cooldownMessage(),
                item.permission(),
                item.priorities());
    }

    /**
     * Case-insensitive substring match in Spanish and English. For example, "<gray>Shift left:
     * edit kit" is dropped. Null or empty lists are returned as they are. Otherwise the result is
     * an unmodifiable list from Stream.toList.
     */
    private List<String> filterEditorLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            return lore;
        }
        return lore.stream()
                .filter(line -> {
                    String lower = line.toLowerCase(Locale.ROOT);
                    return !lower.contains("shift izquierdo: editar")
                            && !lower.contains("shift left: edit")
                            && !lower.contains("editar kit")
                            && !lower.contains("edit kit");
                })
                .toList();
    }

    /**
     * Drops any action containing the two editor tags anywhere in the string, with or without a
     * payload. These are the same tags that executeKitAction and executeMenuAction would route to
     * openEditor.
     */
    private List<String> filterEditorActions(List<String> actions) {
        if (actions == null || actions.isEmpty()) {
            return actions;
        }
        return actions.stream()
                .filter(action -> {
                    String lower = action.toLowerCase(Locale.ROOT);
                    return !lower.contains("[kit-editor]") && !lower.contains("[edit-kit]");
                })
                .toList();
    }

    /**
     * Preview and editor inventories are handed to their managers first. For kit menus, a click in
     * the top inventory is always cancelled, then resolved in this order: a kit in that slot, an
     * active button, and finally a plain configured item.
     */
    @Override
    public void handleClick(InventoryClickEvent event, Player viewer) {
        if (previewManager.owns(event.getInventory())) {
            previewManager.handleClick(event, viewer);
            return;
        }
        if (editorManager.owns(event.getInventory())) {
            editorManager.handleClick(event, viewer);
            return;
        }
        // Clicks in the player's own inventory fall through here without being cancelled, except
        // shift-click and double click, which could move items into or out of the menu.
        if (event.getClickedInventory() != event.getInventory()) {
            if (event.getClick().isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
            return;
        }
        // Every click in the menu inventory is cancelled before any lookup, so items cannot be
        // taken out even when the click then does nothing.
        event.setCancelled(true);

        if (!(event.getInventory().getHolder() instanceof KitHolder holder)) {
            return;
        }
        MenuDefinition menu = menus.get(holder.menuId());
        if (menu == null) {
            return;
        }

        // Kit slots take priority, so a button or item configured on a kit slot never receives the
        // click.
        String kitName = holder.slotKits().get(event.getSlot());
        if (kitName != null) {
            handleKitClick(viewer, kitName, event.getClick(), holder, menu);
            return;
        }

        // An inactive button, such as next-page on the last page, is treated as absent here. The
        // click then falls through to any plain item on the same slot.
        GuiDefinition.GuiItem button = findItemAtSlot(event.getSlot(), true, menu);
        if (button != null && isButtonActive(button.key(), holder, menu)) {
            if (!button.canView(viewer)) {
                return;
            }
            // Page buttons are matched by their fixed keys, and any other button runs its
            // configured actions.
            switch (button.key()) {
                case "next-page" -> navigate(viewer, holder, menu, 1, button);
                case "previous-page" -> navigate(viewer, holder, menu, -1, button);
                default -> handleGenericAction(button, viewer, event.getClick(),
                        basePlaceholders(viewer, holder.page(), holder.maxPages(), menu.id()), holder);
            }
            return;
        }

        GuiDefinition.GuiItem custom = findItemAtSlot(event.getSlot(), false, menu);
        if (custom != null) {
            handleGenericAction(custom, viewer, event.getClick(),
                    basePlaceholders(viewer, holder.page(), holder.maxPages(), menu.id()), holder);
        }
    }

    /**
     * A menu without a kit-item section, or an item still on cooldown, ignores the click. The
     * cooldown check also starts the cooldown. With no actions for the click type, a right click
     * opens the preview and any other click claims. Otherwise each action is first tried as a kit
     * or menu action and then passed to ItemAction. A right click still falls back to the preview
     * when none of the actions was a kit or menu action.
     */
    private void handleKitClick(Player viewer, String kitName, ClickType click, KitHolder holder, MenuDefinition menu) {
        KitService.KitDefinition kit = plugin.kit().kits().getKit(kitName);
        if (kit == null) {
            return;
        }
        GuiDefinition.GuiItem item = buildKitGuiItem(viewer, kit, holder.page(), holder.maxPages(), menu);
        if (item == null || isOnCooldown(viewer, item)) {
            return;
        }
        // kitPlaceholders fills "menu" with the default id. Overwriting it with this menu makes
        // editor and menu actions return to the menu that was clicked.
        Map<String, String> ph = kitPlaceholders(viewer, kit, holder.page(), holder.maxPages(), menu.definition());
        ph.put("menu", menu.id());
        List<String> actions = item.getActionsForClick(viewer, ph, click);
        if (actions == null || actions.isEmpty()) {
            if (click.isRightClick()) {
                openPreview(viewer, kitName, menu.id(), holder.page());
            } else {
                claimKit(viewer, kitName, ph, holder.page(), menu);
            }
            return;
        }

        boolean handled = false;
        for (String action : actions) {
            if (executeKitAction(action, viewer, ph, holder, menu)) {
                handled = true;
            } else {
                itemAction.execute(action, viewer, ph);
            }
        }
        if (!handled && click.isRightClick()) {
            openPreview(viewer, kitName, menu.id(), holder.page());
        }
    }

    /**
     * Runs the kit's "claim" actions on success or its "error" actions on failure. The menu then
     * closes only on a successful claim with close-on-claim set. Otherwise it is reopened at
     * returnPage, so the kit's new state and cooldown are redrawn.
     */
    void claimKit(Player viewer, String kitName, Map<String, String> ph, int returnPage, MenuDefinition menu) {
        KitService.ClaimResult result = plugin.kit().kits().claimKitNow(viewer, kitName, true);
        String actionType = result == KitService.ClaimResult.SUCCESS ? "claim" : "error";
        itemAction.executeAll(plugin.kit().kits().actions(kitName, actionType), viewer, ph);
        if (result == KitService.ClaimResult.SUCCESS
                && menu.definition().config().getBoolean("close-on-claim", false)) {
            viewer.closeInventory();
        } else {
            openMenu(viewer, menu.id(), returnPage);
        }
    }

    /**
     * The cooldown is checked and started first. A target outside 1..maxPages does nothing, for
     * example next on page 3 of 3 when always-show-buttons keeps the button visible.
     */
    private void navigate(Player viewer, KitHolder holder, MenuDefinition menu, int direction,
            GuiDefinition.GuiItem button) {
        if (isOnCooldown(viewer, button)) {
            return;
        }
        int target = holder.page() + direction;
        if (target < 1 || target > holder.maxPages()) {
            return;
        }
        // The button's left-click actions always run before the next page opens, whatever click
        // was used. They skip handleGenericAction, whose cooldown check would refuse them, as
        // the cooldown was already started above.
        runActions(button, viewer, ClickType.LEFT,
                basePlaceholders(viewer, holder.page(), holder.maxPages(), menu.id()), holder);
        openMenu(viewer, menu.id(), target);
    }

    /**
     * Returns the first match in definition order. The buttons flag restricts the search to button
     * keys or to plain item keys.
     */
    private GuiDefinition.GuiItem findItemAtSlot(int slot, boolean buttons, MenuDefinition menu) {
        for (GuiDefinition.GuiItem item : menu.definition().items().values()) {
            if (menu.buttonKeys().contains(item.key()) == buttons && item.slots().contains(slot)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Visibility and cooldown are checked before running. Like every cooldown check here, a
     * passing check also starts the cooldown.
     */
    private void handleGenericAction(GuiDefinition.GuiItem item, Player viewer, ClickType click,
            Map<String, String> ph, KitHolder holder) {
        if (item == null || !item.canView(viewer) || isOnCooldown(viewer, item)) {
            return;
        }
        runActions(item, viewer, click, ph, holder);
    }

    /**
     * Each action is offered to executeMenuAction first. Only actions it does not consume are
     * passed to the generic ItemAction.
     */
    private void runActions(GuiDefinition.GuiItem item, Player viewer, ClickType click,
            Map<String, String> ph, KitHolder holder) {
        for (String action : item.getActionsForClick(viewer, ph, click)) {
            if (!executeMenuAction(action, viewer, ph, holder)) {
                itemAction.execute(action, viewer, ph);
            }
        }
    }

    /**
     * The three kit tags match only exactly, after trim and lower case, and they take the kit name
     * from the "kit" placeholder. An editor tag with a payload, such as "[edit-kit] starter", is
     * not equal to a tag here and is handled by prefix in executeMenuAction. Returns true when the
     * action was consumed.
     */
    private boolean executeKitAction(String action, Player viewer, Map<String, String> ph,
            KitHolder holder, MenuDefinition menu) {
        String normalized = action.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("[claim-kit]") || normalized.equals("[kit-claim]")) {
            claimKit(viewer, ph.get("kit"), ph, holder.page(), menu);
            return true;
        }
        if (normalized.equals("[preview-kit]") || normalized.equals("[kit-preview]")) {
            openPreview(viewer, ph.get("kit"), menu.id(), holder.page());
            return true;
        }
        if (normalized.equals("[kit-editor]") || normalized.equals("[edit-kit]")) {
            openEditor(viewer, ph.get("kit"), menu.id(), holder.page());
            return true;
        }
        return executeMenuAction(action, viewer, ph, holder);
    }

    /**
     * Open-menu tags match by prefix and carry the target id as payload, with placeholders
     * resolved. The current page is kept only when the target resolves to the current menu.
     * Example: "[open-kit-menu] %menu%" clicked in vip on page 2 reopens vip on page 2, and any
     * other target opens on page 1. Back tags always open the default menu on page 1.
     */
    private boolean executeMenuAction(String action, Player viewer, Map<String, String> ph, KitHolder holder) {
        String normalized = action.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("[open-kit-menu]") || normalized.startsWith("[kit-menu]")
                || normalized.startsWith("[open-menu]")) {
            String target = resolvePlaceholders(payload(action), ph);
            int page = holder != null && holder.menuId().equals(resolveMenuId(target)) ? holder.page() : 1;
            openMenu(viewer, target, page);
            return true;
        }
        if (normalized.equals("[kit-back]") || normalized.equals("[back]")) {
            openMenu(viewer, defaultMenuId, 1);
            return true;
        }
        // The payload names the kit and falls back to the "kit" placeholder. When both are blank,
        // the action is still consumed, so ItemAction never sees it.
        if (normalized.startsWith("[kit-editor]") || normalized.startsWith("[edit-kit]")) {
            String kit = resolvePlaceholders(payload(action), ph);
            if (kit.isBlank()) {
                kit = ph.getOrDefault("kit", "");
            }
            if (!kit.isBlank()) {
                openEditor(viewer, kit, ph.getOrDefault("menu", defaultMenuId),
                        parseInt(ph.getOrDefault("page", "1"), 1));
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the menu opened by the first left-click action that opens a menu or goes back,
     * resolved to a loaded id. Returns null when no such action exists.
     */
    private String openMenuTarget(GuiDefinition.GuiItem item, Player viewer, Map<String, String> ph) {
        for (String action : item.getActionsForClick(viewer, ph, ClickType.LEFT)) {
            String normalized = action.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("[open-kit-menu]") || normalized.startsWith("[kit-menu]")
                    || normalized.startsWith("[open-menu]")) {
                return resolveMenuId(resolvePlaceholders(payload(action), ph));
            }
            if (normalized.equals("[kit-back]") || normalized.equals("[back]")) {
                return defaultMenuId;
            }
        }
        return null;
    }

    /**
     * This check has a side effect: when the item is not on cooldown, the cooldown is applied at
     * once. A second check for the same click would therefore refuse it, which is why navigate
     * runs its actions without another check.
     */
    private boolean isOnCooldown(Player viewer, GuiDefinition.GuiItem item) {
        if (plugin.gui().cooldowns().isOnCooldown(viewer, item)) {
            plugin.gui().cooldowns().sendCooldownMessage(viewer, item);
            return true;
        }
        plugin.gui().cooldowns().applyCooldown(viewer, item);
        return false;
    }

    /**
     * always-show-buttons, which every inventories-format menu sets, and holders other than
     * KitHolder make every button active. Otherwise page buttons are hidden in fixed-slot menus
     * and at the page edges. For example, on page 1 of 3 previous-page is hidden and next-page is
     * shown.
     */
    private boolean isButtonActive(String key, InventoryHolder holder, MenuDefinition menu) {
        if (menu.definition().config().getBoolean("always-show-buttons", false)) {
            return true;
        }
        if (!(holder instanceof KitHolder kitHolder)) {
            return true;
        }
        return switch (key) {
            case "next-page" -> menu.fixedKitSlots().isEmpty() && kitHolder.page() < kitHolder.maxPages();
            case "previous-page" -> menu.fixedKitSlots().isEmpty() && kitHolder.page() > 1;
            default -> true;
        };
    }

    /**
     * Uses the default menu's definition for labels and status texts. When no default menu is
     * loaded, it uses an empty definition, so the built-in label defaults apply.
     */
    Map<String, String> kitPlaceholders(Player viewer, KitService.KitDefinition kit, int page, int pages) {
        return kitPlaceholders(viewer, kit, page, pages, primaryDefinition());
    }

    /**
     * Starts from the base placeholders, using defaultMenuId for "menu". "name" and the two
     * display-name spellings are aliases. Zero values are shown as labels, for example remaining 0
     * gives "Listo" unless labels.ready overrides it. Requirement placeholders are added
     * afterwards and can replace earlier keys. For a price of zero or less, "price" then becomes
     * the free label regardless of what they set.
     */
    private Map<String, String> kitPlaceholders(Player viewer, KitService.KitDefinition kit,
            int page, int pages, GuiDefinition definition) {
        KitService.KitState state = plugin.kit().kits().getState(viewer, kit);
        KitService.RequirementResult requirements = plugin.kit().kits().requirementStatus(viewer, kit);
        long remaining = plugin.kit().kits().getCooldownSeconds(viewer.getUniqueId(), kit.name());
        Map<String, String> ph = basePlaceholders(viewer, page, pages, defaultMenuId);
        ph.put("kit", kit.name());
        ph.put("name", kit.name());
        ph.put("display_name", kit.displayName());
        ph.put("display-name", kit.displayName());
        ph.put("permission", kit.permission());
        ph.put("item_count", String.valueOf(kit.items().size()));
        ph.put("cooldown_raw", String.valueOf(kit.cooldown()));
        ph.put("cooldown", kit.cooldown() <= 0
                ? definition.config().getString("labels.no-cooldown", "Sin espera")
                : TimeUtil.formatSeconds(plugin, kit.cooldown()));
        ph.put("remaining_raw", String.valueOf(remaining));
        ph.put("remaining", remaining <= 0
                ? definition.config().getString("labels.ready", "Listo")
                : TimeUtil.formatSeconds(plugin, remaining));
        ph.put("time", ph.get("remaining"));
        ph.put("state", state.key());
        ph.put("status", definition.config().getString("status." + state.key(), state.key()));
        ph.putAll(plugin.kit().kits().requirementPlaceholders(viewer, kit, requirements));
        if (kit.requirements().price() <= 0D) {
            ph.put("price", definition.config().getString("labels.free", "Gratis"));
        }
        return ph;
    }

    /**
     * Returns a new mutable HashMap, so callers can add keys without affecting each other.
     */
    private Map<String, String> basePlaceholders(Player viewer, int page, int pages, String menu) {
        Map<String, String> ph = new HashMap<>();
        ph.put("player", viewer.getName());
        ph.put("menu", menu);
        ph.put("page", String.valueOf(page));
        ph.put("pages", String.valueOf(pages));
        return ph;
    }

    /**
     * Slot keys are parsed as integers, and values are normalized like other kit names. With no
     * fixed-kits section, an immutable empty map is returned, which puts the menu in paged mode.
     */
    private Map<Integer, String> readFixedKitSlots(YamlConfiguration cfg) {
        ConfigurationSection section = cfg.getConfigurationSection("fixed-kits");
        if (section == null) {
            return Map.of();
        }
        Map<Integer, String> result = new LinkedHashMap<>();
        for (String rawSlot : section.getKeys(false)) {
            try {
                result.put(Integer.parseInt(rawSlot), normalizeKitName(section.getString(rawSlot, "")));
            } catch (NumberFormatException ignored) {
                // Slot inválido.
            }
        }
        return result;
    }

    /**
     * Turns one entry of the "inventories" layout into the single-menu shape that readMenu
     * expects, with built-in texts and a default kit item. Rows are slots / 9, clamped to 1–6: 54
     * gives 6, 27 gives 3, 5 gives 1 and 100 gives 6.
     */
    private YamlConfiguration normalizePlayerKitsMenu(ConfigurationSection inv) {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("enabled", true);
        cfg.set("title", inv.getString("title", "Kits"));
        cfg.set("rows", Math.max(1, Math.min(6, inv.getInt("slots", 54) / 9)));
        cfg.set("always-show-buttons", true);
        cfg.set("labels.no-cooldown", "Sin espera");
        cfg.set("labels.ready", "Listo");
        cfg.set("labels.free", "Gratis");
        cfg.set("status.available", "<#22C55E>Disponible");
        cfg.set("status.cooldown", "<#F97316>En espera");
        cfg.set("status.no_permission", "<#FCA5A5>Sin permiso");
        cfg.set("status.requirements", "<#FACC15>Requisitos");
        cfg.set("status.one_time", "<gray>Reclamado");
        cfg.set("kit-item.material", "CHEST");
        cfg.set("kit-item.display-name", "<#FACC15><bold>%display_name%</bold>");
        cfg.set("kit-item.lore", List.of(
                "<gray>Estado:</gray> %status%",
                "<gray>Contenido:</gray> <white>%item_count%</white>",
                "<gray>Espera:</gray> <white>%cooldown%</white>",
                "<gray>Precio:</gray> <white>%price%</white>",
                "",
                "<#22C55E>Clic izquierdo: reclamar",
                "<#38BDF8>Clic derecho: vista previa"));
        // On the default kit item, left and plain clicks claim and a right click previews. The
        // requirements state has no claim action of its own.
        cfg.set("kit-item.actions", List.of("[claim-kit]"));
        cfg.set("kit-item.right-actions", List.of("[preview-kit]"));
        cfg.set("kit-item.states.requirements.material", "GOLD_INGOT");
        cfg.set("kit-item.states.requirements.display-name",
                "<#FACC15><bold>%display_name%</bold>");
        cfg.set("kit-item.states.requirements.lore", List.of(
                "<gray>Estado:</gray> %status%",
                "<gray>Precio:</gray> <white>%price%</white>",
                "<gray>Balance:</gray> <white>%balance%</white>",
                "<gray>Requisitos:</gray> %requirements_status%",
                "",
                "<#38BDF8>Clic derecho: vista previa"));

        // Every key other than slots and title is a slot spec for parseSlots. A "kit:" type
        // becomes fixed-kits plus kit-slots entries. For example, key "10" with type "kit:
        // starter" gives fixed-kits.10 = starter. Entries with an item section become static items
        // numbered static-1, static-2 and so on in key order.
        List<String> kitSlots = new ArrayList<>();
        int staticIndex = 0;
        for (String key : inv.getKeys(false)) {
            if (key.equalsIgnoreCase("slots") || key.equalsIgnoreCase("title")) {
                continue;
            }
            ConfigurationSection entry = inv.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            List<Integer> slots = GuiDefinition.parseSlots(List.of(key));
            String type = entry.getString("type", "");
            if (type.toLowerCase(Locale.ROOT).startsWith("kit:")) {
                // The "kit:" prefix guarantees a part after the colon. normalizeKitName then drops
                // the space after it.
                String kitName = normalizeKitName(type.split(":", 2)[1]);
                for (int slot : slots) {
                    cfg.set("fixed-kits." + slot, kitName);
                    kitSlots.add(String.valueOf(slot));
                }
                continue;
            }
            ConfigurationSection item = entry.getConfigurationSection("item");
            if (item == null) {
                continue;
            }
            staticIndex++;
            String path = "items.static-" + staticIndex;
            cfg.set(path + ".slots", slots.stream().map(String::valueOf).toList());
            // Material comes from "id", then "material", then a gray glass pane. The name comes
            // from "name", then "display-name", then a single space.
            cfg.set(path + ".material", item.getString("id", item.getString("material", "GRAY_STAINED_GLASS_PANE")));
            cfg.set(path + ".display-name", item.getString("name", item.getString("display-name", " ")));
            cfg.set(path + ".lore", item.getStringList("lore"));
            // Either key spelling is accepted. "previous" becomes a back action to the default
            // menu, and any other value opens that menu by its normalized id.
            String openInventory = entry.getString("open_inventory", entry.getString("open-inventory"));
            if (openInventory != null && !openInventory.isBlank()) {
                cfg.set(path + ".actions", List.of(openInventory.equalsIgnoreCase("previous")
                        ? "[kit-back]" : "[open-kit-menu] " + normalizeMenuId(openInventory)));
            }
        }
        // kit-slots is set only when kit entries exist. An inventory with none falls back to
        // DEFAULT_KIT_SLOTS and an empty fixed-kits, so it pages through every kit.
        if (!kitSlots.isEmpty()) {
            cfg.set("kit-slots", kitSlots);
        }
        return cfg;
    }

    /**
     * Returns false for a blank name, when no menu is found, when no kit slot is free, or when
     * saving fails. resolveMenuId sends unknown ids to the default menu. Unlike setKitSlot, this
     * does not first remove the kit from other slots. On success the menus are reloaded so the new
     * slot shows up.
     */
    public boolean addKitToFirstEmptySlot(String menuId, String kitName) {
        String normalizedMenu = resolveMenuId(menuId);
        String normalizedKit = normalizeKitName(kitName);
        if (normalizedKit.isBlank()) {
            return false;
        }
        MenuDefinition menu = menus.get(normalizedMenu);
        if (menu == null) {
            return false;
        }
        int slot = firstAvailableKitSlot(menu);
        if (slot < 0) {
            return false;
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(menu.file());
        if (menu.sourceInventory() != null) {
            // Written as "kit: <name>", the same form that normalizePlayerKitsMenu parses, under
            // the inventory's original key so the next load maps it back to this menu.
            cfg.set("inventories." + menu.sourceInventory() + "." + slot + ".type", "kit: " + normalizedKit);
        } else {
            cfg.set("fixed-kits." + slot, normalizedKit);
        }
        if (!saveYaml(cfg, menu.file())) {
            return false;
        }
        loadDefinition();
        return true;
    }

    /**
     * Each distinct file behind a loaded menu is rewritten once, and only when something matched.
     * A failed save is only logged. The menus are reloaded in every case.
     */
    public void removeKitFromMenus(String kitName) {
        String normalizedKit = normalizeKitName(kitName);
        if (normalizedKit.isBlank()) {
            return;
        }
        Set<File> touched = new LinkedHashSet<>();
        for (MenuDefinition menu : menus.values()) {
            touched.add(menu.file());
        }
        for (File file : touched) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            boolean changed = removeKitFromConfig(cfg, normalizedKit);
            if (changed) {
                saveYaml(cfg, file);
            }
        }
        loadDefinition();
    }

    /**
     * The kit is first removed everywhere, which also reloads. The menu is then looked up again in
     * the fresh map before writing, so the kit ends up in this slot only. The slot is not checked
     * against kit-slots, and whatever kit held that slot key is replaced.
     */
    public boolean setKitSlot(String menuId, int slot, String kitName) {
        String normalizedKit = normalizeKitName(kitName);
        String resolvedMenu = resolveMenuId(menuId);
        if (normalizedKit.isBlank()) {
            return false;
        }
        removeKitFromMenus(normalizedKit);
        MenuDefinition menu = menus.get(resolvedMenu);
        if (menu == null) {
            return false;
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(menu.file());
        if (menu.sourceInventory() != null) {
            cfg.set("inventories." + menu.sourceInventory() + "." + slot + ".type", "kit: " + normalizedKit);
        } else {
            cfg.set("fixed-kits." + slot, normalizedKit);
        }
        if (!saveYaml(cfg, menu.file())) {
            return false;
        }
        loadDefinition();
        return true;
    }

    /**
     * Searches fixed slots only, in menu load order, and returns the first hit. Kits shown through
     * paged layouts have no reported position.
     */
    public MenuPosition kitPosition(String kitName) {
        String normalizedKit = normalizeKitName(kitName);
        if (normalizedKit.isBlank()) {
            return null;
        }
        for (MenuDefinition menu : menus.values()) {
            for (Map.Entry<Integer, String> entry : menu.fixedKitSlots().entrySet()) {
                if (normalizeKitName(entry.getValue()).equals(normalizedKit)) {
                    return new MenuPosition(menu.id(), entry.getKey());
                }
            }
        }
        return null;
    }

    /**
     * Reports only fixed slots. Unknown ids resolve to the default menu, and null means the slot
     * has no fixed kit.
     */
    public String kitAt(String menuId, int slot) {
        MenuDefinition menu = menus.get(resolveMenuId(menuId));
        if (menu == null) {
            return null;
        }
        return menu.fixedKitSlots().get(slot);
    }

    /**
     * The key sets are copied before removal so that setting entries to null does not disturb the
     * iteration. Inventory entries are removed as a whole slot entry, not just their type. Returns
     * whether anything changed, so unchanged files are not saved.
     */
    private boolean removeKitFromConfig(YamlConfiguration cfg, String kitName) {
        boolean changed = false;
        ConfigurationSection fixed = cfg.getConfigurationSection("fixed-kits");
        if (fixed != null) {
            for (String slot : new ArrayList<>(fixed.getKeys(false))) {
                if (normalizeKitName(fixed.getString(slot, "")).equals(kitName)) {
                    fixed.set(slot, null);
                    changed = true;
                }
            }
        }
        ConfigurationSection inventories = cfg.getConfigurationSection("inventories");
        if (inventories != null) {
            for (String inventoryName : inventories.getKeys(false)) {
                ConfigurationSection inv = inventories.getConfigurationSection(inventoryName);
                if (inv == null) {
                    continue;
                }
                for (String key : new ArrayList<>(inv.getKeys(false))) {
                    ConfigurationSection entry = inv.getConfigurationSection(key);
                    if (entry == null) {
                        continue;
                    }
                    String type = entry.getString("type", "");
                    if (type.toLowerCase(Locale.ROOT).startsWith("kit:")
                            && normalizeKitName(type.split(":", 2)[1]).equals(kitName)) {
                        inv.set(key, null);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Walks kitSlots in configured order and returns the first slot without a fixed kit, or -1
     * when all are taken.
     */
    private int firstAvailableKitSlot(MenuDefinition menu) {
        Set<Integer> occupied = new HashSet<>(menu.fixedKitSlots().keySet());
        for (int slot : menu.kitSlots()) {
            if (!occupied.contains(slot)) {
                return slot;
            }
        }
        return -1;
    }

    private MenuDefinition defaultMenu() {
        return menus.get(defaultMenuId);
    }

    private GuiDefinition primaryDefinition() {
        MenuDefinition menu = defaultMenu();
        if (menu != null) {
            return menu.definition();
        }
        // Fallback neutro cuando no hay menú por defecto cargado.
        return new GuiDefinition("Kits", 6, Map.of(), new YamlConfiguration());
    }

    /**
     * For example, "VIP_Inventory" gives "vip". An id that is not loaded becomes the default id
     * when that one is loaded, and otherwise stays normalized.
     */
    private String resolveMenuId(String raw) {
        String normalized = normalizeMenuId(raw);
        if (menus.containsKey(normalized)) {
            return normalized;
        }
        return menus.containsKey(defaultMenuId) ? defaultMenuId : normalized;
    }

    /**
     * Takes the text after the first ']' and trims it. "[open-menu] vip" gives "vip", and "[back]"
     * gives an empty string.
     */
    private String payload(String action) {
        int end = action.indexOf(']');
        return end >= 0 && end + 1 < action.length() ? action.substring(end + 1).trim() : "";
    }

    /**
     * Replaces each %key% token in map order. A null input becomes an empty string.
     */
    private String resolvePlaceholders(String input, Map<String, String> ph) {
        String out = input == null ? "" : input;
        for (Map.Entry<String, String> entry : ph.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return out;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both yield the fallback.
     */
    private int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Failures are logged and reported as false, and callers stop before reloading.
     */
    private boolean saveYaml(YamlConfiguration cfg, File target) {
        try {
            cfg.save(target);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo guardar " + target.getPath() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Lower-cases, turns underscores and other characters into dashes, collapses repeated dashes
     * and trims them at the ends, then drops a trailing "-inventory". For example,
     * "Main_Inventory" gives "main", "Weekly Kits!" gives "weekly-kits", and blank input gives
     * "main".
     */
    private static String normalizeMenuId(String raw) {
        if (raw == null || raw.isBlank()) {
            return "main";
        }
        String id = raw.trim().toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replaceAll("[^a-z0-9-]", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
        if (id.equals("main-inventory")) {
            return "main";
        }
        if (id.endsWith("-inventory")) {
            id = id.substring(0, id.length() - "-inventory".length());
        }
        return id.isBlank() ? "main" : id;
    }

    /**
     * Keeps letters, digits, '_' and '-' after lower-casing and drops everything else. For
     * example, " Starter Kit " gives "starterkit". Null gives an empty string, which callers treat
     * as invalid.
     */
    private static String normalizeKitName(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * Result of resolveSlotLayout: the clamped page, the page count and the kit name per slot.
     */
    private record SlotLayout(int page, int maxPages, Map<Integer, String> slotKits) {}

    /**
     * A kit's fixed location, as returned by kitPosition.
     */
    public record MenuPosition(String menuId, int slot) { }

    /**
     * Output of buildPositionSnapshot: rendered stacks by slot, menu-opening targets by slot, and
     * the slots holding page buttons.
     */
    public record PositionSnapshot(
            String menuId,
            int page,
            int maxPages,
            Map<Integer, String> slotKits,
            Map<Integer, ItemStack> stacks,
            Map<Integer, String> openTargets,
            Set<Integer> nextPageSlots,
            Set<Integer> previousPageSlots) { }

    private static int intOrMax(String key) {
        try { return Integer.parseInt(key); } catch (NumberFormatException ignored) { return Integer.MAX_VALUE; }
    }

    /**
     * sourceInventory is null for single-menu files. Otherwise it is the raw key under
     * "inventories", which write methods use to place kit entries back in the right section.
     */
    private record MenuDefinition(
            String id,
            File file,
            String sourceInventory,
            GuiDefinition definition,
            int[] kitSlots,
            Map<Integer, String> fixedKitSlots,
            Set<String> buttonKeys,
            boolean enabled) { }

    /**
     * Marks an inventory as a kit menu and carries the page data that clicks, button visibility
     * and refresh read. The slot map is copied on construction and exposed read-only, so a layout
     * cannot change while the menu is open.
     */
    public static final class KitHolder implements InventoryHolder {
        private final String menuId;
        private final int page;
        private final int maxPages;
        private final Map<Integer, String> slotKits;
        private Inventory inventory;

        public KitHolder(String menuId, int page, int maxPages, Map<Integer, String> slotKits) {
            this.menuId = menuId;
            this.page = page;
            this.maxPages = maxPages;
            this.slotKits = new LinkedHashMap<>(slotKits);
        }

        @NotNull @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }

        public String menuId() { return menuId; }
        public int page() { return page; }
        public int maxPages() { return maxPages; }
        public Map<Integer, String> slotKits() { return Collections.unmodifiableMap(slotKits); }
    }

    /**
     * Refreshes by opening a new inventory through the normal open paths, not by editing the
     * current one. The editor route therefore checks the permission again.
     */
    @Override
    public void refresh(Inventory inv, Player viewer, Map<String, String> placeholders) {
        if (inv.getHolder() instanceof KitHolder holder) {
            openMenu(viewer, holder.menuId(), holder.page());
        } else if (inv.getHolder() instanceof KitPreviewManager.PreviewHolder previewHolder) {
            openPreview(viewer, previewHolder.kitName(), previewHolder.returnMenu(), previewHolder.returnPage());
        } else if (inv.getHolder() instanceof KitEditorManager.EditorHolder editorHolder) {
            openEditor(viewer, editorHolder.kitName(), editorHolder.returnMenu(), editorHolder.returnPage());
        }
    }

    /**
     * Claims kit menus plus anything the preview or editor manager claims, matching the routing in
     * handleClick.
     */
    @Override
    public boolean owns(Inventory inv) {
        return inv.getHolder() instanceof KitHolder
                || previewManager.owns(inv)
                || editorManager.owns(inv);
    }

    /**
     * This class holds no per-viewer state of its own, so cleanup only delegates to the two helper
     * managers.
     */
    @Override
    public void cleanup() {
        previewManager.cleanup();
        editorManager.cleanup();
    }
}
