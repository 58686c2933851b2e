/*
 * Builds and runs a chest GUI for editing one of a player's homes. The layout comes from a YAML
 * file, and items are filled with placeholders taken from the home's location and creation
 * timestamp. Clicks change the icon, start a rename or material prompt, teleport, delete the home
 * or go back to the list. A prompt closes the inventory and stores a pending entry keyed by player
 * UUID. The player's next chat message is then taken by one of two chat listeners and passed to a
 * shared handler, which reopens the editor one tick later through the entity scheduler. Each
 * inventory carries a HomeEditorHolder that keeps the home name, page and placeholders for clicks
 * and refreshes.
 */
package org.bralevan.axocore.core.gui.homes;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bralevan.axocore.core.gui.GuiManager;
import org.bralevan.axocore.core.gui.ItemAction;
import org.bralevan.axocore.core.gui.ItemComponent;
import org.bralevan.axocore.core.module.home.HomeService;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.PlaceholderUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class HomeEditorManager implements GuiManager.CustomGuiManager, Listener {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * The formatter gets the server's default zone because an Instant has no zone of its own, and
     * the hours and minutes can only be formatted once a zone is known.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());

    private final AxoCore plugin;
    private final ItemAction itemAction;
    private GuiDefinition definition;
    /**
     * Read from the config's "enabled" key in loadDefinition and true when that key is absent.
     */
    private boolean enabled;

    /**
     * Jogadores aguardando input no chat para uma ação no editor.
     * Chave: UUID do jogador. Valor: contexto da prompt pendente.
     */
    private final Map<UUID, EditorPrompt> activePrompts = new ConcurrentHashMap<>();

    // =========================================================================
    // Records internos
    // =========================================================================

    private record EditorPrompt(String homeName, PromptType type, String page) {}

    /**
     * RENAME means the chat reply is the new home name, and MATERIAL means the reply is a material
     * id used for the icon.
     */
    private enum PromptType { RENAME, MATERIAL }

    // =========================================================================
    // Construtor
    // =========================================================================

    public HomeEditorManager(AxoCore plugin, ItemAction itemAction) {
        this.plugin = plugin;
        this.itemAction = itemAction;
        // The definition is loaded before registration, so the chat listeners never run against an
        // unset definition.
        loadDefinition();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public void loadDefinition() {
        // The file is read from the plugin data folder, so edits by server owners survive
        // restarts.
        File file = new File(plugin.getDataFolder(), "guis/homes/editor.yml");
        // The bundled default is copied only when the file is absent, and the false flag means an
        // existing file is never overwritten.
        if (!file.exists()) plugin.saveResource("guis/homes/editor.yml", false);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        this.enabled = cfg.getBoolean("enabled", true);

        // A LinkedHashMap keeps the YAML order, and click resolution depends on that order. Items
        // are loaded before buttons. A button whose key repeats an item key replaces that entry
        // but keeps the item's original position.
        Map<String, GuiDefinition.GuiItem> items = new LinkedHashMap<>();
        loadSection(cfg.getConfigurationSection("items"),   items);
        loadSection(cfg.getConfigurationSection("buttons"), items);

        // With no keys set, the title defaults to "Editar Casa" and the GUI to 3 rows, which gives
        // a 27-slot inventory.
        this.definition = new GuiDefinition(
            cfg.getString("title", "Editar Casa"),
            cfg.getInt("rows", 3),
            items,
            cfg
        );
    }

    /**
     * A missing section is a no-op, and any key whose value is not itself a section is skipped
     * rather than failing the load.
     */
    private void loadSection(ConfigurationSection sec, Map<String, GuiDefinition.GuiItem> items) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            ConfigurationSection itemSec = sec.getConfigurationSection(key);
            if (itemSec == null) continue;
            items.put(key, GuiDefinition.GuiItem.fromSection(key, itemSec));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    // =========================================================================
    // API pública
    // =========================================================================

    public void open(Player player, String homeName, String page) {
        // A null or blank name opens nothing, so the editor can never be built for an empty home
        // key.
        if (homeName == null || homeName.isBlank()) return;
        Map<String, String> ph = new HashMap<>();
        ph.put("name", homeName);
        // A missing page becomes "1", so the back and delete buttons always have a list page to
        // return to.
        ph.put("page", page != null ? page : "1");
        plugin.gui().openGui("homes-editor", player, ph);
    }

    // =========================================================================
    // CustomGuiManager
    // =========================================================================

    @Override
    public Inventory build(Player viewer, Map<String, String> passed) {
        // The name and page come from the placeholder map, which is either the one passed to open
        // or the holder's map when refresh calls this method.
        String homeName = passed.getOrDefault("name", "");
        String page     = passed.getOrDefault("page", "1");
        UUID uuid       = viewer.getUniqueId();

        // Verifica que a casa ainda existe
        Location loc = plugin.home().homes().getHomes(uuid).get(homeName.toLowerCase(java.util.Locale.ROOT));
        // Homes are looked up by the lowercased ROOT-locale name, so "Base" finds the key "base".
        // When the home is gone, the viewer is told and null is returned, and both refresh and the
        // GUI manager have to handle that case.
        if (loc == null) {
            MessageUtil.send(viewer, "homes.errors.not-found", Map.of("name", homeName));
            return null;
        }

        // Metadados da casa
        Map<String, Long> times = plugin.database().homes().loadTimestamps(uuid);
        // Stored timestamps are treated as seconds and scaled to milliseconds, so 90 becomes
        // 90000. A missing entry gives 0, which renders as the epoch.
        long createdAtMs = times.getOrDefault(homeName.toLowerCase(java.util.Locale.ROOT), 0L) * 1000L;
        Instant createdAt = Instant.ofEpochMilli(createdAtMs);

        // A home whose world reference is null is shown with the placeholder world name "world"
        // instead of failing.
        String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "world";

        // Placeholders base — garantidos mesmo se passed for imutável
        Map<String, String> ph = new HashMap<>(passed);
        // The resolved name and page overwrite whatever the copied map held, so later clicks see
        // exactly what was looked up.
        ph.put("name",  homeName);
        ph.put("world", worldName);
        ph.put("x",     String.valueOf(loc.getBlockX()));
        ph.put("y",     String.valueOf(loc.getBlockY()));
        ph.put("z",     String.valueOf(loc.getBlockZ()));
        ph.put("time",  TIME_FORMAT.format(createdAt));
        ph.put("date",  TimeUtil.formatDate(plugin, createdAtMs));
        ph.put("page",  page);

        // The holder keeps this map, and refresh and handleAction reuse it. A refresh therefore
        // rebuilds with the same name and page.
        HomeEditorHolder holder = new HomeEditorHolder(definition, homeName, page, ph);

        String title = PlaceholderUtil.apply(viewer, definition.title(), ph);
        // The size is rows times 9, so 3 rows give 27 slots. The "<!italic>" prefix turns off the
        // italic style applied by default.
        Inventory inv = Bukkit.createInventory(holder, definition.rows() * 9, MM.deserialize("<!italic>" + title));
        // The inventory can only be attached here because the holder has to exist before
        // createInventory is called.
        holder.setInventory(inv);

        // ── Renderiza todos os items/buttons ────────────────────────────────
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            if (item.key().equals("preview")) continue; // renderizado separadamente
            ItemStack stack = item.buildStack(viewer, ph, plugin);
            // Slots outside the inventory size are skipped silently, so a bad slot in the YAML
            // does not throw.
            for (int slot : item.slots()) {
                if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, stack);
            }
        }

        // ── Preview do icon customizado da casa ──────────────────────────────
        GuiDefinition.GuiItem previewItem = definition.items().get("preview");
        if (previewItem != null) {
            // The icon is stored as a serialized string. When deserializing it yields null, the
            // configured preview item is used instead.
            String customIconData = plugin.home().homes().getIcon(uuid, homeName);
            ItemStack customStack = HomeService.deserializeItem(customIconData);

            ItemStack previewStack;
            if (customStack != null) {
                // Usa o item customizado como base mas sobrepõe o nome e lore do editor
                ItemComponent comp = new ItemComponent(customStack);
                // Nome do editor
                String appliedName = PlaceholderUtil.apply(viewer, previewItem.rawName(), ph);
                // A blank or missing editor name leaves the custom item's own display name in
                // place.
                if (appliedName != null && !appliedName.isBlank()) {
                    comp.name(MM.deserialize("<!italic>" + GuiDefinition.GuiItem.legacyToMini(appliedName)));
                }
                // Lore do editor
                if (previewItem.rawLore() != null && !previewItem.rawLore().isEmpty()) {
                    List<Component> loreComps = new ArrayList<>();
                    for (String line : previewItem.rawLore()) {
                        String applied = PlaceholderUtil.apply(viewer, line, ph);
                        // Each line is split on newline after placeholders are applied, so a value
                        // containing a line break becomes several lore lines.
                        for (String split : applied.split("\n")) {
                            loreComps.add(MM.deserialize("<!italic>" + GuiDefinition.GuiItem.legacyToMini(split)));
                        }
                    }
                    comp.lore(loreComps);
                }
                previewStack = comp.build();
            } else {
                previewStack = previewItem.buildStack(viewer, ph, plugin);
            }

            for (int slot : previewItem.slots()) {
                if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, previewStack);
            }
        }

        return inv;
    }

    @Override
    public void handleClick(InventoryClickEvent event, Player viewer) {
        // The click is cancelled first, so nothing can be taken from the GUI even when no
        // configured item matches.
        event.setCancelled(true);
        if (!(event.getInventory().getHolder() instanceof HomeEditorHolder holder)) return;

        int slot      = event.getSlot();
        String name   = holder.getHomeName();
        UUID uuid     = viewer.getUniqueId();
        String page   = holder.getPage();

        GuiDefinition.GuiItem clicked = null;
        // The first item in definition order that the viewer may see and that covers the slot
        // wins, so earlier YAML entries shadow later ones.
        for (GuiDefinition.GuiItem item : definition.items().values()) {
            if (item.canView(viewer) && item.slots().contains(slot)) {
                clicked = item;
                break;
            }
        }
        if (clicked == null) return;
        // The cooldown is also applied when the item is not on cooldown, so every accepted click
        // starts a new cooldown.
        if (isOnCooldown(viewer, clicked)) return;

        switch (clicked.key()) {
            case "change-icon" -> {
                ClickType click = event.getClick();
                // Shift is checked before right-click, so a shift-right-click opens the material
                // prompt rather than resetting the icon.
                if (click.isShiftClick()) {
                    // Shift-click → aguarda nome do material no chat
                    activePrompts.put(uuid, new EditorPrompt(name, PromptType.MATERIAL, page));
                    viewer.closeInventory();
                    MessageUtil.send(viewer, "homes.editor.material-prompt", Map.of("name", name));
                } else if (click.isRightClick()) {
                    // Right-click → reset icon
                    plugin.home().homes().setIcon(uuid, name, (org.bukkit.inventory.ItemStack) null);
                    MessageUtil.send(viewer, "homes.management.icon-reset", Map.of("name", name));
                    // The holder's placeholders hold the name and page, so the rebuild shows the
                    // same home with its new icon.
                    refresh(event.getInventory(), viewer, holder.getPlaceholders());
                } else {
                    // Left-click → item no cursor ou mão principal
                    org.bukkit.inventory.ItemStack cursor = event.getCursor();
                    // An item held on the cursor takes priority over the main hand, so the player
                    // can drop an item straight onto the button.
                    org.bukkit.inventory.ItemStack target = (cursor != null && !cursor.getType().isAir())
                            ? cursor
                            : viewer.getInventory().getItemInMainHand();

                    if (target == null || target.getType().isAir()) {
                        MessageUtil.send(viewer, "homes.errors.empty-hand", Map.of());
                        return;
                    }

                    plugin.home().homes().setIcon(uuid, name, target);
                    // The message shows a readable name, so DIAMOND_SWORD becomes "diamond sword".
                    String mat = target.getType().name().toLowerCase(java.util.Locale.ROOT).replace("_", " ");
                    MessageUtil.send(viewer, "homes.management.icon-set", Map.of("name", name, "item", mat));
                    refresh(event.getInventory(), viewer, holder.getPlaceholders());
                }
            }

            case "rename-home" -> {
                activePrompts.put(uuid, new EditorPrompt(name, PromptType.RENAME, page));
                viewer.closeInventory();
                MessageUtil.send(viewer, "homes.editor.rename-prompt", Map.of("name", name));
            }

            case "teleport" -> {
                // The location is looked up again at click time, because the home may have been
                // deleted while the GUI was open.
                Location loc = plugin.home().homes().getHomes(uuid).get(name.toLowerCase(java.util.Locale.ROOT));
                if (loc == null) {
                    MessageUtil.send(viewer, "homes.errors.not-found", Map.of("name", name));
                    return;
                }
                viewer.closeInventory();
                // The viewer is passed as both subject and requester. On success the teleport runs
                // and its callback sends the success message; the cancel callback receives a
                // reason, but the message sent ignores it.
                plugin.core().teleports().startCountdown(
                    viewer, viewer,
                    () -> plugin.core().teleports().teleport(viewer, loc, () ->
                        MessageUtil.send(viewer, "homes.teleport.success", Map.of("name", name))
                    ),
                    reason -> MessageUtil.send(viewer, "homes.teleport.cancelled", Map.of("name", name))
                );
            }

            case "delete" -> {
                // The permission is checked here because deleting from the GUI does not go through
                // the delhome command's own check.
                if (!viewer.hasPermission("axocore.command.delhome")) {
                    MessageUtil.send(viewer, "errors.no-permission",
                        Map.of("permission", "axocore.command.delhome"));
                    return;
                }
                plugin.home().homes().deleteHome(uuid, name);
                MessageUtil.send(viewer, "homes.management.deleted", Map.of("name", name));
                viewer.closeInventory();
                // The home list is reopened one tick later, so it opens after the close is
                // processed and not from inside the click event.
                plugin.scheduler().runEntityTaskDelayed(viewer,
                    () -> plugin.gui().openGui("homes", viewer, Map.of("page", page)), 1L);
            }

            case "back" -> {
                viewer.closeInventory();
                plugin.scheduler().runEntityTaskDelayed(viewer,
                    () -> plugin.gui().openGui("homes", viewer, Map.of("page", page)), 1L);
            }

            // Any other key runs the item's configured click actions with the holder's
            // placeholders.
            default -> handleAction(clicked, viewer, event.getClick(), holder.getPlaceholders());
        }
    }

    /**
     * The actions are chosen per click type. They run with a copy of the placeholders plus
     * "player", so the holder's map is not changed.
     */
    public void handleAction(GuiDefinition.GuiItem item, Player viewer, ClickType click, Map<String, String> ph) {
        if (item == null || !item.canView(viewer)) return;
        List<String> actions = item.getActionsForClick(viewer, ph, click);
        if (actions == null || actions.isEmpty()) return;
        Map<String, String> actionPh = new HashMap<>(ph);
        actionPh.put("player", viewer.getName());
        itemAction.executeAll(actions, viewer, actionPh);
    }

    @Override
    public boolean owns(Inventory inventory) {
        // Ownership is decided by holder type alone, so any inventory built by this manager is
        // routed back here.
        return inventory != null && inventory.getHolder() instanceof HomeEditorHolder;
    }

    @Override
    public void refresh(Inventory inventory, Player viewer, Map<String, String> ph) {
        // A full new inventory is built and its contents are copied into the open one, so the
        // viewer keeps the same window. If the home is gone, build returns null and the old
        // contents stay.
        Inventory fresh = build(viewer, ph);
        if (fresh != null) inventory.setContents(fresh.getContents());
    }

    // =========================================================================
    // Chat interception
    // =========================================================================

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // The prompt is removed rather than read, so it is answered by one message only, whichever
        // chat listener sees it first.
        EditorPrompt prompt = activePrompts.remove(player.getUniqueId());
        if (prompt == null) return;

        // The event is cancelled so the reply is not broadcast to other players.
        event.setCancelled(true);
        // The message component is reduced to plain text and trimmed before use as a name or
        // material id.
        String input = PlainTextComponentSerializer.plainText()
                .serialize(event.message()).trim();

        handlePromptInput(player, prompt, input);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLegacyChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        EditorPrompt prompt = activePrompts.remove(player.getUniqueId());
        if (prompt == null) return;

        event.setCancelled(true);
        // The legacy event already gives the message as a string, so it only needs trimming.
        String input = event.getMessage().trim();

        handlePromptInput(player, prompt, input);
    }

    /**
     * This is called from the chat listeners, which may run off the main thread, so every reopen
     * goes through the player's entity scheduler.
     */
    private void handlePromptInput(Player player, EditorPrompt prompt, String input) {
        // "cancelar" and "cancel" are matched in any case. They leave the home unchanged and
        // reopen the editor on the same page.
        if (input.equalsIgnoreCase("cancelar") || input.equalsIgnoreCase("cancel")) {
            MessageUtil.send(player, "homes.editor.cancelled", Map.of("name", prompt.homeName()));
            plugin.scheduler().runEntityTaskDelayed(player,
                () -> open(player, prompt.homeName(), prompt.page()), 1L);
            return;
        }

        switch (prompt.type()) {
            case RENAME -> {
                // The result carries the name actually stored. A successful rename reopens under
                // result.homeName() and not the raw input.
                HomeService.Result result = plugin.home().homes().renameHome(player, prompt.homeName(), input);
                switch (result.status()) {
                    case SUCCESS -> {
                        MessageUtil.send(player, "homes.management.renamed",
                            Map.of("old", prompt.homeName(), "name", result.homeName()));
                        plugin.scheduler().runEntityTaskDelayed(player,
                            () -> open(player, result.homeName(), prompt.page()), 1L);
                    }
                    case INVALID_NAME -> {
                        MessageUtil.send(player, "homes.validation.invalid-name", Map.of());
                        plugin.scheduler().runEntityTaskDelayed(player,
                            () -> open(player, prompt.homeName(), prompt.page()), 1L);
                    }
                    case NAME_TOO_LONG -> {
                        MessageUtil.send(player, "homes.validation.name-too-long",
                            Map.of("max", String.valueOf(plugin.config().homesMaxNameLength())));
                        plugin.scheduler().runEntityTaskDelayed(player,
                            () -> open(player, prompt.homeName(), prompt.page()), 1L);
                    }
                    case ALREADY_EXISTS -> {
                        // The rejected input is reported as the clashing name, not the home being
                        // renamed.
                        MessageUtil.send(player, "homes.management.already-exists", Map.of("name", input));
                        plugin.scheduler().runEntityTaskDelayed(player,
                            () -> open(player, prompt.homeName(), prompt.page()), 1L);
                    }
                    // Any other status only sends a not-found message and does not reopen the
                    // editor.
                    default -> MessageUtil.send(player, "homes.errors.not-found", Map.of("name", prompt.homeName()));
                }
            }
            case MATERIAL -> {
                // matchMaterial resolves names such as "stone". Air is rejected because it cannot
                // serve as an icon.
                Material mat = Material.matchMaterial(input);
                if (mat == null || mat.isAir()) {
                    MessageUtil.send(player, "homes.errors.invalid-material", Map.of("material", input));
                    plugin.scheduler().runEntityTaskDelayed(player,
                        () -> open(player, prompt.homeName(), prompt.page()), 1L);
                    return;
                }
                // The icon is a plain stack of amount one, with no name or lore, built from the
                // matched material.
                plugin.home().homes().setIcon(player.getUniqueId(), prompt.homeName(), new ItemStack(mat));
                String matName = mat.name().toLowerCase(java.util.Locale.ROOT).replace("_", " ");
                MessageUtil.send(player, "homes.management.icon-set",
                    Map.of("name", prompt.homeName(), "item", matName));
                plugin.scheduler().runEntityTaskDelayed(player,
                    () -> open(player, prompt.homeName(), prompt.page()), 1L);
            }
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private boolean isOnCooldown(Player p, GuiDefinition.GuiItem item) {
        // Checking and applying the cooldown are kept together here, so every click path that
        // reaches the switch passes through both.
        if (plugin.gui().cooldowns().isOnCooldown(p, item)) {
            plugin.gui().cooldowns().sendCooldownMessage(p, item);
            return true;
        }
        plugin.gui().cooldowns().applyCooldown(p, item);
        return false;
    }

    @Override
    public void cleanup() {
        // Unregistering stops the chat interception. Clearing the map drops pending prompts, so a
        // player waiting on one chats normally afterwards.
        HandlerList.unregisterAll(this);
        activePrompts.clear();
    }

    // =========================================================================
    // InventoryHolder
    // =========================================================================

    public static final class HomeEditorHolder implements InventoryHolder {
        /**
         * The holder ties an inventory to the definition and home it was built from, for both
         * click handling and ownership checks.
         */
        private final GuiDefinition def;
        private final String homeName;
        private final String page;
        /**
         * This is the same placeholder map built in build, holding name, page, world, coordinates,
         * time and date.
         */
        private final Map<String, String> placeholders;
        private Inventory inventory;

        public HomeEditorHolder(GuiDefinition def, String homeName, String page,
                                Map<String, String> placeholders) {
            this.def = def;
            this.homeName = homeName;
            this.page = page;
            this.placeholders = placeholders;
        }

        /**
         * The inventory is set right after createInventory in build, before the holder is used
         * anywhere else.
         */
        @Override public @NotNull Inventory getInventory()     { return inventory; }
        public void setInventory(Inventory inventory)          { this.inventory = inventory; }
        public GuiDefinition getDef()                          { return def; }
        public String getHomeName()                            { return homeName; }
        public String getPage()                                { return page; }
        public Map<String, String> getPlaceholders()           { return placeholders; }
    }
}
