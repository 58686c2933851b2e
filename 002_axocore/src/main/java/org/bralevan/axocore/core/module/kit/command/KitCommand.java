/*
 * Parses the kit command and its tab completion for players and the console, and routes each
 * subcommand to the kit service, the menu manager or the kit database. onCommand checks the kit
 * module and permissions first, then passes the raw argument array to a handleX method that
 * validates argument counts and reports results through message keys. Create and edit share
 * parseOptions, which turns trailing tokens into a KitOptions record. onTabComplete mirrors the
 * same subcommand names and permission checks, so a suggestion only appears when the matching
 * command would pass its permission gate. The console can use only the give and reset paths,
 * because every other subcommand needs a Player.
 */
package org.bralevan.axocore.core.module.kit.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.kits.KitMenuManager;
import org.bralevan.axocore.core.module.ModuleChecker;
import org.bralevan.axocore.core.module.kit.KitService;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class KitCommand implements TabExecutor {

    private static final String PERMISSION = "axocore.kit.use";
    private static final String GIVE_PERMISSION = "axocore.kit.give";
    private static final String CREATE_PERMISSION = "axocore.kit.create";
    private static final String EDIT_PERMISSION = "axocore.kit.edit";
    private static final String DELETE_PERMISSION = "axocore.kit.delete";
    /**
     * Older permission node still honoured by hasDeletePermission, so servers that granted it
     * before keep delete access.
     */
    private static final String LEGACY_DELETE_PERMISSION = "axocore.command.deletekit";
    private static final String RESET_PERMISSION = "axocore.kit.reset";
    /**
     * Cooldown examples offered by completeOptions. They are only suggestions; parseOptions
     * accepts any token that TimeUtil.parseDurationSeconds parses to a non-negative value.
     */
    private static final List<String> DURATIONS = List.of("30s", "1m", "5m", "15m", "1h", "1d", "7d");
    /**
     * Flags suggested after create and edit. completeOptions drops any flag already typed exactly
     * as listed. "original" and "configurable" are accepted by parseOptions but change nothing.
     */
    private static final List<String> CREATE_EDIT_FLAGS = List.of(
            "-onetime",
            "-no-onetime",
            "-autoequip",
            "-no-autoequip",
            "-clearinventory",
            "-no-clearinventory",
            "original",
            "configurable");

    private final AxoCore plugin;

    public KitCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String @NotNull [] args) {
        if (!(sender instanceof Player player)) {
            // A console sender may use only give and reset. The module check runs only once one of
            // those matches, so every other console input gets the only-players message without a
            // module check.
            if (args.length > 0) {
                String sub = args[0].toLowerCase(Locale.ROOT);
                if (sub.equals("give") || sub.equals("dar")) {
                    if (!ModuleChecker.isEnabled(plugin, "kit", sender)) return true;
                    if (!hasGivePermission(sender)) {
                        MessageUtil.send(sender, "errors.no-permission", Map.of("permission", GIVE_PERMISSION));
                        return true;
                    }
                    handleGive(sender, label, args);
                    return true;
                }
                if (isResetSubcommand(sub)) {
                    if (!ModuleChecker.isEnabled(plugin, "kit", sender)) return true;
                    if (!require(sender, RESET_PERMISSION)) return true;
                    handleReset(sender, label, args);
                    return true;
                }
            }
            MessageUtil.send(sender, "errors.only-players", Map.of());
            return true;
        }
        if (!ModuleChecker.isEnabled(plugin, "kit", player)) return true;
        if (args.length == 0) {
            if (!require(player, PERMISSION)) return true;
            openMenu(player);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // Help needs no permission and ignores any extra arguments.
            case "help", "ayuda" -> {
                MessageUtil.send(player, "kits.command.help", Map.of("label", label));
                return true;
            }
            case "menu", "open", "abrir" -> {
                if (!require(player, PERMISSION)) return true;
                if (plugin.config().errorOnExcessArgs() && args.length > 2) {
                    MessageUtil.send(player, "errors.too-many-arguments",
                            Map.of("usage", "/" + label + " menu [menu]"));
                    return true;
                }
                // Only the second argument is used as the menu id. Null falls back to "main"
                // inside openMenu.
                openMenu(player, args.length > 1 ? args[1] : null);
                return true;
            }
            case "list", "lista" -> {
                if (!require(player, PERMISSION)) return true;
                sendKitList(player);
                return true;
            }
            case "claim", "reclamar" -> {
                if (!require(player, PERMISSION)) return true;
                if (args.length < 2) {
                    MessageUtil.send(player, "errors.incorrect-usage",
                            Map.of("usage", "/" + label + " claim <kit>"));
                    return true;
                }
                if (plugin.config().errorOnExcessArgs() && args.length > 2) {
                    MessageUtil.send(player, "errors.too-many-arguments",
                            Map.of("usage", "/" + label + " claim <kit>"));
                    return true;
                }
                // The kit name is passed here exactly as typed. The default branch below passes a
                // lowercased name instead.
                plugin.kit().kits().claimKit(player, args[1]);
                return true;
            }
            case "give", "dar" -> {
                if (!hasGivePermission(player)) {
                    MessageUtil.send(player, "errors.no-permission", Map.of("permission", GIVE_PERMISSION));
                    return true;
                }
                handleGive(player, label, args);
                return true;
            }
            case "preview", "ver", "vista" -> {
                if (!require(player, PERMISSION)) return true;
                handlePreview(player, label, args);
                return true;
            }
            case "create", "crear" -> {
                if (!require(player, CREATE_PERMISSION)) return true;
                handleCreate(player, label, args);
                return true;
            }
            case "edit", "editar" -> {
                if (!require(player, EDIT_PERMISSION)) return true;
                handleEdit(player, label, args);
                return true;
            }
            case "delete", "del", "remove", "borrar", "eliminar" -> {
                // Any of the three delete nodes grants access, but the denial message always names
                // the main node.
                if (!hasDeletePermission(player)) {
                    MessageUtil.send(player, "errors.no-permission", Map.of("permission", DELETE_PERMISSION));
                    return true;
                }
                handleDelete(player, label, args);
                return true;
            }
            case "reset", "reiniciar", "restablecer" -> {
                if (!require(player, RESET_PERMISSION)) return true;
                handleReset(player, label, args);
                return true;
            }
            default -> {
                // An unknown first word is treated as a kit name, so "/kit pvp" claims the kit
                // "pvp". When extra-argument errors are enabled, anything after it is rejected,
                // and the usage text comes from command configuration rather than a fixed string.
                if (!require(player, PERMISSION)) return true;
                if (plugin.config().errorOnExcessArgs() && args.length > 1) {
                    MessageUtil.send(player, "errors.too-many-arguments",
                            Map.of("usage", plugin.commandConfig().getUsage("kit", label)));
                    return true;
                }
                plugin.kit().kits().claimKit(player, sub);
                return true;
            }
        }
    }

    /**
     * Expects "give <player> <kit>". With extra-argument errors turned off, tokens past the third
     * are ignored. The target must be online and match the name exactly, because getPlayerExact
     * does no partial matching.
     */
    private void handleGive(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", "/" + label + " give <jugador> <kit>"));
            return;
        }
        if (plugin.config().errorOnExcessArgs() && args.length > 3) {
            MessageUtil.send(sender, "errors.too-many-arguments", Map.of("usage", "/" + label + " give <jugador> <kit>"));
            return;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            MessageUtil.send(sender, "errors.player-not-found", Map.of("player", args[1]));
            return;
        }
        // Kit names are lowercased before lookup. The same lowercasing is used by preview, create,
        // edit, delete and reset.
        String kitName = args[2].toLowerCase(Locale.ROOT);
        if (!plugin.kit().kits().exists(kitName)) {
            MessageUtil.send(sender, "kits.errors.not-found", Map.of("name", kitName));
            return;
        }

        // giveKitDirect decides success. Only on success are both sides told: the sender sees the
        // target's nickname display name, and the target sees the sender's plain name.
        boolean success = plugin.kit().kits().giveKitDirect(target, kitName);
        if (success) {
            String targetDisp = plugin.utility().nicks().getDisplayName(target.getUniqueId(), target.getName());
            MessageUtil.send(sender, "kits.management.given", Map.of("name", kitName, "player", targetDisp));
            MessageUtil.send(target, "kits.management.received", Map.of("name", kitName, "sender", sender.getName()));
        } else {
            MessageUtil.send(sender, "kits.management.error-giving", Map.of("name", kitName, "player", target.getName()));
        }
    }

    /**
     * Opens the first page of the kit's preview when the GUI layer exposes a KitMenuManager under
     * "kits". Otherwise it reports the guis module as disabled.
     */
    private void handlePreview(Player player, String label, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "errors.incorrect-usage", Map.of("usage", "/" + label + " preview <kit>"));
            return;
        }
        if (plugin.config().errorOnExcessArgs() && args.length > 2) {
            MessageUtil.send(player, "errors.too-many-arguments", Map.of("usage", "/" + label + " preview <kit>"));
            return;
        }

        String kitName = args[1].toLowerCase(Locale.ROOT);
        if (!plugin.kit().kits().exists(kitName)) {
            MessageUtil.send(player, "kits.errors.not-found", Map.of("name", kitName));
            return;
        }
        if (plugin.gui() != null && plugin.gui().getManager("kits") instanceof KitMenuManager manager) {
            manager.openPreview(player, kitName, 1);
        } else {
            MessageUtil.send(player, "errors.module-disabled", Map.of("module", "guis"));
        }
    }

    /**
     * Create takes no extra-argument check, because every token after the name is an option. New
     * kits start from oneTime, autoEquip and clearInventory all false and a cooldown of 0 before
     * the options are applied.
     */
    private void handleCreate(Player player, String label, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "errors.incorrect-usage", Map.of("usage", "/" + label + " create <kit> [opciones] [tiempo]"));
            return;
        }

        String kitName = args[1].toLowerCase(Locale.ROOT);
        if (plugin.kit().kits().exists(kitName)) {
            MessageUtil.send(player, "kits.management.already-exists", Map.of("name", kitName));
            return;
        }

        KitOptions options = parseOptions(player, args, 2, false, false, false, 0L);
        // A null result means parseOptions has already told the player which token was invalid, so
        // nothing more is sent.
        if (options == null) return;

        // The argument order here is oneTime, autoEquip, cooldown, clearInventory, which differs
        // from the record's field order.
        boolean success = plugin.kit().kits().createKit(
                player, kitName, options.oneTime(), options.autoEquip(), options.cooldown(), options.clearInventory());
        MessageUtil.send(player,
                success ? "kits.management.created" : "kits.management.error-creating",
                Map.of("name", kitName));
    }

    private void handleEdit(Player player, String label, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "errors.incorrect-usage", Map.of("usage", "/" + label + " edit <kit> [opciones] [tiempo]"));
            return;
        }

        String kitName = args[1].toLowerCase(Locale.ROOT);
        KitService.KitDefinition kit = plugin.kit().kits().getKit(kitName);
        if (kit == null) {
            MessageUtil.send(player, "kits.errors.not-found", Map.of("name", kitName));
            return;
        }

        // "/kit edit <kit>" with no options opens the GUI editor on page 1 of the configured
        // default kits menu instead of changing fields.
        if (args.length == 2) {
            if (plugin.gui() != null && plugin.gui().getManager("kits") instanceof KitMenuManager manager) {
                manager.openEditor(player, kitName, plugin.config().kitsDefaultMenu(), 1);
            } else {
                MessageUtil.send(player, "errors.module-disabled", Map.of("module", "guis"));
            }
            return;
        }

        // Parsing starts from the kit's current values, so any setting not named in the command is
        // kept. For example, "edit pvp 1h" changes only the cooldown.
        KitOptions options = parseOptions(player, args, 2, kit.oneTime(), kit.autoEquip(), kit.clearInventory(), kit.cooldown());
        if (options == null) return;

        boolean success = plugin.kit().kits().editKit(
                player, kitName, options.oneTime(), options.autoEquip(), options.cooldown(), options.clearInventory());
        // A false result from editKit is reported as not-found.
        MessageUtil.send(player,
                success ? "kits.management.edited" : "kits.errors.not-found",
                Map.of("name", kitName));
    }

    private void handleDelete(Player player, String label, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "errors.incorrect-usage", Map.of("usage", "/" + label + " delete <kit>"));
            return;
        }
        if (plugin.config().errorOnExcessArgs() && args.length > 2) {
            MessageUtil.send(player, "errors.too-many-arguments", Map.of("usage", "/" + label + " delete <kit>"));
            return;
        }

        String kitName = args[1].toLowerCase(Locale.ROOT);
        // The database record is removed only after the kit exists and the service's deleteKit
        // returns true. A failed service delete leaves storage untouched and shows not-found.
        if (plugin.kit().kits().exists(kitName) && plugin.kit().kits().deleteKit(kitName)) {
            plugin.database().kits().deleteKit(kitName);
            MessageUtil.send(player, "kits.management.deleted", Map.of("name", kitName));
            return;
        }
        MessageUtil.send(player, "kits.errors.not-found", Map.of("name", kitName));
    }

    /**
     * Works for players who are offline, because getOfflinePlayer resolves by name. If no name is
     * known for that profile, the typed name is used in messages.
     */
    private void handleReset(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            MessageUtil.send(sender, "errors.incorrect-usage", Map.of("usage", "/" + label + " reset <jugador> <kit|*>"));
            return;
        }
        if (plugin.config().errorOnExcessArgs() && args.length > 3) {
            MessageUtil.send(sender, "errors.too-many-arguments", Map.of("usage", "/" + label + " reset <jugador> <kit|*>"));
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        String targetName = target.getName() == null ? args[1] : target.getName();
        String kitArg = args[2].toLowerCase(Locale.ROOT);
        if (kitArg.equals("*") || kitArg.equalsIgnoreCase("all") || kitArg.equalsIgnoreCase("todos")) {
            boolean success = plugin.kit().kits().resetAllKitUsage(target.getUniqueId());
            MessageUtil.send(sender,
                    success ? "kits.management.reset-all" : "kits.errors.storage",
                    Map.of("player", targetName, "name", "*"));
            return;
        }
        if (!plugin.kit().kits().exists(kitArg)) {
            MessageUtil.send(sender, "kits.errors.not-found", Map.of("name", kitArg));
            return;
        }

        // A single-kit reset needs an existing kit. A false result from the service is reported as
        // a storage error, not as not-found.
        boolean success = plugin.kit().kits().resetKitUsage(target.getUniqueId(), kitArg);
        MessageUtil.send(sender,
                success ? "kits.management.reset" : "kits.errors.storage",
                Map.of("player", targetName, "name", kitArg));
    }

    /**
     * Scans args from start to the end, applying each token in order, so a later token overrides
     * an earlier one. In "-onetime repeatable", oneTime ends up false. Tokens are matched
     * lowercased, and unrecognized tokens are tried as durations.
     */
    private KitOptions parseOptions(Player player, String[] args, int start, boolean oneTime, boolean autoEquip,
                                    boolean clearInventory, long cooldown) {
        for (int i = start; i < args.length; i++) {
            String arg = args[i].toLowerCase(Locale.ROOT);
            switch (arg) {
                case "-onetime", "onetime", "one-time", "one_time", "unavez" -> oneTime = true;
                case "-no-onetime", "repeatable", "repetible" -> oneTime = false;
                case "-autoequip", "autoequip", "auto-equip", "auto_equip", "equipar" -> autoEquip = true;
                case "-no-autoequip", "noautoequip", "no-auto-equip" -> autoEquip = false;
                case "-clearinventory", "clearinventory", "clear-inventory", "clear_inventory", "limpiar" -> clearInventory = true;
                case "-no-clearinventory", "noclearinventory", "no-clear-inventory" -> clearInventory = false;
                // Accepted so that the tab-completion suggestions never fail parsing, but they
                // leave every value unchanged.
                case "original", "configurable" -> {
                }
                default -> {
                    // Any token that is not a flag must parse as a non-negative duration. It then
                    // becomes the cooldown, and the last duration wins. The break only exits the
                    // switch, so the loop goes on to the next token.
                    Long parsedSeconds = TimeUtil.parseDurationSeconds(arg);
                    if (parsedSeconds != null && parsedSeconds >= 0L) {
                        cooldown = parsedSeconds;
                        break;
                    }
                    // The flag is echoed as the player typed it, not lowercased. Returning null
                    // aborts the whole create or edit, so no partial options are applied.
                    MessageUtil.send(player, "kits.management.invalid-flag", Map.of("flag", args[i]));
                    return null;
                }
            }
        }
        return new KitOptions(oneTime, autoEquip, clearInventory, cooldown);
    }

    private void openMenu(Player player) {
        openMenu(player, null);
    }

    /**
     * A null menu id opens "main" on page 1. A missing GUI layer reports the guis module as
     * disabled, while a "kits" manager of another type reports the kits module instead.
     */
    private void openMenu(Player player, String menuId) {
        if (plugin.gui() == null) {
            MessageUtil.send(player, "errors.module-disabled", Map.of("module", "guis"));
            return;
        }
        if (plugin.gui().getManager("kits") instanceof KitMenuManager manager) {
            manager.openMenu(player, menuId != null ? menuId : "main", 1);
            return;
        }
        MessageUtil.send(player, "errors.module-disabled", Map.of("module", "kits"));
    }

    /**
     * Lists only kits that canUseKit allows for this player, joined with commas. When none pass,
     * the literal "Ninguno" is shown.
     */
    private void sendKitList(Player player) {
        List<String> kits = plugin.kit().kits().names().stream()
                .filter(name -> plugin.kit().kits().canUseKit(player, name))
                .toList();
        String formatted = kits.isEmpty() ? "Ninguno" : String.join(", ", kits);
        MessageUtil.send(player, "kits.usage.list", Map.of("kits", formatted));
    }

    /**
     * Sends the no-permission message naming the exact missing node and returns false, so callers
     * can return straight away.
     */
    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        MessageUtil.send(sender, "errors.no-permission", Map.of("permission", permission));
        return false;
    }

    /**
     * Accepts either the main give node or the older command node.
     */
    private boolean hasGivePermission(CommandSender sender) {
        return sender.hasPermission(GIVE_PERMISSION) || sender.hasPermission("axocore.command.givekit");
    }

    private boolean hasDeletePermission(CommandSender sender) {
        return sender.hasPermission(DELETE_PERMISSION)
                || sender.hasPermission("axocore.command.delkit")
                || sender.hasPermission(LEGACY_DELETE_PERMISSION);
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String @NotNull [] args) {
        if (!(sender instanceof Player player)) return completeConsole(sender, args);
        List<String> out;
        if (args.length == 1) {
            // A LinkedHashSet keeps suggestions in insertion order and drops duplicates, for
            // example a kit whose name equals a subcommand such as "list".
            Set<String> suggestions = new LinkedHashSet<>();
            suggestions.add("help");
            if (player.hasPermission(PERMISSION)) {
                suggestions.addAll(List.of("menu", "open", "list", "claim", "preview"));
                // Kit names are mixed into the first position because a bare kit name claims that
                // kit. The flag passed is true unless the player has axocore.kit.all.
                suggestions.addAll(TabCompleteUtil.kits(plugin, player, args[0], !player.hasPermission("axocore.kit.all")));
            }
            if (hasGivePermission(player)) suggestions.add("give");
            if (player.hasPermission(CREATE_PERMISSION)) suggestions.add("create");
            if (player.hasPermission(EDIT_PERMISSION)) suggestions.add("edit");
            // Only English names are suggested first, but the second-position switch below also
            // accepts the Spanish aliases.
            if (hasDeletePermission(player)) suggestions.addAll(List.of("delete", "del", "remove"));
            if (player.hasPermission(RESET_PERMISSION)) suggestions.add("reset");
            out = TabCompleteUtil.complete(args[0], suggestions);
        } else {
            String sub = args[0].toLowerCase(Locale.ROOT);
            out = switch (sub) {
                case "menu", "open", "abrir" -> args.length == 2 && player.hasPermission(PERMISSION)
                        ? completeMenus(args[1]) : List.of();
                case "claim", "reclamar" -> args.length == 2 && player.hasPermission(PERMISSION)
                        ? TabCompleteUtil.kits(plugin, player, args[1], !player.hasPermission("axocore.kit.all"))
                        : List.of();
                case "give", "dar" -> completeGive(player, args);
                case "preview", "ver", "vista" -> args.length == 2 && player.hasPermission(PERMISSION)
                        ? TabCompleteUtil.kits(plugin, player, args[1], false)
                        : List.of();
                case "edit", "editar" -> completeEdit(player, args);
                case "delete", "del", "remove", "borrar", "eliminar" -> args.length == 2 && hasDeletePermission(player)
                        ? TabCompleteUtil.kits(plugin, player, args[1], false)
                        : List.of();
                case "reset", "reiniciar", "restablecer" -> completeReset(player, args);
                case "create", "crear" -> completeCreate(player, args);
                default -> List.of();
            };
        }
        return out;
    }

    /**
     * Position 2 suggests online player names, matching handleGive's online-only lookup. Position
     * 3 suggests every kit name without the "*" and "all" entries.
     */
    private List<String> completeGive(CommandSender sender, String[] args) {
        if (!hasGivePermission(sender)) return List.of();
        if (args.length == 2) return TabCompleteUtil.complete(args[1], onlinePlayerNames());
        if (args.length == 3) return completeKitNames(args[2], false);
        return List.of();
    }

    /**
     * Mirrors onCommand's console rules: only reset and give are offered, each only with its
     * permission.
     */
    private List<String> completeConsole(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> opts = new ArrayList<>();
            if (sender.hasPermission(RESET_PERMISSION)) opts.add("reset");
            if (hasGivePermission(sender)) opts.add("give");
            return TabCompleteUtil.complete(args[0], opts);
        }
        if (isResetSubcommand(args[0])) return completeReset(sender, args);
        if (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("dar")) return completeGive(sender, args);
        return List.of();
    }

    /**
     * The kit name slot gives no suggestions because create expects a new name. Options are
     * suggested from the third argument onward.
     */
    private List<String> completeCreate(Player player, String[] args) {
        if (!player.hasPermission(CREATE_PERMISSION)) return List.of();
        if (args.length <= 2) return List.of();
        return completeOptions(args);
    }

    /**
     * Position 2 suggests existing kits. Later positions suggest options, matching handleEdit.
     */
    private List<String> completeEdit(Player player, String[] args) {
        if (!player.hasPermission(EDIT_PERMISSION)) return List.of();
        if (args.length == 2) return TabCompleteUtil.kits(plugin, player, args[1], false);
        return completeOptions(args);
    }

    private List<String> completeReset(CommandSender sender, String[] args) {
        if (!sender.hasPermission(RESET_PERMISSION)) return List.of();
        if (args.length == 2) return TabCompleteUtil.complete(args[1], onlinePlayerNames());
        if (args.length == 3) return completeKitNames(args[2], true);
        return List.of();
    }

    private List<String> completeMenus(String token) {
        if (plugin.gui() != null && plugin.gui().getManager("kits") instanceof KitMenuManager manager) {
            return TabCompleteUtil.complete(token, manager.menuIds());
        }
        return List.of();
    }

    /**
     * currentArgs leaves out the last token, which is still being typed. Take "/kit create pvp
     * -onetime -a": currentArgs is [create, pvp, -onetime], so -onetime is dropped and the other
     * seven flags plus all durations go to completion against "-a". The check is case-sensitive
     * and exact, so "-no-onetime" is still offered after "-onetime".
     */
    private List<String> completeOptions(String[] args) {
        List<String> currentArgs = List.of(args).subList(0, args.length - 1);
        List<String> suggestions = new ArrayList<>(DURATIONS);
        for (String flag : CREATE_EDIT_FLAGS) {
            if (!currentArgs.contains(flag)) suggestions.add(flag);
        }
        return TabCompleteUtil.complete(args[args.length - 1], suggestions);
    }

    /**
     * With includeAll set, the "*" and "all" entries come before the kit names.
     */
    private List<String> completeKitNames(String token, boolean includeAll) {
        List<String> suggestions = new ArrayList<>();
        if (includeAll) {
            suggestions.add("*");
            suggestions.add("all");
        }
        suggestions.addAll(plugin.kit().kits().names());
        return TabCompleteUtil.complete(token, suggestions);
    }

    /**
     * Online player names, sorted without regard to case so the list order stays stable.
     */
    private List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Null-safe and lowercases its own input, because completeConsole passes args[0] unchanged.
     */
    private boolean isResetSubcommand(String value) {
        if (value == null) return false;
        String sub = value.toLowerCase(Locale.ROOT);
        return sub.equals("reset") || sub.equals("reiniciar") || sub.equals("restablecer");
    }

    /**
     * Result of parseOptions: the final flag values and cooldown, in the units
     * TimeUtil.parseDurationSeconds returns.
     */
    private record KitOptions(boolean oneTime, boolean autoEquip, boolean clearInventory, long cooldown) {
    }
}
