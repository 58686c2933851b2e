/*
 * Builds and drives a read-only inventory that previews one kit, with its layout read from
 * guis/kits/preview.yml when the manager is constructed. build creates the inventory with a
 * PreviewHolder that records the kit name and where to return. handleClick later reads that holder
 * to resolve the clicked button and run its configured actions, or a built-in back or claim
 * behaviour. The loaded definition and the button key set are shared by building and click
 * handling. Any key listed under buttons is drawn last and is the only kind of item a click can
 * trigger.
 */
package org.bralevan.axocore.core.gui.kits;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bralevan.axocore.core.gui.ItemAction;
import org.bralevan.axocore.core.module.kit.KitService;
import org.bralevan.axocore.util.PlaceholderUtil;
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

final class KitPreviewManager {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final String EDIT_PERMISSION = "axocore.command.editkit";

    private final AxoCore plugin;
    private final ItemAction itemAction;
    private final KitMenuManager menuManager;
    /**
     * Keys of the buttons section. They split the shared item map into decorations and clickable
     * buttons, and are refilled on load and emptied by cleanup.
     */
    private final Set<String> buttonKeys = new HashSet<>();

    private GuiDefinition definition;
    /**
     * Slots where kit contents may go, in configured order; that order decides which slot counts
     * as the first free one.
     */
    private int[] previewSlots;
    private boolean enabled;

    KitPreviewManager(AxoCore plugin, ItemAction itemAction, KitMenuManager menuManager) {
        this.plugin = plugin;
        this.itemAction = itemAction;
        this.menuManager = menuManager;
        loadDefinition();
    }

    private void loadDefinition() {
        File file = new File(plugin.getDataFolder(), "guis/kits/preview.yml");
        // The bundled file is copied only when absent, so an edited copy on disk is never
        // overwritten.
        if (!file.exists()) plugin.saveResource("guis/kits/preview.yml", false);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        enabled = cfg.getBoolean("enabled", true);
        List<Integer> slots = GuiDefinition.parseSlots(cfg.getStringList("preview-slots"));
        // A missing or empty preview-slots list falls back to slots 0-35, the first four rows.
        if (slots.isEmpty()) slots = GuiDefinition.parseSlots(List.of("0-35"));
        previewSlots = slots.stream().mapToInt(Integer::intValue).toArray();

        // Items and buttons share one insertion-ordered map. A button with the same key as an item
        // replaces that entry in place, and the key is then treated as a button.
        Map<String, GuiDefinition.GuiItem> items = new LinkedHashMap<>();
        loadSection(cfg.getConfigurationSection("items"), items);
        buttonKeys.clear();
        ConfigurationSection buttons = cfg.getConfigurationSection("buttons");
        if (buttons != null) {
            buttonKeys.addAll(buttons.getKeys(false));
            loadSection(buttons, items);
        }

        // Title defaults to "Vista previa del kit" and rows to 6, giving a 54-slot inventory.
        definition = new GuiDefinition(
                cfg.getString("title", "Vista previa del kit"),
                cfg.getInt("rows", 6),
                items,
                cfg);
    }

