/*
 * Keeps AxoCore's built-in command metadata (aliases, usage templates, selector words, shortcuts)
 * and its command cooldown table, all written in code except the disabled-commands list, which is
 * read from the plugin config. The static tables are built once when the class loads. Each
 * instance copies the default cooldowns into its own map on construction and on reload, and
 * registers a bypass permission for each cooldown with the server's plugin manager. Usage lookups
 * fall back from a variant to the base usage and then to "/label", and selectors fall back from
 * the command's own map to the global map and then to the key itself.
 */
package org.bralevan.axocore.config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;

public final class CommandConfig {

    private static final Map<String, String> GLOBAL_SELECTORS = createGlobalSelectors();
    /**
     * Keyed by lowercase command name, and every lookup lowercases its argument. Map.copyOf makes
     * the table unmodifiable and does not keep the LinkedHashMap insertion order.
     */
    private static final Map<String, CommandEntry> COMMANDS = createCommands();
    private static final List<ShortcutEntry> SHORTCUTS = createShortcuts();
    /**
     * The built-in cooldown rules that load() copies into cooldownEntries each time it runs.
     */
    private static final List<CooldownEntry> DEFAULT_COOLDOWNS = createCooldowns();

    /**
     * Per-instance cooldown rules keyed by id and rebuilt by load(). HashMap iteration order is
     * unspecified, so if two non-strict keys of equal length both matched, which one
     * findCooldownEntry picks would depend on it.
     */
    private final Map<String, CooldownEntry> cooldownEntries = new HashMap<>();
    /**
     * May be null when built with the no-argument constructor; disabledCommands() then returns an
     * empty list instead of reading config.
     */
    private final AxoCore plugin;

    /**
     * matchKey is stored lowercased by cooldown(). strict means only an exact command line
     * matches, with no trailing arguments allowed.
     */
    public record CooldownEntry(String id, String matchKey, int seconds, boolean strict) {}

    /**
     * usages maps "usage" or "usage-<variant>" to a template. selectors maps a selector key to the
     * word put in place of %sublabel%.
     */
    private record CommandEntry(List<String> aliases,
                                Map<String, String> usages,
                                Map<String, String> selectors) {}

    /**
     * name is the short command, and command is the full space-separated command line it stands
     * for, such as "gmc" for "gamemode creative".
     */
    public record ShortcutEntry(String name, String command, List<String> aliases) {}

    /**
     * Still runs load(), which calls Bukkit.getPluginManager(), so even this form needs a running
     * server.
     */
    public CommandConfig() {
        this(null);
    }

    public CommandConfig(AxoCore plugin) {
        this.plugin = plugin;
        load();
    }

    /**
     * Clearing first means a reload drops rules that are no longer among the defaults rather than
     * keeping stale ones.
     */
    public void load() {
        cooldownEntries.clear();
        for (CooldownEntry entry : DEFAULT_COOLDOWNS) {
            cooldownEntries.put(entry.id(), entry);

            // For the "repair" rule this gives "axocore.bypass.command.repair". The null check
            // means a permission that is already defined is not added a second time.
            String permission = "axocore.bypass.command." + entry.id();
            if (Bukkit.getPluginManager().getPermission(permission) == null) {
                Bukkit.getPluginManager().addPermission(new Permission(permission));
            }
        }
    }

    public void reload() {
        load();
    }

    /**
     * Returns null when nothing matches or the map is empty. commandLine must not be null. It is
     * compared exactly as given after lowercasing, so a leading "/" has to be removed by the
     * caller for any key to match.
     */
    public CooldownEntry findCooldownEntry(String commandLine) {
        if (cooldownEntries.isEmpty()) {
            return null;
        }

        // trim() only cuts leading and trailing whitespace, so "heal  me" keeps its double space
        // and still begins with "heal ".
        String input = commandLine.toLowerCase(Locale.ROOT).trim();
        CooldownEntry bestMatch = null;

        for (CooldownEntry entry : cooldownEntries.values()) {
            // The appended space stops partial words from matching. "heal" and "heal steve" match
            // key "heal" but "healing" does not. Strict "repair" matches only "repair", never
            // "repair all".
            boolean matches = entry.strict()
                    ? input.equals(entry.matchKey())
                    : input.equals(entry.matchKey()) || input.startsWith(entry.matchKey() + " ");

            if (!matches) {
                continue;
            }

            // A strict match returns at once, even if a longer non-strict key would also match.
            if (entry.strict()) {
                return entry;
            }

            // Longest key wins among non-strict matches, so "time set" would beat "time" for the
            // line "time set day".
            if (bestMatch == null || entry.matchKey().length() > bestMatch.matchKey().length()) {
                bestMatch = entry;
            }
        }
        return bestMatch;
    }

