// Stand-in for PlaceholderAPI: the registry of expansions and the replacement of %identifier_params%.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%]+)%");

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String inner = m.group(1);
            int underscore = inner.indexOf('_');
            PlaceholderExpansion expansion = underscore <= 0 ? null : manager().getExpansion(inner.substring(0, underscore));
            String value = expansion == null ? null : expansion.onRequest(player, inner.substring(underscore + 1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String setPlaceholders(Player player, String text) { return setPlaceholders((OfflinePlayer) player, text); }

    private static LocalExpansionManager manager() { return PlaceholderAPIPlugin.getInstance().getLocalExpansionManager(); }
}
