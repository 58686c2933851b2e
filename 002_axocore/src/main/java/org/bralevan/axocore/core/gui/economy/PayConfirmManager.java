/*
 * Asks a player to confirm a payment in a chest GUI before the payment runs. The layout comes from
 * a YAML file, which is copied out of the plugin's resources when it is missing. open() works out
 * placeholder values and builds the item stacks. It stores the sender, target, amount, pending
 * action and placeholders in a holder attached to the inventory. onClick() recognises the GUI by
 * that holder and cancels each click in it. A confirm or cancel button closes the GUI one tick
 * later, then runs the action or sends a cancellation message.
 */
package org.bralevan.axocore.core.gui.economy;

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
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

public final class PayConfirmManager {

    /**
     * Carries the deferred payment; it runs only after a confirm click closes the GUI.
     */
    @FunctionalInterface
    public interface PayAction {
        void execute();
    }

    private final AxoCore plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Replaced whenever loadDefinition runs; a holder already open keeps the definition it was
     * built with.
     */
    private GuiDefinition definition;

    public PayConfirmManager(AxoCore plugin) {
        this.plugin = plugin;
        loadDefinition();
    }

    public void loadDefinition() {
        File file = new File(plugin.getDataFolder(), "guis/economy/confirm-pay.yml");
        if (!file.exists()) {
            // The false flag means an existing file is never overwritten, so edits in the data
            // folder survive.
            plugin.saveResource("guis/economy/confirm-pay.yml", false);
        }

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        Map<String, GuiDefinition.GuiItem> items = new LinkedHashMap<>();

        // Both sections fill one insertion-ordered map, so buttons come first in the draw order of
        // open() and the match order of onClick().
        loadItems(cfg.getConfigurationSection("buttons"), items);
        loadItems(cfg.getConfigurationSection("items"), items);

        // Missing keys fall back to the built-in title and to 3 rows.
        this.definition = new GuiDefinition(
                cfg.getString("title", "<#3B82F6><bold>Confirmar Pago</bold>"),
                cfg.getInt("rows", 3),
                items,
                cfg
        );
    }