    /**
     * Reads the config on every call, so changes picked up by the plugin's config reload show up
     * with no further step here.
     */
    public List<String> disabledCommands() {
        if (plugin == null) {
            return List.of();
        }
        return plugin.getConfig().getStringList("disabled-commands");
    }

    public String getSelector(String command, String selectorKey) {
        CommandEntry entry = COMMANDS.get(command.toLowerCase(Locale.ROOT));
        if (entry != null && entry.selectors().containsKey(selectorKey)) {
            return entry.selectors().get(selectorKey);
        }
        return GLOBAL_SELECTORS.getOrDefault(selectorKey, selectorKey);
    }

    public String getUsage(String command, String label) {
        return getUsage(command, null, label);
    }

    /**
     * For command "ptime", variant "set-others" and label "ptime", the key "usage-set-others"
     * gives "/%label% %sublabel% <tiempo> [jugador]". The selector key "set" then turns this into
     * "/ptime set <tiempo> [jugador]".
     */
    public String getUsage(String command, String variant, String label) {
        CommandEntry entry = COMMANDS.get(command.toLowerCase(Locale.ROOT));
        String key = variant == null ? "usage" : "usage-" + variant;
        String usage = entry == null ? null : entry.usages().get(key);

        // An unknown variant falls back to the plain "usage" template of the same command. An
        // unknown command skips this step and ends at "/" + label.
        if (usage == null && variant != null && entry != null) {
            usage = entry.usages().get("usage");
        }
        if (usage == null) {
            return "/" + label;
        }

        String processed = usage.replace("%label%", label);
        // %sublabel% is only replaced when a variant was given. Without one the placeholder would
        // stay in the text, though no base "usage" template here contains it.
        if (variant != null && processed.contains("%sublabel%")) {
            // Only the part before the first "-" picks the selector, so "add-others" uses "add"
            // and "others" is treated as a suffix.
            String selectorKey = variant.contains("-") ? variant.split("-", 2)[0] : variant;
            processed = processed.replace("%sublabel%", getSelector(command, selectorKey));
        }
        return processed;
    }

    /**
     * Unknown commands give an empty list rather than null. The returned list is the unmodifiable
     * one made by command().
     */
    public List<String> getAliases(String command) {
        CommandEntry entry = COMMANDS.get(command.toLowerCase(Locale.ROOT));
        return entry == null ? List.of() : entry.aliases();
    }

    /**
     * Returns the shared unmodifiable list built at class load, so all instances see the same
     * shortcuts.
     */
    public List<ShortcutEntry> getShortcuts() {
        return SHORTCUTS;
    }

    private static Map<String, String> createGlobalSelectors() {
        return map("all", "@a", "server", "@s", "player", "@p");
    }

