// Stand-in for the Paper server: the server itself, its players and worlds, and the API tests drive it through.
package standin;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    final File serverDir;
    final StandInScheduler scheduler;
    final StandInPluginManager pluginManager;
    final StandInServicesManager servicesManager = new StandInServicesManager();
    final SimpleCommandMap commandMap;
    final StandInConsoleSender console;
    private final Logger logger;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Known> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> ops = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> output = new ArrayList<>();
    private final Console consoleLines = new Console(this);
    private List<String> capture;
    private volatile Thread mainThread;
    private boolean stopped;

    /** A player who has joined once: name, UUID and last location (players.txt). */
    static final class Known {
        final String name;
        final UUID uuid;
        volatile Location location;

        Known(String name, UUID uuid, Location location) { this.name = name; this.uuid = uuid; this.location = location; }
    }

    private StandInServer(File serverDir) {
        this.serverDir = serverDir;
        this.logger = new StandInLogger(this, "Minecraft", "");
        this.scheduler = new StandInScheduler(this);
        this.pluginManager = new StandInPluginManager(this);
        this.commandMap = new SimpleCommandMap(this);
        this.console = new StandInConsoleSender(this);
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new StandInWorld(this, name));
    }

    // ---- The API that tests and Main use ----

    /** Starts a server in serverDir with the given plugin jars or directories (plus every jar in serverDir/plugins) loaded and enabled. */
    public static StandInServer start(File serverDir, List<File> plugins) {
        if (Bukkit.getServer() != null) throw new IllegalStateException("A server is already running in this JVM");
        StandInServer server = new StandInServer(serverDir.getAbsoluteFile());
        server.mainThread = Thread.currentThread();
        Bukkit.setServer(server);
        try {
            Files.createDirectories(new File(server.serverDir, "plugins").toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + server.serverDir, e);
        }
        server.loadFiles();
        List<File> files = new ArrayList<>();
        for (File f : plugins) files.add(f.getAbsoluteFile());
        File[] jars = new File(server.serverDir, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            java.util.Arrays.sort(jars);
            for (File jar : jars) if (!files.contains(jar.getAbsoluteFile())) files.add(jar.getAbsoluteFile());
        }
        server.logger.info("Starting stand-in server for " + server.getVersion());
        server.pluginManager.loadPlugins(files);
        server.pluginManager.enableAll();
        server.settle(1);
        server.logger.info("Done! For help, type \"help\"");
        return server;
    }

    /** Runs one console line; returns every line printed while it ran (also printed to stdout). */
    public synchronized List<String> run(String line) {
        List<String> lines = new ArrayList<>();
        if (stopped) { lines.add("The server is stopped"); return lines; }
        // The primary thread in this stub is whichever thread last called start, run or stop, so
        // isPrimaryThread follows the caller; a real Paper server has one fixed main thread.
        mainThread = Thread.currentThread();
        synchronized (output) { capture = lines; }
        try {
            int ticks = consoleLines.execute(line);
            settle(ticks);
        } catch (IllegalArgumentException ex) {
            print("Bad console line '" + line + "': " + ex.getMessage());
            settle(1);
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Console line '" + line + "' failed", ex);
        } finally {
            synchronized (output) { capture = null; }
        }
        return lines;
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) { return new ArrayList<>(output); }
    }

    /** Disables the plugins, saves players.txt and ops.txt, and frees Bukkit for another server. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        mainThread = Thread.currentThread();
        logger.info("Stopping server");
        pluginManager.disableAll();
        scheduler.waitIdle();
        for (StandInPlayer p : new ArrayList<>(online.values())) {
            p.online = false;
            rememberLocation(p);
        }
        online.clear();
        savePlayers();
        saveOps();
        scheduler.shutdown();
        for (PluginClassLoader loader : pluginManager.loaders()) {
            try { loader.close(); } catch (IOException ignored) {}
        }
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
    }

    boolean isStopped() { return stopped; }

    /** Waits for async work, runs the given ticks (waiting after each), and waits again. */
    void settle(int ticks) {
        scheduler.waitIdle();
        for (int i = 0; i < ticks; i++) {
            tick();
            scheduler.waitIdle();
        }
    }

    private void tick() {
        scheduler.tick();
        for (StandInWorld world : worlds.values()) {
            for (Entity e : world.getEntities()) if (e instanceof StandInItemEntity item && item.pickupDelay > 0) item.pickupDelay--;
        }
        for (StandInPlayer p : new ArrayList<>(online.values())) {
            if (p.dead || !p.online || p.getGameMode() == GameMode.SPECTATOR) continue;
            for (Entity e : p.getWorld().getEntities()) {
                if (!(e instanceof StandInItemEntity item) || item.pickupDelay > 0 || item.removed) continue;
                Location l = item.getLocation();
                Location at = p.getLocation();
                double dy = l.getY() - at.getY();
                if (Math.abs(l.getX() - at.getX()) > 1.3 || Math.abs(l.getZ() - at.getZ()) > 1.3 || dy < -0.5 || dy > 2.3) continue;
                EntityPickupItemEvent event = new EntityPickupItemEvent(p);
                pluginManager.callEvent(event);
                if (event.isCancelled()) continue;
                Map<Integer, ItemStack> left = p.getInventory().addItem(item.getItemStack());
                if (left.isEmpty()) item.remove(); else item.setItemStack(left.get(0));
            }
        }
    }

    // ---- Output ----

    void print(String line) {
        synchronized (output) {
            output.add(line);
            if (capture != null) capture.add(line);
        }
        System.out.println(line);
    }

    /** Prints a component as plain text, one line per line of text, each with the prefix. */
    void print(String prefix, Component message) {
        String text = message == null ? "" : PlainTextComponentSerializer.plainText().serialize(message);
        for (String line : text.split("\n", -1)) print(prefix + line);
    }

    Logger logger() { return logger; }

    Logger newLogger(String pluginName) { return new StandInLogger(this, pluginName, "[" + pluginName + "] "); }

    StandInWorld mainWorld() { return worlds.get("world"); }

    // ---- Players ----

    static UUID offlineUUID(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    Known known(UUID uuid) { return known.get(uuid); }

    void join(String name) {
        if (getPlayerExact(name) != null) { print(name + " is already online"); return; }
        UUID uuid = offlineUUID(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(uuid);
        scheduler.runAsyncAndWait(() -> pluginManager.callEvent(pre));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[" + name + " kicked] ", pre.kickMessage());
            return;
        }
        Known before = known.get(uuid);
        Location at = before != null && before.location != null ? before.location.clone() : mainWorld().getSpawnLocation();
        StandInPlayer player = new StandInPlayer(this, name, uuid, at, before != null);
        online.put(uuid, player);
        known.put(uuid, new Known(name, uuid, at));
        // A Paper server also fires PlayerLoginEvent between AsyncPlayerPreLoginEvent and
        // PlayerJoinEvent; this stub goes straight from pre-login to join.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        // The join line is fixed text and ignores the event, while Paper broadcasts the event's
        // joinMessage(), which listeners can change or set to null.
        broadcast(Component.text(name + " joined the game", NamedTextColor.YELLOW));
    }

    void kick(StandInPlayer player, Component reason) {
        if (!player.online) return;
        // No PlayerKickEvent is fired here, so listeners cannot cancel a kick or change its
        // reason, unlike Paper, which calls that event before the player is removed.
        print("[" + player.getName() + " kicked] ", reason);
        quit(player);
    }

    void quit(StandInPlayer player) {
        if (!player.online) return;
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        online.remove(player.getUniqueId());
        rememberLocation(player);
        // The quit line is fixed text and ignores the event, while Paper broadcasts the event's
        // quitMessage(), which listeners can change or set to null.
        broadcast(Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
    }

    private void rememberLocation(StandInPlayer player) {
        known.put(player.getUniqueId(), new Known(player.getName(), player.getUniqueId(), player.getLocation()));
    }

    /** A chat line: AsyncChatEvent, then each viewer gets the rendered message. */
    void chat(StandInPlayer player, String message) {
        if (message.startsWith("/")) { playerCommand(player, message); return; }
        Set<Audience> viewers = new LinkedHashSet<>(audiences());
        AsyncChatEvent event = new AsyncChatEvent(!isPrimaryThread(), player, viewers, ChatRenderer.defaultRenderer(), Component.text(message));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
        }
    }

    /** A command typed by a player: PlayerCommandPreprocessEvent, then dispatch. */
    void playerCommand(StandInPlayer player, String line) {
        String message = line.startsWith("/") ? line : "/" + line;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        String command = event.getMessage();
        dispatchCommand(player, command.startsWith("/") ? command.substring(1) : command);
    }

    void killPlayer(StandInPlayer player) {
        if (player.dead || !player.online) return;
        player.health = 0;
        player.dead = true;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : player.getInventory().getContents()) if (s != null && !s.getType().isAir()) drops.add(s.clone());
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, Component.text(player.getName() + " died"));
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            player.dead = false;
            player.health = player.maxHealth();
            return;
        }
        player.closeInventory();
        if (!event.getKeepInventory()) player.getInventory().clear();
        Location at = player.getLocation();
        for (ItemStack drop : event.getDrops()) if (drop != null && !drop.getType().isAir()) at.getWorld().dropItemNaturally(at, drop);
        if (!event.getKeepLevel()) {
            player.setLevel(0);
            player.setExp(0);
        }
        if (event.deathMessage() != null) broadcast(event.deathMessage());
    }

    void respawn(StandInPlayer player) {
        if (!player.dead || !player.online) return;
        Location bed = player.getRespawnLocation();
        Location at = bed != null ? bed : mainWorld().getSpawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, at, PlayerRespawnEvent.RespawnReason.DEATH);
        pluginManager.callEvent(event);
        player.restore();
        player.moveTo(event.getRespawnLocation());
    }

    boolean isOp(UUID uuid) { return ops.containsKey(uuid); }

    void setOp(UUID uuid, String name, boolean value) {
        if (value) ops.put(uuid, name == null ? ops.getOrDefault(uuid, uuid.toString()) : name); else ops.remove(uuid);
    }

    // ---- Files ----

    private void loadFiles() {
        File players = new File(serverDir, "players.txt");
        File opsFile = new File(serverDir, "ops.txt");
        try {
            if (players.exists()) {
                for (String line : Files.readAllLines(players.toPath(), StandardCharsets.UTF_8)) {
                    String[] p = line.split("\t");
                    if (p.length < 2) continue;
                    Location at = null;
                    if (p.length >= 8 && worlds.containsKey(p[2])) {
                        at = new Location(worlds.get(p[2]), Double.parseDouble(p[3]), Double.parseDouble(p[4]), Double.parseDouble(p[5]),
                                Float.parseFloat(p[6]), Float.parseFloat(p[7]));
                    }
                    known.put(UUID.fromString(p[1]), new Known(p[0], UUID.fromString(p[1]), at));
                }
            }
            if (opsFile.exists()) {
                for (String line : Files.readAllLines(opsFile.toPath(), StandardCharsets.UTF_8)) {
                    String[] p = line.split("\t");
                    if (p.length >= 1 && !p[0].isBlank()) ops.put(UUID.fromString(p[0].trim()), p.length > 1 ? p[1] : p[0]);
                }
            }
        } catch (IOException | RuntimeException ex) {
            logger.log(Level.SEVERE, "Cannot read players.txt or ops.txt", ex);
        }
    }

    private void savePlayers() {
        StringBuilder out = new StringBuilder();
        synchronized (known) {
            for (Known k : known.values()) {
                out.append(k.name).append('\t').append(k.uuid);
                Location l = k.location;
                if (l != null && l.getWorld() != null) {
                    out.append('\t').append(l.getWorld().getName()).append('\t').append(l.getX()).append('\t').append(l.getY())
                            .append('\t').append(l.getZ()).append('\t').append(l.getYaw()).append('\t').append(l.getPitch());
                }
                out.append('\n');
            }
        }
        write("players.txt", out.toString());
    }

    private void saveOps() {
        StringBuilder out = new StringBuilder();
        synchronized (ops) { ops.forEach((uuid, name) -> out.append(uuid).append('\t').append(name).append('\n')); }
        write("ops.txt", out.toString());
    }

    private void write(String name, String content) {
        try {
            Files.writeString(new File(serverDir, name).toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Cannot write " + name, ex);
        }
    }

    // ---- Server ----

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.21.4-R0.1-SNAPSHOT (MC: 1.21.4, stand-in)"; }
    @Override public Logger getLogger() { return logger; }
    /**
     * Returns a snapshot taken at call time, while CraftServer returns an unmodifiable view that
     * reflects later joins and quits.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { synchronized (online) { return List.copyOf(online.values()); } }

    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) { found = p; delta = d; }
            }
        }
        return found;
    }

    @Override public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new StandInOfflinePlayer(this, name, offlineUUID(name));
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        Known k = known.get(id);
        return new StandInOfflinePlayer(this, k == null ? null : k.name, id);
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        synchronized (known) {
            for (Known k : known.values()) if (k.name.equalsIgnoreCase(name)) return new StandInOfflinePlayer(this, k.name, k.uuid);
        }
        return null;
    }

    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override public CommandMap getCommandMap() { return commandMap; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override public int broadcast(Component message) {
        int count = 0;
        // Every online player gets the message with no permission check; Paper's
        // broadcast(Component) reaches only senders holding the bukkit.broadcast.user permission.
        for (Player p : getOnlinePlayers()) { p.sendMessage(message); count++; }
        console.sendMessage(message);
        return count;
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override public List<Audience> audiences() {
        List<Audience> all = new ArrayList<>(getOnlinePlayers());
        all.add(console);
        return all;
    }
}
