/*
 * Loads the trash GUI layout from guis/trash.yml in the plugin's data folder, or from the copy
 * bundled in the plugin jar when none is on disk, and turns the YAML into a GuiDefinition.
 */
package org.bralevan.axocore.core.module.trash.ui;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.gui.GuiDefinition;
import org.bukkit.configuration.file.YamlConfiguration;

public class TrashGUIBuilder {

    private final AxoCore plugin;

    public TrashGUIBuilder(AxoCore plugin) {
        this.plugin = plugin;
    }

    public GuiDefinition loadDefinition() {
        File externalFile = new File(plugin.getDataFolder(), "guis/trash.yml");
        YamlConfiguration config;
        // When a file exists on disk it is used as is, and the bundled resource is not read.
        if (externalFile.exists()) {
            config = YamlConfiguration.loadConfiguration(externalFile);
        } else {
            try (InputStreamReader reader = new InputStreamReader(
                    Objects.requireNonNull(plugin.getResource("guis/trash.yml")),
                    StandardCharsets.UTF_8
            )) {
                config = YamlConfiguration.loadConfiguration(reader);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Could not load bundled trash.yml", e);
                config = new YamlConfiguration();
            }
        }
        return GuiDefinition.fromConfig(config);
    }
}
