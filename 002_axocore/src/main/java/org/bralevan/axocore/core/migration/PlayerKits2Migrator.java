/*
 * Converts kit definitions and menu layouts from PlayerKits2 YAML files into this plugin's own kit
 * and kits-menu files. scan and migrate share one path: they resolve the source folder, then run
 * inspect over the kit files and inspectMenus over inventory.yml, filling one Report. Only migrate
 * passes write=true, so scan reads and counts but saves nothing. Kit files pass through loadYaml,
 * convert and copyItems and are saved into the data folder's kits directory; menus pass through
 * convertMenu and saveMenuConversion into guis/kits. After writing, migrate calls refreshRuntime,
 * which reloads the kit and GUI modules and may place newly created kits into the default menu.
 */
package org.bralevan.axocore.core.migration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.kits.KitMenuManager;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PlayerKits2Migrator {

    /**
     * Owning plugin, used for the data folder, the plugins folder (its parent), the logger, the
     * kit and GUI modules, and the menu auto-add settings.
     */
    private final AxoCore plugin;

    public PlayerKits2Migrator(AxoCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Dry run: fills a Report with counts and warnings for kits and menu positions without writing
     * any file or touching runtime state. The existing count still shows which kits a real
     * migration would collide with.
     */
    public Report scan(String rawPath) {
        File source = resolveSourceFolder(rawPath);
        Report report = new Report(source, targetFolder());
        inspect(report, false, false);
        inspectMenus(report, false, false);
        return report;
    }

    /**
     * Real migration. Kits are processed before menus, so menu files may point at kits written in
     * the same run. overwriteExisting applies to both: existing kit files are skipped when it is
     * false, and existing menu files only get their kit positions replaced. refreshRuntime runs
     * last, after every file has been written.
     */
    public Report migrate(String rawPath, boolean overwriteExisting) {
        File source = resolveSourceFolder(rawPath);
        Report report = new Report(source, targetFolder());
        inspect(report, true, overwriteExisting);
        inspectMenus(report, true, overwriteExisting);
        refreshRuntime(report);
        return report;
    }

    /**
     * A blank or null path falls back to the auto-detected folder. Otherwise surrounding quotes
     * are stripped and a relative path is taken from the server's plugins folder. For example,
     * "PlayerKits2" becomes plugins/PlayerKits2, and then plugins/PlayerKits2/kits if that
     * subfolder exists. The returned folder is not checked here; inspect reports it when it is not
     * a directory.
     */
    public File resolveSourceFolder(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) return findDefaultSourceFolder();

        String cleaned = stripQuotes(rawPath.trim());
        File path = new File(cleaned);
        if (!path.isAbsolute()) {
            File pluginsFolder = plugin.getDataFolder().getParentFile();
            if (pluginsFolder != null) path = new File(pluginsFolder, cleaned);
        }

        // Lets the user name either the plugin folder or its kits folder directly; a kits
        // subfolder, when present, always wins.
        File maybeKits = new File(path, "kits");
        if (maybeKits.isDirectory()) return maybeKits;
        return path;
    }

    /**
     * Tries the PlayerKits2 and PlayerKits locations in a fixed order, preferring kits subfolders,
     * and returns the first existing directory. If the first match is a plugin root, its own kits
     * subfolder is still preferred.
     */
    private File findDefaultSourceFolder() {
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        // Without a parent folder there is nothing to search, so a relative PlayerKits2/kits path
        // is returned as is.
        if (pluginsFolder == null) return new File("PlayerKits2" + File.separator + "kits");

        List<File> candidates = List.of(
                new File(pluginsFolder, "PlayerKits2" + File.separator + "kits"),
                new File(pluginsFolder, "PlayerKits" + File.separator + "kits"),
                new File(pluginsFolder, "PlayerKits2"),
                new File(pluginsFolder, "PlayerKits")
        );
        for (File candidate : candidates) {
            if (candidate.isDirectory()) {
                File maybeKits = new File(candidate, "kits");
                return maybeKits.isDirectory() ? maybeKits : candidate;
            }
        }
        // When no candidate exists the first path is still returned, so the "folder not found"
        // warning from inspect names the most likely location.
        return candidates.getFirst();
    }

    /**
     * Handles each kit file on its own: a failure in one file adds a warning and counts as failed
     * but never stops the loop. Counters are updated in a fixed order: kitFiles for every file,
     * valid and items once the name is usable, existing whenever the target file is already
     * present (even in a scan), then skippedExisting, migrated or failed depending on the write
     * outcome.
     */
    private void inspect(Report report, boolean write, boolean overwriteExisting) {
        File source = report.sourceFolder();
        if (!source.isDirectory()) {
            report.addWarning("No se encontro la carpeta de kits de PlayerKits2: " + source.getPath());
            return;
        }

        // Only .yml and .yaml files are matched, and the check is case-sensitive. listFiles
        // returns null on an I/O error, which is handled together with an empty folder.
        File[] files = source.listFiles((dir, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
        if (files == null || files.length == 0) {
            report.addWarning("La carpeta no contiene archivos .yml/.yaml: " + source.getPath());
            return;
        }

        // Sorting by name case-insensitively gives the same order on every run, so warnings and
        // the migrated-name lists come out in a stable order.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : files) {
            report.kitFiles++;
            try {
                YamlConfiguration cfg = loadYaml(file);
                Conversion conversion = convert(file, cfg);
                // normalizeName strips every character outside a-z, 0-9, underscore and hyphen, so
                // a name such as "!!!" ends up empty. That would give a file called ".yml", so the
                // kit is rejected.
                if (conversion.kitName().isBlank()) {
                    report.failed++;
                    report.addWarning("Kit ignorado por nombre invalido: " + file.getName());
                    continue;
                }

                report.valid++;
                report.items += conversion.itemCount();
                if (conversion.hasRequirements()) report.withRequirements++;
                conversion.warnings().forEach(report::addWarning);

                // The target file name is the normalized kit name. Two source files that normalize
                // to the same name write to the same file, and the second sees it as existing.
                File target = new File(report.targetFolder(), conversion.kitName() + ".yml");
                boolean exists = target.exists();
                if (exists) report.existing++;

                if (!write) continue;
                if (exists && !overwriteExisting) {
                    report.skippedExisting++;
                    continue;
                }

                if (saveYaml(conversion.config(), target)) {
                    // The second argument is true only when the target did not exist before this
                    // write. That list later decides which kits refreshRuntime may add to the
                    // default menu.
                    report.addMigrated(conversion.kitName(), !exists);
                } else {
                    report.failed++;
                    report.addWarning("No se pudo guardar el kit " + conversion.kitName() + " en " + target.getPath());
                }
            } catch (IOException | InvalidConfigurationException e) {
                report.failed++;
                report.addWarning("No se pudo leer " + file.getName() + ": " + e.getMessage());
            } catch (RuntimeException e) {
                report.failed++;
                report.addWarning("No se pudo convertir " + file.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Builds a fresh configuration in this plugin's layout instead of copying the source
     * wholesale. Each option accepts both the underscore and hyphen spellings, and the nesting of
     * defaults sets precedence: for auto-equip, auto_armor wins over auto-equip, which wins over
     * auto_equip. The original file and name are recorded under migration so the source can be
     * traced.
     */
    private Conversion convert(File file, YamlConfiguration src) {
        String rawName = baseName(file);
        // The source "name" key overrides the file name. For example, "name: Warrior Kit" becomes
        // "warriorkit", because spaces are removed rather than replaced.
        String kitName = normalizeName(src.getString("name", rawName));
        YamlConfiguration out = new YamlConfiguration();
        List<String> warnings = new ArrayList<>();

        out.set("name", kitName);
        out.set("display-name", src.getString("display-name", src.getString("display_name", prettyName(kitName))));
        // Negative cooldowns are clamped to 0.
        out.set("cooldown", Math.max(0L, src.getLong("cooldown", 0L)));
        out.set("one-time", src.getBoolean("one_time", src.getBoolean("one-time", false)));
        out.set("auto-equip", src.getBoolean("auto_armor", src.getBoolean("auto-equip", src.getBoolean("auto_equip", false))));
        out.set("clear-inventory", src.getBoolean("clear_inventory", src.getBoolean("clear-inventory", false)));
        // permission-required defaults to true, so a migrated kit is locked behind its permission
        // unless the source says otherwise.
        out.set("permission-required", src.getBoolean("permission_required", src.getBoolean("permission-required", true)));
        out.set("permission", src.getString("permission", "axocore.kit.use." + kitName));

        ConfigurationSection display = src.getConfigurationSection("display");
        if (display != null) copySection(display, out, "display");
        // Runs after the source display section has been copied, so it only fills states the
        // source did not define.
        ensureDisplayFallback(out, kitName);

        int itemCount = copyItems(src.getConfigurationSection("items"), out);
        // An empty kit is still migrated; it only adds a warning.
        if (itemCount == 0) warnings.add("El kit " + kitName + " no tiene items migrables.");

        ConfigurationSection actions = src.getConfigurationSection("actions");
        if (actions != null) copySection(actions, out, "actions");

        boolean hasRequirements = src.isConfigurationSection("requirements");
        if (hasRequirements) {
            copySection(src.getConfigurationSection("requirements"), out, "requirements");
            // Requirements are written twice: once where this plugin reads them and once under
            // playerkits2 as an unchanged copy of the source data.
            copySection(src.getConfigurationSection("requirements"), out, "playerkits2.requirements");
        }

        if (src.contains("save_original_items")) {
            out.set("playerkits2.save-original-items", src.getBoolean("save_original_items"));
        }
        if (src.contains("allow_placeholders_on_original_items")) {
            out.set("playerkits2.allow-placeholders-on-original-items", src.getBoolean("allow_placeholders_on_original_items"));
        }

        out.set("migration.source", "PlayerKits2");
        out.set("migration.original-file", file.getName());
        out.set("migration.original-name", rawName);

        return new Conversion(out, kitName, itemCount, hasRequirements, warnings);
    }

    /**
     * Renumbers items as items.1, items.2, … in the order given by sortedKeys (numeric keys
     * first). fallbackSlot advances once per entry whether or not the entry has its own slot. For
     * example, with entries 1 (slot 5) and 2 (no slot), entry 2 gets slot 1, matching its position
     * in the list. Returns how many entries were written.
     */
    private int copyItems(ConfigurationSection sourceItems, YamlConfiguration out) {
        if (sourceItems == null) return 0;

        int count = 0;
        int fallbackSlot = 0;
        for (String key : sortedKeys(sourceItems)) {
            Object value = sourceItems.get(key);
            ConfigurationSection entry = sourceItems.getConfigurationSection(key);
            String targetPath = "items." + (count + 1);

            // A scalar or list entry has no slot keys, so the whole value becomes the item at the
            // next fallback slot.
            if (entry == null) {
                out.set(targetPath + ".slot", fallbackSlot++);
                out.set(targetPath + ".item", normalizeConfigValue(value));
                count++;
                continue;
            }

            // The first of these keys that is present wins, even if its value is not numeric; in
            // that case getInt returns the fallback.
            int slot = firstInt(entry, fallbackSlot++,
                    "preview_slot",
                    "preview-slot",
                    "slot"
            );
            boolean offHand = entry.getBoolean("offhand", entry.getBoolean("off_hand", false));

            // Negative slots are clamped to 0.
            out.set(targetPath + ".slot", Math.max(0, slot));
            if (offHand) out.set(targetPath + ".offhand", true);

            // A section under original, item or configurable is preferred. If none is a section,
            // the first of those keys holding any value is used. If none of the three exists, the
            // entry itself is treated as the item.
            ConfigurationSection original = firstSection(entry, "original", "item", "configurable");
            if (original != null) {
                copyItemSection(original, out, targetPath + ".item");
            } else {
                Object itemValue = firstValue(entry, "original", "item", "configurable");
                if (itemValue != null) {
                    out.set(targetPath + ".item", normalizeConfigValue(itemValue));
                } else {
                    copyEntryAsItem(entry, out, targetPath + ".item");
                }
            }

            count++;
        }

        return count;
    }

    /**
     * Copies the entry's own keys as item data and leaves out the slot and off-hand keys already
     * written beside it. Those keys are matched case-insensitively, so "Slot" is dropped as well.
     */
    private void copyEntryAsItem(ConfigurationSection entry, YamlConfiguration out, String targetPath) {
        for (String key : entry.getKeys(false)) {
            String lower = key.toLowerCase(Locale.ROOT);
            if (lower.equals("preview_slot")
                    || lower.equals("preview-slot")
                    || lower.equals("slot")
                    || lower.equals("offhand")
                    || lower.equals("off_hand")) {
                continue;
            }

            ConfigurationSection child = entry.getConfigurationSection(key);
            String outputKey = serializedItemKey(key);
            if (child != null) {
                copyItemSection(child, out, targetPath + "." + outputKey);
            } else {
                out.set(targetPath + "." + outputKey, normalizeConfigValue(entry.get(key)));
            }
        }
    }

    /**
     * Fills each of the three display states separately with a default icon, name and lore. If the
     * source defines only display.default, the cooldown and no_permission states are still
     * generated.
     */
    private void ensureDisplayFallback(YamlConfiguration out, String kitName) {
        if (!out.isConfigurationSection("display.default")) {
            out.set("display.default.id", "CHEST");
            out.set("display.default.name", "<#FACC15><bold>" + prettyName(kitName) + "</bold>");
            out.set("display.default.lore", List.of(
                    "<gray>Contenido:</gray> <white>%item_count%</white>",
                    "<gray>Espera:</gray> <white>%cooldown%</white>",
                    "",
                    "<#22C55E>Clic izquierdo para reclamar.",
                    "<#38BDF8>Clic derecho para previsualizar."
            ));
        }
        if (!out.isConfigurationSection("display.cooldown")) {
            out.set("display.cooldown.id", "CLOCK");
            out.set("display.cooldown.name", "<#F97316><bold>" + prettyName(kitName) + "</bold>");
            out.set("display.cooldown.lore", List.of("<#FCA5A5>Disponible en <yellow>%time%</yellow>.</#FCA5A5>"));
        }
        if (!out.isConfigurationSection("display.no_permission")) {
            out.set("display.no_permission.id", "BARRIER");
            out.set("display.no_permission.name", "<#FCA5A5><bold>" + prettyName(kitName) + "</bold>");
            out.set("display.no_permission.lore", List.of("<#FCA5A5>No tienes permiso para este kit.</#FCA5A5>"));
        }
    }

    /**
     * Runs only after migrate has written files. If kits were migrated but the kit module is off,
     * it warns and returns before any GUI reload. If only menus changed, the kit reload is skipped
     * but the GUI is reloaded.
     */
    private void refreshRuntime(Report report) {
        if (report.migratedKitNames().isEmpty() && report.menusChanged() == 0) return;
        if (!report.migratedKitNames().isEmpty() && plugin.kit() != null) {
            plugin.kit().reload();
        } else if (!report.migratedKitNames().isEmpty()) {
            report.addWarning("El modulo de kits esta desactivado; los archivos se guardaron, pero no se cargaron en memoria.");
            return;
        }
        if (plugin.gui() != null) plugin.gui().reload();

        // When inventory.yml supplied kit positions, those layouts are used and no kit is
        // auto-placed. menuPositions counts positions found, not positions written, so this holds
        // even when every menu write failed.
        if (report.menuPositions() > 0) return;

        // Only kits whose files did not exist before are auto-placed, and menuAdded counts each
        // placement that addKitToFirstEmptySlot reports as successful.
        if (plugin.config().kitsAutoAddCreatedToMenu() && !report.newKitNames().isEmpty()) {
            if (plugin.gui() != null && plugin.gui().getManager("kits") instanceof KitMenuManager kitMenuManager) {
                for (String kitName : report.newKitNames()) {
                    if (kitMenuManager.addKitToFirstEmptySlot(plugin.config().kitsDefaultMenu(), kitName)) {
                        report.menuAdded++;
                    }
                }
            }
        }
    }

    /**
     * Every inventory except the ignored ones is converted. A menu is counted and saved only if it
     * places at least one kit, so inventories holding only decoration or navigation produce no
     * file. Each menu file is named after its normalized id.
     */
    private void inspectMenus(Report report, boolean write, boolean overwriteExisting) {
        File inventory = findInventoryFile(report.sourceFolder());
        // A missing inventory.yml is not an error: kits still migrate, and only the menu layout is
        // skipped, with a warning.
        if (inventory == null || !inventory.isFile()) {
            report.addWarning("No se encontro inventory.yml de PlayerKits2; no se migraron posiciones de menus.");
            return;
        }

        try {
            YamlConfiguration src = loadYaml(inventory);
            ConfigurationSection inventories = src.getConfigurationSection("inventories");
            if (inventories == null) {
                report.addWarning("inventory.yml no contiene la seccion inventories.");
                return;
            }

            for (String id : inventories.getKeys(false)) {
                if (isIgnoredInventory(id)) continue;
                ConfigurationSection section = inventories.getConfigurationSection(id);
                if (section == null) continue;

                MenuConversion conversion = convertMenu(id, section);
                if (conversion.positions().isEmpty()) continue;
                report.menuFiles++;
                report.menuPositions += conversion.positions().size();

                if (!write) continue;
                File target = new File(menuFolder(), conversion.menuId() + ".yml");
                boolean changed = saveMenuConversion(conversion, target, overwriteExisting);
                if (changed) report.menusChanged++;
            }
        } catch (IOException | InvalidConfigurationException e) {
            report.addWarning("No se pudo leer inventory.yml de PlayerKits2: " + e.getMessage());
        }
    }

    /**
     * Looks for inventory.yml next to the kit files first, then in the parent folder (usually the
     * plugin root), where .yaml is also accepted. Returns null when none exists.
     */
    private File findInventoryFile(File sourceFolder) {
        List<File> candidates = new ArrayList<>();
        candidates.add(new File(sourceFolder, "inventory.yml"));
        File parent = sourceFolder.getParentFile();
        if (parent != null) {
            candidates.add(new File(parent, "inventory.yml"));
            candidates.add(new File(parent, "inventory.yaml"));
        }
        for (File candidate : candidates) {
            if (candidate.isFile()) return candidate;
        }
        return null;
    }

    /**
     * Builds a complete menu file with fixed labels, status texts and kit-item templates, then
     * reads the source inventory. Each of its keys other than slots and title is a slot spec such
     * as "10" or "10-16;20". Kit entries become fixed-kits.<slot> = kit name; other entries with
     * an item section become navigation buttons or static items.
     */
    private MenuConversion convertMenu(String inventoryName, ConfigurationSection src) {
        String menuId = normalizeMenuId(inventoryName);
        YamlConfiguration out = new YamlConfiguration();
        Map<Integer, String> positions = new LinkedHashMap<>();

        out.set("id", menuId);
        out.set("enabled", true);
        out.set("title", src.getString("title", prettyName(menuId)));
        // The source slot count is turned into rows and held between 1 and 6. For example, 27 → 3
        // rows, 0 → max(9,0)/9 = 1 row, 100 → 11, capped to 6.
        out.set("rows", Math.max(1, Math.min(6, Math.max(9, src.getInt("slots", 54)) / 9)));
        out.set("always-show-buttons", true);
        out.set("labels.no-cooldown", "Sin espera");
        out.set("labels.ready", "Listo");
        out.set("labels.free", "Gratis");
        out.set("status.available", "<#22C55E>Disponible");
        out.set("status.cooldown", "<#F97316>En espera");
        out.set("status.no_permission", "<#FCA5A5>Sin permiso");
        out.set("status.requirements", "<#FACC15>Requisitos");
        out.set("status.one_time", "<gray>Reclamado");
        out.set("status.not_found", "<#FCA5A5>No encontrado");
        out.set("kit-item.material", "CHEST");
        out.set("kit-item.display-name", "<#FACC15><bold>%display_name%</bold>");
        out.set("kit-item.lore", List.of(
                "<dark_gray>%kit%</dark_gray>",
                "",
                "<gray>Estado:</gray> %status%",
                "<gray>Contenido:</gray> <white>%item_count%</white>",
                "<gray>Espera:</gray> <white>%cooldown%</white>",
                "<gray>Precio:</gray> <white>%price%</white>",
                "",
                "<#22C55E>Clic izquierdo: reclamar",
                "<#38BDF8>Clic derecho: vista previa",
                "<#FACC15>Shift izquierdo: editar"
        ));
        out.set("kit-item.actions", List.of("[claim-kit]"));
        out.set("kit-item.right-actions", List.of("[preview-kit]"));
        out.set("kit-item.shift-left-actions", List.of("[kit-editor]"));
        out.set("kit-item.states.requirements.material", "GOLD_INGOT");
        out.set("kit-item.states.requirements.display-name", "<#FACC15><bold>%display_name%</bold>");
        out.set("kit-item.states.requirements.lore", List.of(
                "<gray>Estado:</gray> %status%",
                "<gray>Precio:</gray> <white>%price%</white>",
                "<gray>Balance:</gray> <white>%balance%</white>",
                "<gray>Requisitos:</gray> %requirements_status%",
                "",
                "<#38BDF8>Clic derecho: vista previa"
        ));

        // Navigation buttons and static items share one counter.
        int staticIndex = 0;
        // Records every kit slot in visit order; if two entries name the same slot, it can appear
        // twice here, while positions keeps only the latest kit for that slot.
        List<String> kitSlots = new ArrayList<>();
        for (String key : src.getKeys(false)) {
            if (key.equalsIgnoreCase("slots") || key.equalsIgnoreCase("title")) continue;
            ConfigurationSection entry = src.getConfigurationSection(key);
            if (entry == null) continue;

            List<Integer> slots = parseSlots(key);
            String type = entry.getString("type", "");
            // The type check ignores case. "kit:" with nothing after it yields a blank name and is
            // skipped.
            if (type.toLowerCase(Locale.ROOT).startsWith("kit:")) {
                String kitName = normalizeName(type.split(":", 2)[1]);
                if (kitName.isBlank()) continue;
                for (int slot : slots) {
                    out.set("fixed-kits." + slot, kitName);
                    positions.put(slot, kitName);
                    kitSlots.add(String.valueOf(slot));
                }
                continue;
            }

            ConfigurationSection item = entry.getConfigurationSection("item");
            if (item == null) continue;

            String openInventory = entry.getString("open_inventory", entry.getString("open-inventory"));
            String base;
            if (openInventory != null && !openInventory.isBlank()) {
                // An entry that opens another inventory becomes a button; other entries become
                // static items. Because both share staticIndex, ids run like nav-1, static-2,
                // nav-3.
                base = "buttons.nav-" + (++staticIndex);
            } else {
                base = "items.static-" + (++staticIndex);
            }

            out.set(base + ".slots", slots.stream().map(String::valueOf).toList());
            out.set(base + ".material", item.getString("id", item.getString("material", "GRAY_STAINED_GLASS_PANE")));
            out.set(base + ".display-name", item.getString("name", item.getString("display-name", " ")));
            out.set(base + ".amount", item.getInt("amount", 1));
            List<String> lore = item.getStringList("lore");
            if (!lore.isEmpty()) out.set(base + ".lore", lore);
            List<String> flags = item.getStringList("item_flags");
            if (!flags.isEmpty()) out.set(base + ".item_flags", flags);
            if (openInventory != null && !openInventory.isBlank()) {
                // "previous" maps to a back action; any other target is turned into a normalized
                // menu id, so "Main_Kits" opens menu "main".
                String action = openInventory.equalsIgnoreCase("previous")
                        ? "[kit-back]"
                        : "[open-kit-menu] " + normalizeMenuId(openInventory);
                out.set(base + ".actions", List.of(action));
            }
        }
        if (!kitSlots.isEmpty()) out.set("kit-slots", kitSlots);
        return new MenuConversion(menuId, out, positions);
    }

    /**
     * With overwrite off, an existing menu keeps its title, buttons and styling; only fixed-kits
     * and kit-slots are replaced. fixed-kits is cleared first so slots from an older layout don't
     * remain. With overwrite on, or when the file is new, the whole generated config is written.
     * The result is whether the save succeeded, not whether the content differed.
     */
    private boolean saveMenuConversion(MenuConversion conversion, File target, boolean overwriteExisting) {
        if (target.exists() && !overwriteExisting) {
            YamlConfiguration existing = YamlConfiguration.loadConfiguration(target);
            existing.set("fixed-kits", null);
            for (Map.Entry<Integer, String> entry : conversion.positions().entrySet()) {
                existing.set("fixed-kits." + entry.getKey(), entry.getValue());
            }
            // Here kit-slots comes from the positions keys, so each slot appears once, in the
            // order it was first placed.
            existing.set("kit-slots", conversion.positions().keySet().stream()
                    .map(String::valueOf)
                    .toList());
            return saveYaml(existing, target);
        }
        return saveYaml(conversion.config(), target);
    }

    private File targetFolder() {
        return new File(plugin.getDataFolder(), "kits");
    }

    private File menuFolder() {
        return new File(plugin.getDataFolder(), "guis/kits");
    }

    /**
     * Parses with SnakeYAML's SafeConstructor, which builds only plain maps, lists and scalars,
     * then copies the tree into a YamlConfiguration through writeRawMap. An empty file gives an
     * empty config. A root that is not a mapping, or any SnakeYAML parse error, becomes
     * InvalidConfigurationException, which inspect and inspectMenus report as a read failure.
     */
    private YamlConfiguration loadYaml(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            YamlConfiguration cfg = new YamlConfiguration();
            if (data == null) return cfg;
            if (!(data instanceof Map<?, ?> map)) {
                throw new InvalidConfigurationException("La raiz del YAML no es un mapa.");
            }
            writeRawMap(cfg, "", map);
            return cfg;
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Creates missing parent folders first. Returns false rather than throwing when folder
     * creation or the save fails, and only the save failure is logged, so callers turn either case
     * into a report warning.
     */
    private boolean saveYaml(YamlConfiguration cfg, File target) {
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            cfg.save(target);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo guardar " + target.getPath() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Recreates nested sections as dotted paths under basePath; leaf values go through
     * normalizeConfigValue, so nested maps and lists are written as plain data.
     */
    private static void copySection(ConfigurationSection from, YamlConfiguration to, String basePath) {
        if (from == null) return;
        for (String key : from.getKeys(false)) {
            String path = basePath.isBlank() ? key : basePath + "." + key;
            ConfigurationSection child = from.getConfigurationSection(key);
            if (child != null) {
                copySection(child, to, path);
            } else {
                to.set(path, normalizeConfigValue(from.get(key)));
            }
        }
    }

    /**
     * Same walk as copySection, but renames each "==" key at any depth to serialized-type in the
     * output.
     */
    private static void copyItemSection(ConfigurationSection from, YamlConfiguration to, String basePath) {
        if (from == null) return;
        for (String key : from.getKeys(false)) {
            String outputKey = serializedItemKey(key);
            String path = basePath.isBlank() ? outputKey : basePath + "." + outputKey;
            ConfigurationSection child = from.getConfigurationSection(key);
            if (child != null) {
                copyItemSection(child, to, path);
            } else {
                to.set(path, normalizeConfigValue(from.get(key)));
            }
        }
    }

    /**
     * Flattens the raw SnakeYAML tree into dotted paths. Keys are turned into strings and null
     * keys are dropped. A key that contains a dot is split into nested sections by the
     * configuration's path separator.
     */
    private static void writeRawMap(YamlConfiguration cfg, String basePath, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) continue;
            String key = String.valueOf(entry.getKey());
            String path = basePath.isBlank() ? key : basePath + "." + key;
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                writeRawMap(cfg, path, nested);
            } else {
                cfg.set(path, normalizeConfigValue(value));
            }
        }
    }

    /**
     * Numeric keys come first in numeric order; other keys map to Integer.MAX_VALUE and follow,
     * ordered case-insensitively. For example, "10", "2", "b", "A" sorts to 2, 10, A, b.
     */
    private static List<String> sortedKeys(ConfigurationSection section) {
        return section.getKeys(false).stream()
                .sorted(Comparator.<String>comparingInt(PlayerKits2Migrator::intOrMax)
                        .thenComparing(String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Chooses by key presence, not value type, so a present but non-numeric key returns the
     * fallback without trying the keys after it.
     */
    private static int firstInt(ConfigurationSection section, int fallback, String... keys) {
        for (String key : keys) {
            if (section.contains(key)) return section.getInt(key, fallback);
        }
        return fallback;
    }

    private static ConfigurationSection firstSection(ConfigurationSection section, String... keys) {
        for (String key : keys) {
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Returns the first present key's value even when it is null-like or a section.
     */
    private static Object firstValue(ConfigurationSection section, String... keys) {
        for (String key : keys) {
            if (section.contains(key)) return section.get(key);
        }
        return null;
    }

    /**
     * Turns sections and maps into LinkedHashMaps with string keys, and handles list elements the
     * same way, keeping key order. Other values are returned unchanged.
     */
    private static Object normalizeConfigValue(Object value) {
        if (value instanceof ConfigurationSection section) return sectionToMap(section);
        if (value instanceof Map<?, ?> map) return normalizeConfigMap(map);
        if (value instanceof List<?> list) {
            List<Object> normalized = new ArrayList<>();
            for (Object item : list) normalized.add(normalizeConfigValue(item));
            return normalized;
        }
        return value;
    }

    private static Map<String, Object> sectionToMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            out.put(key, normalizeConfigValue(section.get(key)));
        }
        return out;
    }

    private static Map<String, Object> normalizeConfigMap(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) continue;
            out.put(String.valueOf(entry.getKey()), normalizeConfigValue(entry.getValue()));
        }
        return out;
    }

    /**
     * Example: "  Iron-Kit 2 " → "iron-kit2". Returns "" for null, which inspect treats as an
     * invalid name.
     */
    private static String normalizeName(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * Example: "Main_Kits_Inventory" → "main-kits-inventory" → drops "-inventory" → drops "-kits"
     * → "main". The suffixes are removed in that order, so "-kits-inventory" loses both. A null,
     * blank or fully stripped value becomes "main".
     */
    private static String normalizeMenuId(String value) {
        if (value == null || value.isBlank()) return "main";
        String out = value.trim().toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replaceAll("[^a-z0-9-]", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
        if (out.endsWith("-inventory")) out = out.substring(0, out.length() - "-inventory".length());
        if (out.endsWith("-kits")) out = out.substring(0, out.length() - "-kits".length());
        return out.isBlank() ? "main" : out;
    }

    /**
     * Compared after normalization, so "Preview_Inventory" or "buy_requirements" are skipped too.
     */
    private static boolean isIgnoredInventory(String id) {
        String normalized = normalizeMenuId(id);
        return normalized.equals("preview") || normalized.equals("buy-requirements");
    }

    /**
     * Splits on ';' or ',' and expands ranges inclusively; a reversed range such as "16-10" gives
     * 10..16. Tokens that fail to parse are dropped silently; a token like "-1" splits into an
     * empty start and is dropped. Duplicates are kept.
     */
    private static List<Integer> parseSlots(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        List<Integer> slots = new ArrayList<>();
        for (String part : raw.split("[;,]")) {
            String token = part.trim();
            if (token.isBlank()) continue;
            if (token.contains("-")) {
                String[] bounds = token.split("-", 2);
                try {
                    int start = Integer.parseInt(bounds[0].trim());
                    int end = Integer.parseInt(bounds[1].trim());
                    if (end < start) {
                        int tmp = start;
                        start = end;
                        end = tmp;
                    }
                    for (int slot = start; slot <= end; slot++) slots.add(slot);
                } catch (NumberFormatException ignored) {
                    // Ignorar rangos invalidos.
                }
            } else {
                try {
                    slots.add(Integer.parseInt(token));
                } catch (NumberFormatException ignored) {
                    // Ignorar slots invalidos.
                }
            }
        }
        return slots;
    }

    /**
     * Example: "iron_kit-2" → "Iron Kit 2". Only the first letter of each word is changed; the
     * rest keeps its case. If no word remains, the input is returned unchanged.
     */
    private static String prettyName(String value) {
        if (value == null || value.isBlank()) return "Kit";
        String[] parts = value.replace('-', ' ').replace('_', ' ').split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.length() > 1 ? part.substring(1) : "");
        }
        return out.isEmpty() ? value : out.toString();
    }

    /**
     * dot > 0 keeps names that begin with their only dot, such as ".yml", whole rather than empty.
     */
    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Sort key for sortedKeys: non-numeric keys map to the largest int so they follow every
     * numeric key.
     */
    private static int intOrMax(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Handles paths pasted with surrounding double or single quotes, such as "C:\My
     * Server\plugins\PlayerKits2".
     */
    private static String stripQuotes(String value) {
        if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * "==" is the key Bukkit's YAML configuration uses to mark a serialized object's type;
     * renaming it leaves the value in the output as plain data.
     */
    private static String serializedItemKey(String key) {
        if ("==".equals(key)) return "serialized-type";
        return key;
    }

    /**
     * Result of converting one kit file; warnings are added to the report only after the kit name
     * has been accepted.
     */
    private record Conversion(
            YamlConfiguration config,
            String kitName,
            int itemCount,
            boolean hasRequirements,
            List<String> warnings
    ) {}

    /**
     * Result of converting one inventory; positions maps each slot to its kit and is what
     * saveMenuConversion merges into an existing menu file.
     */
    private record MenuConversion(
            String menuId,
            YamlConfiguration config,
            Map<Integer, String> positions
    ) {}

    /**
     * Shared by every step of one scan or migrate call. The outer class updates the counters
     * directly through the private fields; callers only read them through the accessors, and the
     * list accessors return copies.
     */
    public static final class Report {
        private final File sourceFolder;
        private final File targetFolder;
        private final List<String> warnings = new ArrayList<>();
        private final List<String> migratedKitNames = new ArrayList<>();
        private final List<String> newKitNames = new ArrayList<>();
        private int kitFiles;
        private int valid;
        private int existing;
        private int skippedExisting;
        private int migrated;
        private int failed;
        private int items;
        private int withRequirements;
        private int menuAdded;
        private int menuFiles;
        private int menuPositions;
        private int menusChanged;

        private Report(File sourceFolder, File targetFolder) {
            this.sourceFolder = sourceFolder;
            this.targetFolder = targetFolder;
        }

        /**
         * Null or blank messages are dropped, so callers can pass optional texts without checking.
         */
        private void addWarning(String warning) {
            if (warning != null && !warning.isBlank()) warnings.add(warning);
        }

        /**
         * Every successful kit write lands in migratedKitNames, which drives the kit reload; only
         * kits created by this write also go into newKitNames, which drives menu auto-placement.
         */
        private void addMigrated(String kitName, boolean created) {
            this.migrated++;
            this.migratedKitNames.add(kitName);
            if (created) this.newKitNames.add(kitName);
        }

        public File sourceFolder() { return sourceFolder; }
        public File targetFolder() { return targetFolder; }
        public int kitFiles() { return kitFiles; }
        public int valid() { return valid; }
        public int existing() { return existing; }
        public int skippedExisting() { return skippedExisting; }
        public int migrated() { return migrated; }
        public int failed() { return failed; }
        public int items() { return items; }
        public int withRequirements() { return withRequirements; }
        public int menuAdded() { return menuAdded; }
        public int menuFiles() { return menuFiles; }
        public int menuPositions() { return menuPositions; }
        public int menusChanged() { return menusChanged; }
        public List<String> warnings() { return List.copyOf(warnings); }
        public List<String> migratedKitNames() { return List.copyOf(migratedKitNames); }
        public List<String> newKitNames() { return List.copyOf(newKitNames); }
    }
}
