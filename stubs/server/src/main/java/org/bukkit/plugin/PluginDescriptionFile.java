// Stand-in for the Paper server API: what a plugin.yml says.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {
    private String name;
    private String main;
    private String version;
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private Map<?, ?> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("Invalid plugin.yml");
        name = string(map, "name");
        main = string(map, "main");
        if (name == null) throw new InvalidDescriptionException("name is not defined");
        if (main == null) throw new InvalidDescriptionException("main is not defined");
        // Bukkit also throws when the name holds characters other than letters, digits, spaces,
        // underscores, dots and hyphens; this stub only swaps spaces for underscores.
        name = name.replace(' ', '_');
        // A missing version becomes the text "null" here, whereas Bukkit throws
        // InvalidDescriptionException saying the version is not defined.
        version = String.valueOf(map.get("version"));
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> c) {
            c.forEach((k, v) -> {
                Map<String, Object> props = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) m.forEach((pk, pv) -> props.put(String.valueOf(pk), pv));
                commands.put(String.valueOf(k), props);
            });
        }
        if (map.get("permissions") instanceof Map<?, ?> p) permissions = p;
    }

    private static String string(Map<?, ?> map, String key) { return map.get(key) == null ? null : String.valueOf(map.get(key)); }

    private static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof Iterable<?> it) for (Object o : it) out.add(String.valueOf(o));
        else if (value != null) out.add(String.valueOf(value));
        return out;
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public String getFullName() { return name + " v" + version; }

    public List<Permission> getPermissions() {
        List<Permission> out = new ArrayList<>();
        permissions.forEach((k, v) -> {
            Map<?, ?> props = v instanceof Map<?, ?> m ? m : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (props.get("children") instanceof Map<?, ?> c) c.forEach((ck, cv) -> children.put(String.valueOf(ck), Boolean.TRUE.equals(cv)));
            // An unknown default text gives null here, whereas Bukkit throws
            // IllegalArgumentException; Bukkit also reads each description, which this stub passes
            // as null.
            PermissionDefault def = props.get("default") == null ? null : PermissionDefault.getByName(String.valueOf(props.get("default")));
            out.add(new Permission(String.valueOf(k), null, def, children));
        });
        return out;
    }
}
