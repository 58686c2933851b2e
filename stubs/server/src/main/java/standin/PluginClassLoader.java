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

public final class PluginClassLoader extends URLClassLoader {
    private static final List<String> SERVER_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "org.bukkit.", "io.papermc.",
            "net.kyori.", "standin.", "org.yaml.snakeyaml.", "com.google.gson.", "org.slf4j.", "org.sqlite.", "com.mysql.");

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;

    PluginClassLoader(StandInServer server, File file, PluginDescriptionFile description, File dataFolder, Logger logger) throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, StandInServer.class.getClassLoader());
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public Server server() { return server; }
    public PluginDescriptionFile description() { return description; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }

    /**
     * With the system property standin.parentFirst (set by the plugin's tests, whose class path already holds every
     * plugin) all classes come from the server's loader, so the tests and the plugins share them.
     */
    private static final boolean PARENT_FIRST = Boolean.getBoolean("standin.parentFirst");

    /** The loader of the plugin whose main class is being built (its class may come from the server's loader). */
    public static final ThreadLocal<PluginClassLoader> LOADING = new ThreadLocal<>();

    /** The plugin's own classes first (so that a copy on the class path does not win), then the other plugins', then the server's. */
    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> found = null;
        if (PARENT_FIRST) {
            try {
                found = getParent().loadClass(name);
            } catch (ClassNotFoundException ignored) {
                // not on the class path: the plugin's own
            }
        }
        if (found == null && SERVER_PACKAGES.stream().noneMatch(name::startsWith)) {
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