    private void loadSection(ConfigurationSection sec, Map<String, GuiDefinition.GuiItem> items) {
        // A missing section adds nothing, and sub-entries that are plain values rather than
        // sections are skipped.
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            ConfigurationSection itemSec = sec.getConfigurationSection(key);
            if (itemSec != null) items.put(key, GuiDefinition.GuiItem.fromSection(key, itemSec));
        }
    }

    Inventory build(Player viewer, String kitName, String returnMenu, int returnPage) {
        // Returns null when previews are disabled or the kit name is unknown, so callers must
        // check the result.
        if (!enabled) return null;
        KitService.KitDefinition kit = plugin.kit().kits().getKit(kitName);
        if (kit == null) return null;

        Map<String, String> ph = menuManager.kitPlaceholders(viewer, kit, returnPage, returnPage);
        // return_menu and return_page are added so titles and button actions can refer to where
        // the viewer came from.
        ph.put("return_menu", returnMenu);
        ph.put("return_page", String.valueOf(returnPage));
        String title = PlaceholderUtil.apply(viewer, definition.title(), ph);
        PreviewHolder holder = new PreviewHolder(kit.name(), returnMenu, returnPage);
        // The "<!italic>" prefix turns off the default italic styling of inventory titles.
        Inventory inv = Bukkit.createInventory(holder, definition.rows() * 9,
                MM.deserialize("<!italic>" + title));
        // The holder gets its inventory only after creation, because the inventory needs the
        // holder first.
        holder.setInventory(inv);

        // Decorative items go first, kit contents over them, buttons on top
        fillConfiguredItems(inv, viewer, ph, false);
        fillPreviewItems(inv, kit);
        fillConfiguredItems(inv, viewer, ph, true);
        return inv;
    }

    private void fillConfiguredItems(Inventory inv, Player viewer, Map<String, String> ph, boolean buttons) {
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            // buttons=false keeps only non-button keys and true keeps only button keys, so each
            // item is drawn in exactly one pass.
            if (buttonKeys.contains(item.key()) != buttons) continue;
            // The edit item is hidden without the edit permission; handleClick repeats this check.
            if (item.key().equals("edit") && !viewer.hasPermission(EDIT_PERMISSION)) continue;
            ItemStack stack = item.buildStack(viewer, ph, plugin);
            if (stack == null) continue;
            for (int slot : item.slots()) {
                // Slots outside the inventory are ignored, so a layout written for more rows than
                // configured does not fail.
                if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, stack);
            }
        }
    }

    /**
     * Example with preview slots 0-35 and entries at slots 5, 5 and 40: the first goes to 5, the
     * second finds 5 used and takes 0, and the third (40 is not a preview slot) takes 1.
     */
    private void fillPreviewItems(Inventory inv, KitService.KitDefinition kit) {
        Set<Integer> previewSlotSet = new HashSet<>();
        for (int slot : previewSlots) previewSlotSet.add(slot);
        Set<Integer> used = new HashSet<>();
        for (KitService.KitEntry entry : plugin.kit().kits().getKitEntries(kit.name())) {
            // An entry keeps its configured slot when that slot is a preview slot not yet filled
            // here. Otherwise it takes the first preview slot not yet filled here. When all are
            // filled, -1 comes back and the entry is skipped below.
            int slot = previewSlotSet.contains(entry.slot()) && !used.contains(entry.slot())
                    ? entry.slot() : firstFreePreviewSlot(used, inv.getSize());
            if (slot < 0 || slot >= inv.getSize()) continue;
            // A clone is placed so the displayed item is a separate stack from the one the kit
            // service returned.
            inv.setItem(slot, entry.item().clone());
            used.add(slot);
        }
    }

    private int firstFreePreviewSlot(Set<Integer> used, int size) {
        for (int slot : previewSlots) {
            if (slot >= 0 && slot < size && !used.contains(slot)) return slot;
        }
        return -1;
    }

    void handleClick(InventoryClickEvent event, Player viewer) {
        // Only clicks in the preview's own top inventory are handled and cancelled. Clicks in the
        // player's inventory pass through, except shift-click and double click, which could move
        // items into the preview or collect its displayed copies.
        if (event.getClickedInventory() != event.getInventory()) {
            if (event.getClick().isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
            return;
        }
        // Cancelled before any lookup, so items stay in place even when no button matches the
        // slot.
        event.setCancelled(true);
        if (!(event.getInventory().getHolder() instanceof PreviewHolder holder)) return;

        // When several buttons list the same slot, the first in map order wins.
        GuiDefinition.GuiItem button = findButton(event.getSlot());
        if (button == null || !button.canView(viewer)) return;
        if (button.key().equals("edit") && !viewer.hasPermission(EDIT_PERMISSION)) return;
        // The kit is looked up again by name, because it may have been removed since the preview
        // opened.
        KitService.KitDefinition kit = plugin.kit().kits().getKit(holder.kitName());
        if (kit == null) return;
        Map<String, String> ph = menuManager.kitPlaceholders(viewer, kit, holder.returnPage(), holder.returnPage());
        ph.put("return_menu", holder.returnMenu());
        ph.put("return_page", String.valueOf(holder.returnPage()));

        // Configured actions for this click type take precedence; the built-in back and claim
        // behaviour is used only when there are none.
        List<String> actions = button.getActionsForClick(viewer, ph, event.getClick());
        if (actions != null && !actions.isEmpty()) {
            executeButton(actions, viewer, holder, ph);
            return;
        }

        // Any other button key with no actions does nothing.
        switch (button.key()) {
            case "back" -> menuManager.openMenu(viewer, holder.returnMenu(), holder.returnPage());
            case "claim" -> claim(viewer, holder, ph);
            default -> {}
        }
    }

    private void executeButton(List<String> actions, Player viewer, PreviewHolder holder, Map<String, String> ph) {
        for (String action : actions) {
            // Built-in tags match case-insensitively after trimming, while other actions are
            // passed on in their original form.
            String normalized = action.trim().toLowerCase();
            if (normalized.equals("[kit-back]") || normalized.equals("[back]")) {
                menuManager.openMenu(viewer, holder.returnMenu(), holder.returnPage());
            } else if (normalized.equals("[claim-kit]") || normalized.equals("[kit-claim]")) {
                claim(viewer, holder, ph);
            } else if (normalized.equals("[kit-editor]") || normalized.equals("[edit-kit]")) {
                menuManager.openEditor(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
            } else {
                itemAction.execute(action, viewer, ph);
            }
        }
    }

    private void claim(Player viewer, PreviewHolder holder, Map<String, String> ph) {
        // On success the kit's "claim" action list runs; on any other result its "error" list
        // runs.
        KitService.ClaimResult result = plugin.kit().kits().claimKitNow(viewer, holder.kitName(), true);
        String actionType = result == KitService.ClaimResult.SUCCESS ? "claim" : "error";
        itemAction.executeAll(plugin.kit().kits().actions(holder.kitName(), actionType), viewer, ph);
        // With close-on-claim set to true, a successful claim closes the inventory instead of
        // rebuilding it.
        if (result == KitService.ClaimResult.SUCCESS && definition.config().getBoolean("close-on-claim", false)) {
            viewer.closeInventory();
            return;
        }

        // The preview is rebuilt so its placeholders reflect the state after the claim. If build
        // returns null, the current view stays open.
        Inventory rebuilt = build(viewer, holder.kitName(), holder.returnMenu(), holder.returnPage());
        if (rebuilt != null) viewer.openInventory(rebuilt);
    }

    private GuiDefinition.GuiItem findButton(int slot) {
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            if (buttonKeys.contains(item.key()) && item.slots().contains(slot)) return item;
        }
        return null;
    }

    boolean owns(Inventory inv) {
        // A preview is recognised by its holder type alone.
        return inv.getHolder() instanceof PreviewHolder;
    }

    void cleanup() {
        // Only the button keys are cleared. The definition stays, so later clicks find no buttons
        // and later builds put every configured item in the decoration pass.
        buttonKeys.clear();
    }

    /**
     * Per-inventory state that lets a click be matched to its kit and return target without any
     * map kept in the manager.
     */
    public static final class PreviewHolder implements InventoryHolder {
        private final String kitName;
        private final String returnMenu;
        private final int returnPage;
        private Inventory inventory;

        PreviewHolder(String kitName, String returnMenu, int returnPage) {
            this.kitName = kitName;
            // A null or blank return menu becomes "main", and the page is clamped to at least 1
            // (for example, 0 becomes 1).
            this.returnMenu = returnMenu == null || returnMenu.isBlank() ? "main" : returnMenu;
            this.returnPage = Math.max(1, returnPage);
        }

        @NotNull
        @Override
        public Inventory getInventory() {
            // Null until setInventory runs, which build does right after creating the inventory.
            return inventory;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        String kitName() { return kitName; }
        String returnMenu() { return returnMenu; }
        int returnPage() { return returnPage; }
    }
}