    /**
     * A null section is ignored, and keys whose value is not a section are skipped.
     */
    private void loadItems(ConfigurationSection sec, Map<String, GuiDefinition.GuiItem> items) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            ConfigurationSection itemSec = sec.getConfigurationSection(key);
            if (itemSec != null) {
                items.put(key, GuiDefinition.GuiItem.fromSection(key, itemSec));
            }
        }
    }

    /**
     * Inventory holder that identifies the pay confirmation GUI and keeps its payment data.
     */
    public static final class PayConfirmHolder implements InventoryHolder {
        private final GuiDefinition definition;
        private final Player sender;
        private final OfflinePlayer target;
        private final double amount;
        private final PayAction action;
        private final Map<String, String> placeholders;
        private Inventory inventory;

        /**
         * Stores the placeholder map as given; the inventory is attached afterwards through
         * setInventory.
         */
        public PayConfirmHolder(GuiDefinition definition, Player sender, OfflinePlayer target, double amount, PayAction action, Map<String, String> placeholders) {
            this.definition = definition;
            this.sender = sender;
            this.target = target;
            this.amount = amount;
            this.action = action;
            this.placeholders = placeholders;
        }

        public GuiDefinition definition() { return definition; }
        public Player sender() { return sender; }
        public OfflinePlayer target() { return target; }
        public double amount() { return amount; }
        public PayAction action() { return action; }
        public Map<String, String> placeholders() { return placeholders; }

        /**
         * Set after creation because Bukkit.createInventory needs the holder before the inventory
         * exists.
         */
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
        @Override
        public @NotNull Inventory getInventory() { return inventory; }
    }

    /**
     * Opens the GUI.
     */
    public void open(Player sender, OfflinePlayer target, double amount, PayAction action) {
        // Loads the layout lazily if no definition is present yet.
        if (definition == null) loadDefinition();

        double senderBalance = plugin.economy().balances().getBalance(sender.getUniqueId());
        // Clamped so the preview never shows a negative balance; a balance of 50 with an amount of
        // 80 shows 0.
        double newBalance = Math.max(0, senderBalance - amount);
        // An unknown or offline-only target with no cached name shows the fallback label.
        String targetName = (target != null && target.getName() != null) ? target.getName() : "Desconocido";

        Map<String, String> ph = new HashMap<>();
        ph.put("player", sender.getName());
        ph.put("target", targetName);
        ph.put("amount", plugin.economy().formats().formatAmount(amount));
        ph.put("new_balance", plugin.economy().formats().formatAmount(newBalance));

        PayConfirmHolder holder = new PayConfirmHolder(definition, sender, target, amount, action, ph);
        // The size is rows times 9, so 3 rows give 27 slots. The <!italic> prefix turns off the
        // italics Minecraft applies to custom names.
        Inventory inv = Bukkit.createInventory(holder, definition.rows() * 9, mm.deserialize("<!italic>" + PlaceholderUtil.apply(sender, definition.title(), ph)));
        holder.setInventory(inv);

        // Items are placed in map order, so a later item in a shared slot overwrites the earlier
        // stack.
        definition.items().values().forEach(item -> {
            ItemStack stack = buildStack(sender, target, item, ph);
            if (item.slots() != null && !item.slots().isEmpty()) {
                for (int slot : item.slots()) {
                    // Slots outside the inventory are skipped; with 3 rows, slot 27 is ignored.
                    if (slot < 0 || slot >= inv.getSize()) continue;
                    inv.setItem(slot, stack);
                }
            }
        });

        sender.openInventory(inv);
    }

    private ItemStack buildStack(Player sender, OfflinePlayer target, GuiDefinition.GuiItem item, Map<String, String> ph) {
        // A missing or unrecognised material name falls back to PAPER.
        Material mat = Material.matchMaterial(item.material() != null ? item.material() : "PAPER");
        if (mat == null) mat = Material.PAPER;

        ItemComponent comp = new ItemComponent(mat);

        if (item.rawName() != null && !item.rawName().isBlank()) {
            comp.name(mm.deserialize("<!italic>" + PlaceholderUtil.apply(sender, item.rawName(), ph)));
        }

        if (item.rawLore() != null && !item.rawLore().isEmpty()) {
            comp.lore(item.rawLore().stream()
                    .map(l -> mm.deserialize("<!italic>" + PlaceholderUtil.apply(sender, l, ph)))
                    .toList());
        }

        ItemStack stack = comp.build();
        // Only player heads get the target's skin; other materials keep their default meta.
        if (mat == Material.PLAYER_HEAD && target != null && stack.getItemMeta() instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(target);
            stack.setItemMeta(skullMeta);
        }

        return stack;
    }

    public void onClick(InventoryClickEvent event) {
        // The GUI is identified by its holder type, not its title, so translated or customised
        // titles still match.
        if (!(event.getInventory().getHolder() instanceof PayConfirmHolder holder)) {
            return;
        }

        // Cancelled before the player check, so no click can move items in or out of this GUI.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Raw slots count the top inventory from 0, matching the slot numbers used in the YAML.
        int clickedSlot = event.getRawSlot();

        // Buttons load before items, so a button and an item sharing a slot resolve to the button
        // here, while open() draws the later item's stack on top. A key present in both sections
        // keeps the button's position but takes the item's data.
        // The holder's definition is read, so a reload while the GUI is open keeps the layout
        // that was shown.
        for (GuiDefinition.GuiItem item : holder.definition().items().values()) {
            boolean isMatch = item.slots() != null && item.slots().contains(clickedSlot);
            if (!isMatch) {
                continue;
            }

            // Keys are compared ignoring case; a matching item with any other key is decorative
            // and does nothing.
            if (item.key().equalsIgnoreCase("confirm")) {
                closeThen(player, holder, () -> holder.action().execute());
            } else if (item.key().equalsIgnoreCase("cancel")) {
                closeThen(player, holder, () -> {
                    String targetName = (holder.target() != null && holder.target().getName() != null) ? holder.target().getName() : "Desconocido";
                    MessageUtil.send(player, "economy.payments.pay-cancelled",
                            Map.of("player", targetName));
                });
            }
            
            // Stops at the first matching item, so one click triggers at most one action.
            break;
        }
    }

    /**
     * Closing is not allowed inside the click event, so the GUI closes one tick later and then
     * {@code afterClose} runs. Only the first click whose task still finds this GUI open acts.
     */
    private void closeThen(Player player, InventoryHolder holder, Runnable afterClose) {
        // Delayed by 1 tick on the player's own scheduler.
        plugin.scheduler().runEntityTaskDelayed(player, () -> {
            // If a double click schedules two tasks, the second one finds the GUI already closed
            // and returns, so the payment runs once.
            if (player.getOpenInventory().getTopInventory().getHolder() != holder) return;
            player.closeInventory();
            afterClose.run();
        }, 1L);
    }
}