    /**
     * Keys must stay lowercase because getUsage, getSelector and getAliases lowercase the name
     * before looking it up. Only commands with a selector map, such as repair, time or gamemode,
     * can fill %sublabel% from their own words.
     */
    private static Map<String, CommandEntry> createCommands() {
        Map<String, CommandEntry> commands = new LinkedHashMap<>();
        commands.put("axocore", command(List.of(), map("usage", "/%label% <reload|modules|module|migrate|version>"), Map.of()));
        commands.put("msg", command(List.of("pm", "tell", "whisper"), map("usage", "/%label% <jugador> <mensaje>"), Map.of()));
        commands.put("reply", command(List.of("r"), map("usage", "/%label% <mensaje>"), Map.of()));
        commands.put("msgtoggle", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("mentiontoggle", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("socialspy", command(List.of("msgspy"), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("chattoggle", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("eco", command(List.of("economy"), map(
                "usage", "/%label% <tipo> <jugador> [cantidad]",
                "usage-give", "/%label% give <jugador> <cantidad>",
                "usage-take", "/%label% take <jugador> <cantidad>",
                "usage-set", "/%label% set <jugador> <cantidad>",
                "usage-reset", "/%label% reset <jugador>"
        ), Map.of()));
        commands.put("pay", command(List.of(), map("usage", "/%label% <jugador> <cantidad>"), Map.of()));
        commands.put("paytoggle", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("balance", command(List.of("bal", "money"), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("sell", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("tpa", command(List.of("tpask"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("tpahere", command(List.of(), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("tpaccept", command(List.of("tpyes"), map("usage", "/%label% [jugador]"), Map.of()));
        commands.put("tpdeny", command(List.of("tpno"), map("usage", "/%label% [jugador]"), Map.of()));
        commands.put("tptoggle", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("tp", command(List.of("teleport"), map(
                "usage", "/%label% <jugador|<x> <y> <z>>",
                "usage-others", "/%label% <jugador> <objetivo|<x> <y> <z>>"
        ), Map.of()));
        commands.put("tphere", command(List.of(), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("tppos", command(List.of("tpcoords"), map("usage", "/%label% <x> <y> <z>"), Map.of()));
        commands.put("tpoffline", command(List.of("tpoff"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("back", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("home", command(List.of("homes"), map("usage", "/%label% [casa]", "usage-others", "/%label% @p <jugador> [casa]"), Map.of()));
        commands.put("sethome", command(List.of("createhome"), map("usage", "/%label% <casa>"), Map.of()));
        commands.put("edithome", command(List.of(), map("usage", "/%label% <casa>"), Map.of()));
        commands.put("delhome", command(List.of("deletehome", "removehome"), map("usage", "/%label% <casa>", "usage-others", "/%label% @p <jugador> <casa>"), Map.of()));
        commands.put("spawn", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("setspawn", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("warp", command(List.of("warps"), map("usage", "/%label% <warp>"), Map.of()));
        commands.put("setwarp", command(List.of("createwarp"), map("usage", "/%label% <warp>"), Map.of()));
        commands.put("delwarp", command(List.of("deletewarp", "removewarp"), map("usage", "/%label% <warp>"), Map.of()));
        commands.put("kit", command(List.of("kits"), map("usage", "/%label% [menu|claim|preview|create|edit|delete|reset|kit]"), Map.of()));
        commands.put("createkit", command(List.of(), map("usage", "/%label% <kit> [opciones] [tiempo]"), Map.of()));
        commands.put("editkit", command(List.of(), map("usage", "/%label% <kit> [opciones] [tiempo]"), Map.of()));
        commands.put("delkit", command(List.of("deletekit"), map("usage", "/%label% <kit>"), Map.of()));
        commands.put("kill", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("killall", command(List.of("butcher", "killmobs"), map("usage", "/%label% [tipo] [radio|mundo]"), Map.of()));
        // "usage-all" uses %sublabel%, which getUsage fills from the "all" selector when called
        // with variant "all".
        commands.put("repair", command(List.of("fix"), map("usage", "/%label%", "usage-all", "/%label% %sublabel%"), map("all", "all")));
        commands.put("heal", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("feed", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("fly", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("god", command(List.of("godmode"), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("speed", command(List.of(), map("usage", "/%label% <velocidad> [tipo]", "usage-others", "/%label% <velocidad> [tipo] [jugador]"), map("flying", "flying", "walking", "walking")));
        commands.put("clearinventory", command(List.of("clear", "clearinv"), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("invsee", command(List.of("inventorysee"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("enderchest", command(List.of("ec"), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("afk", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("nick", command(List.of("nickname"), map("usage", "/%label% [nick]", "usage-others", "/%label% [nick] [jugador]"), Map.of()));
        commands.put("gamemode", command(List.of("gm"), map("usage", "/%label% <modo>", "usage-others", "/%label% <modo> [jugador]"), map("survival", "survival", "adventure", "adventure", "creative", "creative", "spectator", "spectator")));
        commands.put("time", command(List.of(), map(
                "usage", "/%label% <tipo> <tiempo> [mundo]",
                "usage-set", "/%label% %sublabel% <tiempo> [mundo]",
                "usage-add", "/%label% %sublabel% <tiempo> [mundo]"
        ), map("set", "set", "add", "add")));
        commands.put("ptime", command(List.of(), map(
                "usage", "/%label% <tipo> [<tiempo>]",
                "usage-set", "/%label% %sublabel% <tiempo>",
                "usage-add", "/%label% %sublabel% <tiempo>",
                "usage-others", "/%label% <tipo> [<tiempo>] [jugador]",
                "usage-set-others", "/%label% %sublabel% <tiempo> [jugador]",
                "usage-add-others", "/%label% %sublabel% <tiempo> [jugador]"
        ), map("set", "set", "add", "add", "reset", "reset")));
        commands.put("weather", command(List.of(), map("usage", "/%label% <tipo> [mundo]"), map("thunder", "thunder", "rain", "rain", "clear", "clear")));
        commands.put("pweather", command(List.of(), map("usage", "/%label% <tipo>", "usage-others", "/%label% <tipo> [jugador]"), map("thunder", "thunder", "clear", "clear", "reset", "reset")));
        commands.put("announcement", command(List.of("announcements"), map(
                "usage", "/%label% <opcion> <clave>",
                "usage-trigger", "/%label% %sublabel% <clave> [argumentos]",
                "usage-enable", "/%label% %sublabel% <clave>",
                "usage-disable", "/%label% %sublabel% <clave>"
        ), map("trigger", "trigger", "enable", "enable", "disable", "disable")));
        commands.put("announcetoggle", command(List.of(), map("usage", "/%label%", "usage-others", "/%label% [jugador]"), Map.of()));
        commands.put("give", command(List.of("item", "i"), map("usage", "/%label% <objeto> [cantidad]", "usage-others", "/%label% <objeto> [cantidad] <jugador>"), Map.of()));
        commands.put("craftingtable", command(List.of("craft"), map("usage", "/%label%"), Map.of()));
        commands.put("anvil", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("cartography", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("loom", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("smithingtable", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("stonecutter", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("grindstone", command(List.of(), map("usage", "/%label%"), Map.of()));
        commands.put("block", command(List.of("ignore"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("unblock", command(List.of("unignore"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("ban", command(List.of(), map("usage", "/%label% <jugador> [razon]"), Map.of()));
        commands.put("tempban", command(List.of("tban"), map("usage", "/%label% <jugador> <tiempo> [razon]"), Map.of()));
        commands.put("unban", command(List.of("pardon"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("baninfo", command(List.of("checkban"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("mute", command(List.of("silence"), map("usage", "/%label% <jugador> [razon]"), Map.of()));
        commands.put("tempmute", command(List.of("tmute"), map("usage", "/%label% <jugador> <tiempo> [razon]"), Map.of()));
        commands.put("unmute", command(List.of("unsilence"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("muteinfo", command(List.of("checkmute"), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("jail", command(List.of(), map("usage", "/%label% <jugador> <jail> [tiempo] [razon]"), Map.of()));
        commands.put("unjail", command(List.of(), map("usage", "/%label% <jugador>"), Map.of()));
        commands.put("jailinfo", command(List.of("checkjail"), map("usage", "/%label% <jugador>"), Map.of()));
        return Map.copyOf(commands);
    }

    /**
     * The command strings are full command lines with arguments, such as "time set day", not bare
     * command names.
     */
    private static List<ShortcutEntry> createShortcuts() {
        return List.of(
                shortcut("gmc", "gamemode creative", List.of("gmce")),
                shortcut("gms", "gamemode survival", List.of("gmsu", "gmsurv")),
                shortcut("repairall", "repair all", List.of()),
                shortcut("day", "time set day", List.of()),
                shortcut("night", "time set night", List.of())
        );
    }

    /**
     * repair is strict at 60 seconds, so only a bare "repair" line is matched. heal is non-strict
     * at 120 seconds, so "heal" and "heal <anything>" are both matched.
     */
    private static List<CooldownEntry> createCooldowns() {
        return List.of(
                cooldown("repair", "repair", 60, true),
                cooldown("heal", "heal", 120, false)
        );
    }

    /**
     * Copies into unmodifiable collections. List.copyOf and Map.copyOf reject null elements, keys
     * and values, so a null in a table entry fails while the class loads.
     */
    private static CommandEntry command(List<String> aliases,
                                        Map<String, String> usages,
                                        Map<String, String> selectors) {
        return new CommandEntry(List.copyOf(aliases), Map.copyOf(usages), Map.copyOf(selectors));
    }

    private static ShortcutEntry shortcut(String name, String command, List<String> aliases) {
        return new ShortcutEntry(name, command, List.copyOf(aliases));
    }

    /**
     * Lowercasing matchKey here lets it compare directly against the lowercased input in
     * findCooldownEntry. The id is left as given and is used as-is in the bypass permission name.
     */
    private static CooldownEntry cooldown(String id, String matchKey, int seconds, boolean strict) {
        return new CooldownEntry(id, matchKey.toLowerCase(Locale.ROOT), seconds, strict);
    }

    /**
     * Arguments alternate key, value, key, value. An odd count fails with
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps the later value.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Steps by two so pairs[i] is always a key and pairs[i + 1] its value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
