/*
 * Turns a Punishment into the text players see. It builds the kick screen for bans, the
 * placeholder map used by moderation messages, and broadcasts to online players and the console.
 * Templates come from the plugin's language entries, with a built-in default for the kick screen.
 * Durations and dates are formatted by TimeUtil, with fixed words for permanent punishments.
 */
package org.bralevan.axocore.core.module.moderation;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.moderation.model.Punishment;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TimeUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PunishmentFormatter {

    private final AxoCore plugin;

    public PunishmentFormatter(AxoCore plugin) {
        this.plugin = plugin;
    }

    public Component buildBanKickComponent(Punishment p) {
        // On the kick screen, %duration% shows the time left rather than the original length,
        // because this remaining-time string is passed in as the duration.
        String durationStr = p.isPermanent() ? "Permanente" : TimeUtil.formatSeconds(plugin, p.getRemainingSeconds());
        String template = String.valueOf(plugin.lang().get("moderation.ban.kick-screen", "<red><bold>HAS SIDO BANEADO DEL SERVIDOR</bold></red>\n\n<gray>Motivo: <white>%reason%</white>\n<gray>Staff: <white>%staff%</white>\n<gray>Duracion restante: <white>%duration%</white>"));
        Map<String, String> ph = placeholders(p, durationStr);
        // Placeholders are replaced as plain text before MiniMessage parsing. The staff-written
        // reason has its tags escaped, so it shows as text instead of becoming markup.
        for (Map.Entry<String, String> entry : ph.entrySet()) {
            String value = "reason".equals(entry.getKey()) ? MiniMessage.miniMessage().escapeTags(entry.getValue()) : entry.getValue();
            template = template.replace("%" + entry.getKey() + "%", value);
        }
        return MiniMessage.miniMessage().deserialize(template);
    }

    public Map<String, String> placeholders(Punishment p) {
        // Here %duration% is the full original length, while %remaining% holds the time left.
        String durationStr = p.isPermanent() ? "Permanente" : TimeUtil.formatSeconds(plugin, p.durationSeconds());
        return placeholders(p, durationStr);
    }

    private Map<String, String> placeholders(Punishment p, String durationStr) {
        String remainingStr = p.isPermanent() ? "Permanente" : TimeUtil.formatSeconds(plugin, p.getRemainingSeconds());
        // Map.of rejects null values, so the jail field falls back to an empty string. A null
        // target name, staff name or reason would throw here.
        return Map.of(
                "player", p.targetName(),
                "staff", p.staffName(),
                "reason", p.reason(),
                "duration", durationStr,
                "remaining", remainingStr,
                "created", TimeUtil.formatDate(plugin, p.createdAt()),
                "expires", p.isPermanent() ? "Nunca" : TimeUtil.formatDate(plugin, p.expiresAt()),
                "jail", p.extraData() == null ? "" : p.extraData()
        );
    }

    public void broadcastPunishment(String type, Punishment p) {
        if (!plugin.config().moduleEnabled("moderation") || !plugin.config().moderationBroadcastPunishments()) return;
        // Timed punishments get a "temp" prefix. For example, a timed "mute" reads
        // moderation.tempmute.broadcast, while a permanent one reads moderation.mute.broadcast.
        String action = p.isPermanent() ? type : ("temp" + type);
        String key = "moderation." + action + ".broadcast";
        Map<String, String> ph = placeholders(p);
        for (Player online : Bukkit.getOnlinePlayers()) {
            MessageUtil.send(online, key, ph);
        }
        // The console receives the same broadcast so it appears in the server log.
        MessageUtil.send(Bukkit.getConsoleSender(), key, ph);
    }
}
