/*
 * Shows a confirmation inventory before a clear runs, using a YAML layout that is copied from the
 * plugin's bundled resources the first time it is needed. open builds a holder for each opening
 * that carries the layout, placeholders and callback, fills the configured slots and shows the
 * inventory. onClick takes click events passed in from elsewhere, cancels every click in this GUI
 * and matches the raw slot against the "confirm" and "cancel" items. Either choice closes the GUI
 * one tick later through closeThen, then runs the callback or sends a cancellation message.
 * loadDefinition can be called again to reload; GUIs already open keep the layout they were built
 * with.
 */
package org.bralevan.axocore.core.gui.utility;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bralevan.axocore.core.gui.ItemComponent;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Modal de confirmación de limpieza.
 * Slots controlados desde guis/utility/confirm-clear.yml.
 */
public final class ClearConfirmManager {

    /**
     * Callback supplied by the caller; it runs only after a confirm slot is clicked and the GUI
     * has closed.
     */
    @FunctionalInterface
    public interface ClearAction { void execute(); }

    private final AxoCore      plugin;
    private final MiniMessage  mm = MiniMessage.miniMessage();
    /**
     * Replaced as a whole by each loadDefinition call; holders keep a reference to the instance
     * that was current when they were opened.
     */
    private GuiDefinition      definition;

    public ClearConfirmManager(AxoCore plugin) {
        this.plugin = plugin;
        loadDefinition();
    }

    public void loadDefinition() {
        File file = new File(plugin.getDataFolder(), "guis/utility/confirm-clear.yml");
        // With replace set to false, the bundled default is written only when no file exists, so
        // edits on disk are never overwritten.
        if (!file.exists()) plugin.saveResource("guis/utility/confirm-clear.yml", false);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        Map<String, GuiDefinition.GuiItem> items = new LinkedHashMap<>();
        // Buttons are inserted first; a key that also appears under items gets the later entry's
        // value but keeps its first position in the LinkedHashMap.
        loadItems(cfg.getConfigurationSection("buttons"), items);
        loadItems(cfg.getConfigurationSection("items"),   items);

        // Missing keys fall back to the built-in title and 3 rows, which gives 27 slots.
        definition = new GuiDefinition(
                cfg.getString("title", "<#EF4444><bold>¿Limpiar inventario?</bold>"),
                cfg.getInt("rows", 3),
                items,
                cfg
        );
    }

    private void loadItems(ConfigurationSection sec, Map<String, GuiDefinition.GuiItem> items) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            ConfigurationSection itemSec = sec.getConfigurationSection(key);
            // Keys holding plain values rather than sections are skipped.
            if (itemSec != null) items.put(key, GuiDefinition.GuiItem.fromSection(key, itemSec));
        }
    }

    public void open(Player player, String targetArg, String selectorAll, ClearAction action) {
        if (definition == null) loadDefinition();
        // The same placeholder map is applied to the title and to every item, and the holder
        // stores it.
        Map<String, String> ph = new HashMap<>();
        ph.put("player", player.getName());
        ph.put("target", targetArg);

        ClearConfirmHolder holder = new ClearConfirmHolder(definition, targetArg, selectorAll, action, ph);
        Inventory inv = Bukkit.createInventory(holder,
                definition.rows() * 9,
                mm.deserialize("<!italic>" + PlaceholderUtil.apply(player, definition.title(), ph))
        );
        // The holder has to exist before createInventory, so the inventory is attached to it
        // afterwards.
        holder.setInventory(inv);

        // Items are placed in map order, so a later item wins a shared slot; slots outside 0 to
        // size-1 are dropped, e.g. slot 27 in a 3-row GUI.
        definition.items().values().forEach(item -> {
            ItemStack stack = buildStack(player, item, ph);
            if (item.slots() != null && !item.slots().isEmpty()) {
                for (int slot : item.slots()) {
                    if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, stack);
                }
            }
        });

        player.openInventory(inv);
    }

    private ItemStack buildStack(Player player, GuiDefinition.GuiItem item,
                                 Map<String, String> ph) {
        // A missing or unrecognised material name falls back to PAPER.
        Material mat = Material.matchMaterial(item.material() != null ? item.material() : "PAPER");
        if (mat == null) mat = Material.PAPER;
        ItemComponent comp = new ItemComponent(mat);
        // The "<!italic>" prefix turns off the italic style that item names and lore would
        // otherwise show by default.
        if (item.rawName() != null && !item.rawName().isBlank())
            comp.name(mm.deserialize("<!italic>" + PlaceholderUtil.apply(player, item.rawName(), ph)));
        if (item.rawLore() != null && !item.rawLore().isEmpty())
            comp.lore(item.rawLore().stream()
                    .map(l -> mm.deserialize("<!italic>" + PlaceholderUtil.apply(player, l, ph)))
                    .toList());
        return comp.build();
    }

    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof ClearConfirmHolder holder)) return;
        // The event is cancelled before the Player check, so no click inside this GUI can move an
        // item.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Raw slots number the top inventory from 0, which matches the slot indices in the config.
        int clickedSlot = event.getRawSlot();
        // The holder's definition is read, so a reload while the modal is open does not change
        // which slots respond.
        for (GuiDefinition.GuiItem item : holder.definition().items().values()) {
            boolean match = item.slots() != null && item.slots().contains(clickedSlot);
            if (!match) continue;
            // Keys are compared ignoring case; any other key is decorative and does nothing when
            // clicked.
            if (item.key().equalsIgnoreCase("confirm")) {
                closeThen(player, holder, () -> holder.action().execute());
            } else if (item.key().equalsIgnoreCase("cancel")) {
                closeThen(player, holder, () -> MessageUtil.send(player, "utilities.inventory.clear-cancelled", Map.of()));
            }
            // The first item in map order that owns the slot decides the outcome, even if that
            // item is decorative.
            break;
        }
    }

    /**
     * Closing is not allowed inside the click event, so the GUI closes one tick later and then
     * {@code afterClose} runs. Only the first click whose task still finds this GUI open acts.
     */
    private void closeThen(Player player, InventoryHolder holder, Runnable afterClose) {
        // A one-tick delay is used, so the close and the callback run after the click event has
        // finished.
        plugin.scheduler().runEntityTaskDelayed(player, () -> {
            if (player.getOpenInventory().getTopInventory().getHolder() != holder) return;
            player.closeInventory();
            afterClose.run();
        }, 1L);
    }

    /**
     * Marks an inventory as this modal and carries the state of one opening, which onClick reads
     * back.
     */
    public static final class ClearConfirmHolder implements InventoryHolder {
        private final GuiDefinition  definition;
        private final String         targetArg;
        private final String         selectorAll;
        private final ClearAction    action;
        private final Map<String, String> placeholders;
        private Inventory inventory;

        public ClearConfirmHolder(GuiDefinition definition, String targetArg, String selectorAll,
                                  ClearAction action, Map<String, String> placeholders) {
            this.definition    = definition;
            this.targetArg     = targetArg;
            this.selectorAll   = selectorAll;
            this.action        = action;
            this.placeholders  = placeholders;
        }

        public GuiDefinition               definition()   { return definition; }
        public String                      targetArg()    { return targetArg; }
        public String                      selectorAll()  { return selectorAll; }
        public ClearAction                 action()       { return action; }
        public Map<String, String>         placeholders() { return placeholders; }

        /**
         * open calls this right after createInventory, so getInventory returns null only before
         * that point.
         */
        public void setInventory(Inventory inv) { this.inventory = inv; }
        @Override @NotNull
        public Inventory getInventory() { return inventory; }
    }
}
