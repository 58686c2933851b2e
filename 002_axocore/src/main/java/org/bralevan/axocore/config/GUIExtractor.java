/*
 * Makes sure every GUI definition in a fixed list exists under guis/ in the data folder, each with
 * a matching resource path in the jar. Each file is passed to YamlResourceUpdater.sync with no
 * replacer. A missing file is copied whole; an existing one only gains keys it lacks, and its
 * current values stay.
 */
package org.bralevan.axocore.config;

import java.io.File;

import org.bralevan.axocore.AxoCore;

public final class GUIExtractor {
    private final AxoCore plugin;

    public GUIExtractor(AxoCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Adding a GUI only needs a line here whose resource exists under guis/ in the jar; otherwise
     * sync logs a warning and skips it.
     */
    public void extractAllGUIs() {
        extractGUI("trash.yml");
        extractGUI("homes/homes.yml");
        extractGUI("homes/homes-target.yml");
        extractGUI("homes/confirm.yml");
        extractGUI("homes/confirm-target.yml");
        extractGUI("kits/kits.yml");
        extractGUI("kits/main.yml");
        extractGUI("kits/premium.yml");
        extractGUI("kits/settings.yml");
        extractGUI("kits/preview.yml");
        extractGUI("kits/editor.yml");
        extractGUI("kits/position.yml");
        extractGUI("sell/sell.yml");
        extractGUI("sell/confirm.yml");
        extractGUI("invsee/inventory.yml");
        extractGUI("invsee/enderchest.yml");
        extractGUI("respawn/selector.yml");
        extractGUI("afkzone/selector.yml");
        extractGUI("afkzone/main.yml");
        extractGUI("afkzone/editor.yml");
        extractGUI("afkzone/rewards.yml");
        extractGUI("afkzone/reward-editor.yml");
        extractGUI("afkzone/reward-content.yml");
        extractGUI("afkzone/settings.yml");
        extractGUI("afkzone/confirm.yml");
        extractGUI("utility/confirm-clear.yml");
        extractGUI("economy/confirm-pay.yml");
    }

    private void extractGUI(String resourceName) {
        File guiFile = new File(plugin.getDataFolder(), "guis/" + resourceName);
        // The null replacer means existing values are never replaced, and the returned SyncResult
        // is ignored.
        YamlResourceUpdater.sync(plugin, "guis/" + resourceName, guiFile, null);
    }
}
