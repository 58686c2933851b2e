// Stand-in for the Paper server: loads, enables and disables plugins; events by priority; permissions.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    List<PluginClassLoader> loaders() { return loaders; }

    private static PluginDescriptionFile describe(File file) throws Exception {
        // A directory is read as an unpacked plugin with plugin.yml at its top, which Bukkit's jar
        // loader does not accept.
        if (file.isDirectory()) {
            try (InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath())) { return new PluginDescriptionFile(in); }
        }
        try (JarFile jar = new JarFile(file)) {
            var entry = jar.getJarEntry("plugin.yml");
            if (entry == null) throw new IllegalArgumentException("Jar does not contain plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) { return new PluginDescriptionFile(in); }
        }
    }

    /** Reads each plugin.yml, orders the plugins by depend/softdepend, loads them and runs onLoad. */
    void loadPlugins(List<File> files) {
        Map<String, File> found = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        for (File file : files) {
            try {
                PluginDescriptionFile d = describe(file);
                if (descriptions.containsKey(d.getName()) || getPlugin(d.getName()) != null) {
                    server.logger().severe("Ambiguous plugin name `" + d.getName() + "' for files `" + file + "' and `" + found.get(d.getName()) + "'");
                    continue;
                }
                found.put(d.getName(), file);
                descriptions.put(d.getName(), d);
            } catch (Exception ex) {
                server.logger().log(Level.SEVERE, "Could not load '" + file + "': " + ex.getMessage());
            }
        }
        List<String> order = new ArrayList<>();
        Set<String> pending = new LinkedHashSet<>(descriptions.keySet());
        for (String name : descriptions.keySet()) {
            List<String> missing = descriptions.get(name).getDepend().stream().filter(d -> !descriptions.containsKey(d) && getPlugin(d) == null).toList();
            if (!missing.isEmpty()) {
                server.logger().severe("Could not load '" + found.get(name) + "': Unknown/missing dependency plugins: " + missing);
                pending.remove(name);
            }
        }
        // Ordering looks only at depend and softdepend, and a plugin's loadbefore list is not
        // taken into account, whereas Bukkit's manager treats it as a soft dependency of the
        // plugins it names.
        while (!pending.isEmpty()) {
            String next = null;
            for (String name : pending) {
                PluginDescriptionFile d = descriptions.get(name);
                boolean ready = d.getDepend().stream().noneMatch(pending::contains) && d.getSoftDepend().stream().noneMatch(pending::contains);
                if (ready) { next = name; break; }
            }
            if (next == null) next = pending.iterator().next();
            pending.remove(next);
            order.add(next);
        }
        List<Plugin> loaded = new ArrayList<>();
        for (String name : order) {
            PluginDescriptionFile d = descriptions.get(name);
            if (d.getDepend().stream().anyMatch(dep -> getPlugin(dep) == null)) {
                server.logger().severe("Could not load '" + found.get(name) + "': a dependency failed to load");
                continue;
            }
            try {
                File dataFolder = new File(new File(server.serverDir, "plugins"), d.getName());
                PluginClassLoader loader = new PluginClassLoader(server, found.get(name), d, dataFolder, server.newLogger(d.getName()));
                loaders.add(loader);
                Class<?> main = Class.forName(d.getMain(), true, loader);
                PluginClassLoader.LOADING.set(loader);
                JavaPlugin plugin;
                try {
                    plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
                } finally {
                    PluginClassLoader.LOADING.remove();
                }
                plugins.add(plugin);
                registerCommands(plugin, d);
                loaded.add(plugin);
            } catch (Throwable ex) {
                server.logger().log(Level.SEVERE, "Could not load '" + found.get(name) + "'", ex instanceof InvocationTargetException i ? i.getCause() : ex);
            }
        }
        for (Plugin plugin : loaded) {
            try {
                plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
                plugin.onLoad();
            } catch (Throwable ex) {
                server.logger().log(Level.SEVERE, "Error initializing " + plugin.getDescription().getFullName(), ex);
            }
        }
    }

    private void registerCommands(JavaPlugin plugin, PluginDescriptionFile d) throws ReflectiveOperationException {
        var constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        constructor.setAccessible(true);
        // Only usage, permission and aliases are copied from plugin.yml, and a command's
        // description is left unset, whereas Bukkit's command parser copies the description too.
        for (Map.Entry<String, Map<String, Object>> entry : d.getCommands().entrySet()) {
            PluginCommand command = constructor.newInstance(entry.getKey(), plugin);
            Map<String, Object> props = entry.getValue();
            if (props.get("usage") != null) command.setUsage(String.valueOf(props.get("usage")));
            if (props.get("permission") != null) command.setPermission(String.valueOf(props.get("permission")));
            if (props.get("aliases") instanceof List<?> aliases) command.setAliases(aliases.stream().map(String::valueOf).toList());
            else if (props.get("aliases") != null) command.setAliases(List.of(String.valueOf(props.get("aliases"))));
            server.getCommandMap().register(d.getName(), command);
        }
    }

    void enableAll() { for (Plugin p : plugins) enablePlugin(p); }

    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (Plugin p : reversed) disablePlugin(p);
    }

    private static void setEnabled(Plugin plugin, boolean value) throws Throwable {
        Method method = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        method.setAccessible(true);
        try {
            method.invoke(plugin, value);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        for (Permission perm : plugin.getDescription().getPermissions()) {
            try { addPermission(perm); } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Plugin " + plugin.getDescription().getFullName() + " tried to register permission '" + perm.getName() + "' but it's already registered");
            }
        }
        try {
            setEnabled(plugin, true);
        } catch (Throwable ex) {
            server.logger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            setEnabled(plugin, false);
        } catch (Throwable ex) {
            server.logger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        server.scheduler.cancelTasks(plugin);
        server.servicesManager.unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equals(name.replace(' ', '_'))) return p;
        return null;
    }

    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.logger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Here and in registerEvent a disabled plugin gets an IllegalStateException, where Bukkit
        // throws its IllegalPluginAccessException, so a catch for that type will not see this
        // failure.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) methods.addAll(List.of(c.getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            registerEvent(eventClass, listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
        }
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(method.getModifiers())) continue;
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override public synchronized Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    @Override public synchronized void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) throw new IllegalArgumentException("The permission " + name + " is already defined!");
        permissions.put(name, perm);
    }

    @Override public synchronized Set<Permission> getDefaultPermissions(boolean op) {
        Set<Permission> result = new LinkedHashSet<>();
        for (Permission p : permissions.values()) if (p.getDefault().getValue(op)) result.add(p);
        return result;
    }

    /**
     * Empty, where Bukkit's manager rebuilds its cached op and non-op default sets and has
     * subscribed senders recalculate; getDefaultPermissions here filters the registered
     * permissions on every call, so a changed default shows up on the next query.
     */
    @Override public void recalculatePermissionDefaults(Permission perm) {}
}
