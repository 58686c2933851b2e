/*
 * Persists per-player death data in data/death-system.yml under players.<uuid>. It stores the last
 * chosen respawn option and a restore-pending flag. Every read and write goes through one lock on
 * the in-memory YAML, and each write saves the whole file immediately.
 */
package org.bralevan.axocore.core.module.death;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.bralevan.axocore.AxoCore;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DeathDataStorage {

    private final AxoCore plugin;
    private final File dataFile;
    /**
     * Guards both the in-memory configuration and file saves, so a save never runs while another
     * thread edits data.
     */
    private final Object dataLock = new Object();
    private YamlConfiguration data;

    public DeathDataStorage(AxoCore plugin) {
        this.plugin = plugin;
        File dataDir = new File(plugin.getDataFolder(), "data");
        // The constructor fails outright if the directory is missing and cannot be created.
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            throw new IllegalStateException("No se pudo crear el directorio de datos: " + dataDir.getAbsolutePath());
        }
        this.dataFile = new File(dataDir, "death-system.yml");
        // Loading here guarantees data is non-null before any accessor runs.
        loadData();
    }

    public void loadData() {
        synchronized (dataLock) {
            if (!dataFile.exists()) {
                // A failure to create the file is only logged; loading still proceeds.
                try { dataFile.createNewFile(); }
                catch (IOException e) { plugin.getLogger().warning("No se pudo crear death-system.yml: " + e.getMessage()); }
            }
            data = YamlConfiguration.loadConfiguration(dataFile);
        }
    }

    public DeathManager.RespawnChoice loadLastChoice(UUID uuid) {
        synchronized (dataLock) {
            String raw = data.getString("players." + uuid + ".last-choice", "");
            // A missing or blank value means no stored choice.
            if (raw == null || raw.isBlank()) return null;
            try {
                // Matching is case-insensitive, so "respawn" and "RESPAWN" resolve alike. An
                // unknown name yields null instead of throwing.
                return DeathManager.RespawnChoice.valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public void saveLastChoice(UUID uuid, DeathManager.RespawnChoice choice) {
        synchronized (dataLock) {
            // A null choice removes the key.
            data.set("players." + uuid + ".last-choice", choice != null ? choice.name() : null);
            saveData();
        }
    }

    public boolean isRestorePending(UUID uuid) {
        synchronized (dataLock) { return data.getBoolean("players." + uuid + ".restore-pending", false); }
    }

    public void markRestorePending(UUID uuid, boolean pending) {
        synchronized (dataLock) {
            // False removes the key instead of storing false, and isRestorePending's false default
            // reads it back the same way.
            data.set("players." + uuid + ".restore-pending", pending ? true : null);
            saveData();
        }
    }

    /**
     * Called only while the caller holds dataLock. Save errors are logged and the in-memory state
     * is kept.
     */
    private void saveData() {
        try { data.save(dataFile); }
        catch (IOException e) { plugin.getLogger().warning("No se pudo guardar death-system.yml: " + e.getMessage()); }
    }
}
