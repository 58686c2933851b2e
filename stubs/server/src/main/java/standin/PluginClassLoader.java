// Stand-in for the Paper server: the class loader of one plugin; falls back to the other plugins' loaders.
package standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginClassLoader extends URLClassLoader {
    private static final List<String> SERVER_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "org.bukkit.", "io.papermc.",
            "net.kyori.", "standin.", "org.yaml.snakeyaml.", "com.google.gson.", "org.slf4j.", "org.sqlite.", "com.mysql.");

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final StandInServer server;
    private final File file;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private JavaPlugin plugin;

    PluginClassLoader(StandInServer server, File file, PluginDescriptionFile description, File dataFolder, Logger logger) throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, StandInServer.class.getClassLoader());
        this.server = server;
        this.file = file;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public Server server() { return server; }
    public File file() { return file; }
    public PluginDescriptionFile description() { return description; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public JavaPlugin plugin() { return plugin; }

    public void plugin(JavaPlugin value) {
        if (plugin != null) throw new IllegalStateException("Plugin already initialized!");
        plugin = value;
    }

    /** The plugin's own classes first (so that a copy on the class path does not win), then the other plugins', then the server's. */
    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> found = null;
        if (SERVER_PACKAGES.stream().noneMatch(name::startsWith)) {
            found = findOwn(name);
            if (found == null) {
                for (PluginClassLoader other : server.pluginManager.loaders()) {
                    if (other != this && (found = other.findOwn(name)) != null) break;
                }
            }
        }
        if (found == null) found = getParent().loadClass(name);
        if (resolve) resolveClass(found);
        return found;
    }

    Class<?> findOwn(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
