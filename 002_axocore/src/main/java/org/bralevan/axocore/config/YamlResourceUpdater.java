/*
 * Keeps a YAML file in the data folder in step with the resource of the same path in the jar. sync
 * loads the bundled copy and gives up if it is missing. It copies the raw resource when the target
 * doesn't exist; otherwise it loads the local file, adds missing leaf keys, and lets an optional
 * ValueReplacer overwrite existing ones. The file is saved only when something changed, and
 * SyncResult returns that flag with the configuration callers should use. A local file that fails
 * to parse is renamed with a timestamp and regenerated.
 */
package org.bralevan.axocore.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bralevan.axocore.AxoCore;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlResourceUpdater {
    /**
     * Second-level stamps can clash when two backups happen within one second; backupFile adds a
     * counter for that case.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private YamlResourceUpdater() {
    }

    public static SyncResult sync(AxoCore plugin, String resourcePath, File target, ValueReplacer replacer) {
        YamlConfiguration bundled = loadBundled(plugin, resourcePath);
        if (bundled == null) {
            // An empty configuration stands in for the missing resource, so callers can read from
            // it without null checks.
            return new SyncResult(false, new YamlConfiguration());
        }

        ensureParent(target);
        if (!target.exists()) {
            // The bytes are copied as they are, so the new file keeps the resource's exact text;
            // the in-memory bundled copy is returned as its contents.
            copyBundled(plugin, resourcePath, target);
            return new SyncResult(true, bundled);
        }

        // After recovering a broken file this is the bundled object itself, so no key is missing
        // and nothing gets saved from it below.
        YamlConfiguration local = loadLocal(plugin, target, resourcePath, bundled);
        boolean changed = false;

        for (String key : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(key)) {
                continue;
            }

            Object bundledValue = bundled.get(key);
            Object localValue = local.get(key);
            // A null value means the key is absent locally, so the bundled value is added; the
            // replacer is only asked about keys that already have a value.
            if (localValue == null) {
                local.set(key, bundledValue);
                changed = true;
            } else if (replacer != null && replacer.shouldReplace(key, localValue, bundledValue)) {
                local.set(key, bundledValue);
                changed = true;
            }
        }

        // Unchanged files are never rewritten.
        if (changed) {
            save(plugin, local, target);
        }

        return new SyncResult(changed, local);
    }

    public static YamlConfiguration loadBundled(AxoCore plugin, String resourcePath) {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                plugin.getLogger().warning("No se encontro el recurso incluido: " + resourcePath);
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo leer el recurso incluido " + resourcePath + ": " + e.getMessage());
            return null;
        }
    }

    // A file that fails to parse is moved aside and replaced by the bundled copy.
    private static YamlConfiguration loadLocal(AxoCore plugin, File target, String resourcePath, YamlConfiguration bundled) {
        YamlConfiguration local = new YamlConfiguration();
        try {
            local.load(target);
            return local;
        } catch (IOException | InvalidConfigurationException e) {
            File backup = backupFile(target);
            try {
                Files.move(target.toPath(), backup.toPath());
                copyBundled(plugin, resourcePath, target);
                plugin.getLogger().warning("Archivo YAML invalido respaldado como " + backup.getName() + " y regenerado: " + target.getPath());
            } catch (IOException moveError) {
                plugin.getLogger().warning("No se pudo respaldar/regenerar " + target.getPath() + ": " + moveError.getMessage());
            }
            // The bundled configuration is returned whether or not the move and copy worked, so
            // callers still get usable values.
            return bundled;
        }
    }

    private static void copyBundled(AxoCore plugin, String resourcePath, File target) {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                return;
            }
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo copiar " + resourcePath + " a " + target.getPath() + ": " + e.getMessage());
        }
    }

    private static void save(AxoCore plugin, YamlConfiguration config, File target) {
        try {
            config.save(target);
            plugin.getLogger().info("Archivo actualizado con defaults nuevos: " + target.getPath());
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo guardar " + target.getPath() + ": " + e.getMessage());
        }
    }

    private static void ensureParent(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Example: homes.yml becomes homes.broken-<stamp>.yml, then homes.broken-<stamp>-1.yml if that
     * exists; lastIndexOf splits a.b.yml into a.b and .yml, and a name without a dot gets no
     * extension.
     */
    private static File backupFile(File file) {
        String stamp = LocalDateTime.now().format(BACKUP_FORMAT);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        String ext = dot >= 0 ? name.substring(dot) : "";
        File backup = new File(file.getParentFile(), base + ".broken-" + stamp + ext);
        int i = 1;
        while (backup.exists()) {
            backup = new File(file.getParentFile(), base + ".broken-" + stamp + "-" + i + ext);
            i++;
        }
        return backup;
    }

    /**
     * changed is true when the file was created or new values were saved; config is what was
     * loaded, merged or copied.
     */
    public record SyncResult(boolean changed, YamlConfiguration config) {
    }

    /**
     * Lets a caller overwrite chosen existing values with the bundled ones, for example to push a
     * new default over an old stored value.
     */
    @FunctionalInterface
    public interface ValueReplacer {
        boolean shouldReplace(String key, Object localValue, Object bundledValue);
    }
}
