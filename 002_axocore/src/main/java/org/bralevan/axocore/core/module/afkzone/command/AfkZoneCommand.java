/*
 * Handles the /afkzone command and its tab completion for players who manage AFK zones. onCommand
 * checks the module, the sender type and the permission in that order, then picks a handler from
 * the first argument. The handlers read and change zones through plugin.afkzone().zones() and use
 * the per-player two-corner selection held by that manager. create and redefine copy that
 * selection into a zone, save it, then clear the selection. Messages are looked up by key, and the
 * langString and langList helpers supply built-in defaults when the language data lacks a usable
 * value.
 */
package org.bralevan.axocore.core.module.afkzone.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.ModuleChecker;
import org.bralevan.axocore.core.module.afkzone.model.AfkZone;
import org.bralevan.axocore.util.MessageUtil;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AfkZoneCommand implements TabExecutor {

    private final AxoCore plugin;

    public AfkZoneCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!ModuleChecker.isEnabled(plugin, "afkzone", sender)) return true;
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, "afkzone.commands.only-players", Map.of());
            return true;
        }
        if (!player.hasPermission("axocore.command.afkzone")) {
            MessageUtil.send(player, "errors.no-permission", java.util.Map.of("permission", "axocore.command.afkzone"));
            return true;
        }
        if (args.length == 0) {
            MessageUtil.send(player, "afkzone.commands.help", Map.of());
            return true;
        }
        // Only the subcommand is lowercased; zone names in args[1] and args[2] are passed on
        // exactly as typed.
        String subcommand = args[0].toLowerCase();
        switch (subcommand) {
            case "menu" -> handleMenu(player);
            case "wand" -> handleWand(player);
            case "create" -> handleCreate(player, args);
            case "delete" -> handleDelete(player, args);
            case "redefine" -> handleRedefine(player, args);
            case "rename" -> handleRename(player, args);
            case "list" -> handleList(player);
            case "tp" -> handleTeleport(player, args);
            case "edit" -> handleEdit(player, args);
            // An unknown subcommand gets the same help message as an empty argument list.
            default -> MessageUtil.send(player, "afkzone.commands.help", Map.of());
        }
        // Every path returns true, so Bukkit never prints the command's usage line; each error is
        // reported through its own message key instead.
        return true;
    }

    private void handleMenu(Player player) {
        if (plugin.gui() != null && plugin.gui().getManager("afkzone") != null) {
            plugin.gui().openGui("afkzone", player, java.util.Map.of("view", "main"));
        } else {
            MessageUtil.send(player, "afkzone.commands.menu-unavailable", Map.of());
        }
    }

    private void handleWand(Player player) {
        ItemStack wand = new ItemStack(Material.GOLDEN_AXE);
        ItemMeta meta = wand.getItemMeta();
        // If the language entry is missing or not a string, the built-in name is used.
        meta.displayName(MessageUtil.mini(player, langString("afkzone.wand.name", "<#5EEAD4><bold>Varita AFK</bold></#5EEAD4>"), Map.of()));
        meta.lore(langList("afkzone.wand.lore").stream()
                .map(line -> MessageUtil.mini(player, line, Map.of()))
                .toList());
        // Tags the item with byte 1 under the plugin-namespaced key afkzone_wand, so code that
        // reads this key can tell the wand apart from a plain golden axe.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "afkzone_wand"),
                PersistentDataType.BYTE, (byte) 1);
        wand.setItemMeta(meta);
        // With a full inventory, addItem returns the leftover, which is dropped at the player's
        // location rather than lost.
        player.getInventory().addItem(wand).values().forEach(leftover ->
                player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        MessageUtil.send(player, "afkzone.commands.wand-given", Map.of());
    }

    private void handleCreate(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "afkzone.commands.usage-create", Map.of());
            return;
        }
        String zoneName = args[1];
        // The name is checked before the selection, so a taken name is reported even when the
        // player has not selected anything.
        if (plugin.afkzone().zones().hasZone(zoneName)) {
            MessageUtil.send(player, "afkzone.commands.zone-exists", java.util.Map.of("zone", zoneName, "name", zoneName));
            return;
        }
        // The array is only indexed after hasCompleteSelection passes; index 0 becomes pos1 and
        // index 1 becomes pos2.
        Location[] selection = plugin.afkzone().getSelection(player.getUniqueId());
        if (!plugin.afkzone().hasCompleteSelection(player.getUniqueId())) {
            MessageUtil.send(player, "afkzone.commands.selection-required", Map.of());
            return;
        }
        AfkZone zone = new AfkZone(zoneName);
        zone.setPos1(selection[0]);
        zone.setPos2(selection[1]);
        plugin.afkzone().zones().saveZone(zone);
        // The selection is cleared only after a successful save, so the next create or redefine
        // needs two new corners.
        plugin.afkzone().clearSelection(player.getUniqueId());
        MessageUtil.send(player, "afkzone.commands.zone-created", java.util.Map.of("zone", zoneName, "name", zoneName));
    }

    private void handleDelete(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "afkzone.commands.usage-delete", Map.of());
            return;
        }
        String zoneName = args[1];
        if (!plugin.afkzone().zones().hasZone(zoneName)) {
            MessageUtil.send(player, "afkzone.commands.zone-not-found", java.util.Map.of("zone", zoneName, "name", zoneName));
            return;
        }
        plugin.afkzone().zones().deleteZone(zoneName);
        MessageUtil.send(player, "afkzone.commands.zone-deleted", java.util.Map.of("zone", zoneName, "name", zoneName));
    }

    private void handleRedefine(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "afkzone.commands.usage-redefine", Map.of());
            return;
        }
        String zoneName = args[1];
        // Unlike create, the zone must already exist, and its other settings are kept; only the
        // two corners are replaced.
        AfkZone zone = plugin.afkzone().zones().getZone(zoneName);
        if (zone == null) {
            MessageUtil.send(player, "afkzone.commands.zone-not-found", java.util.Map.of("zone", zoneName, "name", zoneName));
            return;
        }
        Location[] selection = plugin.afkzone().getSelection(player.getUniqueId());
        if (!plugin.afkzone().hasCompleteSelection(player.getUniqueId())) {
            MessageUtil.send(player, "afkzone.commands.selection-required", Map.of());
            return;
        }
        zone.setPos1(selection[0]);
        zone.setPos2(selection[1]);
        plugin.afkzone().zones().saveZone(zone);
        plugin.afkzone().clearSelection(player.getUniqueId());
        MessageUtil.send(player, "afkzone.commands.zone-redefined", java.util.Map.of("zone", zoneName, "name", zoneName));
    }

    private void handleRename(Player player, String[] args) {
        if (args.length < 3) {
            MessageUtil.send(player, "afkzone.commands.usage-rename", Map.of());
            return;
        }
        String zoneName = args[1];
        String newName = args[2];
        AfkZone zone = plugin.afkzone().zones().getZone(zoneName);
        if (zone == null) {
            MessageUtil.send(player, "afkzone.commands.zone-not-found", java.util.Map.of("zone", zoneName, "name", zoneName));
            return;
        }
        // Renaming a zone to its current name stops here, because that name still exists.
        if (plugin.afkzone().zones().hasZone(newName)) {
            MessageUtil.send(player, "afkzone.commands.zone-exists", java.util.Map.of("zone", newName, "name", newName));
            return;
        }
        // The entry is removed under the old name before the same object is renamed and saved, so
        // the zone is stored under newName and the old name becomes free.
        plugin.afkzone().zones().deleteZone(zoneName);
        zone.setName(newName);
        plugin.afkzone().zones().saveZone(zone);
        MessageUtil.send(player, "afkzone.commands.zone-renamed", java.util.Map.of("old", zoneName, "zone", newName, "name", newName));
    }

    private void handleList(Player player) {
        Collection<AfkZone> zones = plugin.afkzone().zones().getAllZones();
        if (zones.isEmpty()) {
            MessageUtil.send(player, "afkzone.commands.list-empty", Map.of());
            return;
        }
        MessageUtil.send(player, "afkzone.commands.list-header", Map.of());
        for (AfkZone zone : zones) {
            // The status word comes from the language data, with the Spanish defaults used when a
            // key is missing or not a string.
            String status = langString(zone.isEnabled() ? "afkzone.status.enabled" : "afkzone.status.disabled",
                    zone.isEnabled() ? "activa" : "inactiva");
            // "zone" and "name" get the same value, so the message template can use either
            // placeholder.
            MessageUtil.send(player, "afkzone.commands.list-entry", java.util.Map.of(
                    "zone", zone.getName(),
                    "name", zone.getName(),
                    "status", status
            ));
        }
    }

    private void handleTeleport(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "afkzone.commands.usage-tp", Map.of());
            return;
        }
        String zoneName = args[1];
        AfkZone zone = plugin.afkzone().zones().getZone(zoneName);
        if (zone == null) {
            MessageUtil.send(player, "afkzone.commands.zone-not-found", java.util.Map.of("zone", zoneName, "name", zoneName));
            return;
        }
        // getCenter() is reached only for a zone that reports itself complete; a zone with a
        // corner missing gets the zone-incomplete message instead.
        if (!zone.isComplete()) {
            MessageUtil.send(player, "afkzone.commands.zone-incomplete", java.util.Map.of("zone", zoneName, "name", zoneName));
            return;
        }
        player.teleport(zone.getCenter());
        MessageUtil.send(player, "afkzone.commands.teleported", java.util.Map.of("zone", zoneName, "name", zoneName));
    }

    private void handleEdit(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "afkzone.commands.usage-edit", Map.of());
            return;
        }
        String zoneName = args[1];
        AfkZone zone = plugin.afkzone().zones().getZone(zoneName);
        if (zone == null) {
            MessageUtil.send(player, "afkzone.commands.zone-not-found", java.util.Map.of("zone", zoneName, "name", zoneName));
            return;
        }
        MessageUtil.send(player, "afkzone.commands.edit-info", java.util.Map.of(
                "zone", zoneName,
                "name", zoneName,
                "pos1", zone.getPos1() == null ? langString("afkzone.status.undefined", "sin definir") : formatLocation(zone.getPos1()),
                "pos2", zone.getPos2() == null ? langString("afkzone.status.undefined", "sin definir") : formatLocation(zone.getPos2()),
                "status", langString(zone.isEnabled() ? "afkzone.status.enabled" : "afkzone.status.disabled",
                        zone.isEnabled() ? "activa" : "inactiva")
        ));
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // The first argument completes to the same nine subcommands the switch in onCommand
        // handles.
        if (args.length == 1) {
            completions.add("menu");
            completions.add("wand");
            completions.add("create");
            completions.add("delete");
            completions.add("redefine");
            completions.add("rename");
            completions.add("list");
            completions.add("tp");
            completions.add("edit");
        } else if (args.length >= 2) {
            String subcommand = args[0].toLowerCase();
            // String.matches tests the whole string, so "tp" matches but "tpx" does not, and menu,
            // wand, create and list get no zone names.
            if (subcommand.matches("delete|redefine|rename|tp|edit")) {
                for (AfkZone zone : plugin.afkzone().zones().getAllZones()) {
                    completions.add(zone.getName());
                }
            }
        }
        return completions;
    }

    private String langString(String key, String fallback) {
        Object value = plugin.lang().get(key, fallback);
        // The language lookup returns an Object; any non-String value, such as a list under the
        // same key, falls back to the default.
        return value instanceof String ? (String) value : fallback;
    }

    private List<String> langList(String key) {
        // The default lore is four lines: a blank line, the left-click and right-click
        // instructions, and another blank line.
        Object value = plugin.lang().get(key, List.of(" ", "<#5EEAD4>Click izquierdo</#5EEAD4> <dark_gray>-</dark_gray> <white>posicion 1</white>", "<#5EEAD4>Click derecho</#5EEAD4> <dark_gray>-</dark_gray> <white>posicion 2</white>", " "));
        // A value that is not a list yields empty lore, and entries that are not strings are
        // dropped from a list that is.
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            for (Object line : list) {
                if (line instanceof String text) lines.add(text);
            }
            return lines;
        }
        return List.of();
    }

    private String formatLocation(Location location) {
        // Block coordinates round down, so a location at x 10.7, y 64.0, z -0.5 in world
        // "world_nether" formats as "world_nether 10 64 -1"; a location with no world shows the
        // literal "world".
        return (location.getWorld() == null ? "world" : location.getWorld().getName())
                + " " + location.getBlockX()
                + " " + location.getBlockY()
                + " " + location.getBlockZ();
    }
}
