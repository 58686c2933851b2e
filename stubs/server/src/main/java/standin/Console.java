// Stand-in for the Paper server: the console lines that drive players and time (see README.md, "Console lines").
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class Console {
    private final StandInServer server;

    Console(StandInServer server) { this.server = server; }

    /** Runs a line; returns how many ticks to run after it. */
    int execute(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return 0;
        if (line.startsWith("/")) { server.dispatchCommand(server.console, line.substring(1)); return 1; }
        String[] a = line.split("\\s+");
        String rest2 = rest(line, 2);
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> { if (need(a, 2, "join <player>")) server.join(a[1]); }
            case "quit" -> withPlayer(a, 2, "quit <player>", server::quit);
            case "cmd" -> withPlayer(a, 3, "cmd <player> <command line>", p -> server.playerCommand(p, rest2));
            case "chat" -> withPlayer(a, 3, "chat <player> <message>", p -> server.scheduler.runAsyncAndWait(() -> server.chat(p, rest2)));
            case "click" -> withPlayer(a, 3, "click <player> <rawSlot> [left|right|shift|shift_right]", p -> click(p, a));
            case "close" -> withPlayer(a, 2, "close <player>", p -> {
                if (p.openView == null) server.print(p.getName() + " has no inventory open"); else p.closeInventory();
            });
            case "move" -> withPlayer(a, 5, "move <player> <x> <y> <z> [world]", p -> move(p, a));
            case "die" -> withPlayer(a, 2, "die <player> [DamageCause] [killerPlayer]", p -> die(p, a));
            case "respawn" -> withPlayer(a, 2, "respawn <player>", p -> {
                if (!p.dead) { server.print(p.getName() + " is not dead"); return; }
                server.respawn(p);
                server.print(p.getName() + " respawned at " + where(p.getLocation()));
            });
            case "break" -> withPlayer(a, 5, "break <player> <x> <y> <z>", p -> breakBlock(p, a));
            case "place" -> withPlayer(a, 6, "place <player> <x> <y> <z> <material>", p -> place(p, a));
            case "drop" -> withPlayer(a, 2, "drop <player>", this::drop);
            case "give" -> withPlayer(a, 3, "give <player> <material> [amount]", p -> give(p, a));
            case "spawn" -> spawn(a);
            case "op", "deop" -> {
                if (!need(a, 2, a[0] + " <player>")) break;
                boolean op = a[0].equalsIgnoreCase("op");
                Player online = server.getPlayerExact(a[1]);
                if (online != null) online.setOp(op); else server.getOfflinePlayer(a[1]).setOp(op);
                server.print(op ? "Made " + a[1] + " a server operator" : "Made " + a[1] + " no longer a server operator");
            }
            case "perm" -> withPlayer(a, 3, "perm <player> <node> [true|false|unset]", p -> {
                String value = a.length > 3 ? a[3].toLowerCase(Locale.ROOT) : "true";
                String node = a[2].toLowerCase(Locale.ROOT);
                if (value.equals("unset")) p.perms.console.remove(node); else p.perms.console.put(node, Boolean.parseBoolean(value));
                server.print("Set " + a[2] + " to " + value + " for " + p.getName());
            });
            case "tick" -> { return a.length > 1 ? Math.max(0, Integer.parseInt(a[1])) : 1; }
            case "sleep" -> {
                if (!need(a, 2, "sleep <ms>")) break;
                try { Thread.sleep(Long.parseLong(a[1])); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            case "inv" -> withPlayer(a, 2, "inv <player> [own]", p -> inv(p, a.length > 2 && a[2].equalsIgnoreCase("own")));
            case "info" -> withPlayer(a, 2, "info <player>", this::info);
            case "players" -> {
                List<String> names = new ArrayList<>();
                for (Player p : server.getOnlinePlayers()) names.add(p.getName());
                server.print("Online players (" + names.size() + "): " + String.join(", ", names));
            }
            case "tab" -> withPlayer(a, 3, "tab <player> <partial line>", p -> {
                String partial = rest(raw.stripLeading(), 2, false);
                if (partial.startsWith("/")) partial = partial.substring(1);
                List<String> options = server.commandMap.tabComplete(p, partial);
                server.print("[" + p.getName() + " tab] " + (options == null ? "" : String.join(", ", options)));
            });
            case "console" -> { if (need(a, 2, "console <command line>")) server.dispatchCommand(server.console, line.substring(a[0].length()).strip()); }
            case "stop" -> { server.stop(); return 0; }
            default -> server.print("Unknown console line: " + a[0] + " (see README.md, \"Console lines\")");
        }
        return 1;
    }

    private static String rest(String line, int words) { return rest(line, words, true); }

    private static String rest(String line, int words, boolean strip) {
        String s = line;
        for (int i = 0; i < words; i++) {
            s = s.stripLeading();
            int space = s.indexOf(' ');
            if (space < 0) return "";
            s = s.substring(space + 1);
        }
        return strip ? s.strip() : s.stripLeading();
    }

    private boolean need(String[] a, int count, String usage) {
        if (a.length >= count) return true;
        server.print("Usage: " + usage);
        return false;
    }

    private void withPlayer(String[] a, int count, String usage, java.util.function.Consumer<StandInPlayer> action) {
        if (!need(a, count, usage)) return;
        Player p = server.getPlayerExact(a[1]);
        if (p == null) { server.print("No such player: " + a[1]); return; }
        action.accept((StandInPlayer) p);
    }

    private static String where(Location l) {
        return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ();
    }

    private World world(String[] a, int index, World fallback) {
        if (a.length <= index) return fallback;
        World w = server.getWorld(a[index]);
        if (w == null) throw new IllegalArgumentException("No such world: " + a[index]);
        return w;
    }

    private void move(StandInPlayer p, String[] a) {
        Location from = p.getLocation();
        Location to = new Location(world(a, 5, p.getWorld()), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) { server.print(p.getName() + "'s move was cancelled"); return; }
        p.moveTo(event.getTo());
    }

    private void die(StandInPlayer p, String[] a) {
        if (p.dead) { server.print(p.getName() + " is already dead"); return; }
        EntityDamageEvent.DamageCause cause = a.length > 2 ? EntityDamageEvent.DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT))
                : EntityDamageEvent.DamageCause.CUSTOM;
        Player killer = null;
        if (a.length > 3) {
            killer = server.getPlayerExact(a[3]);
            if (killer == null) { server.print("No such player: " + a[3]); return; }
        }
        EntityDamageEvent event = killer != null ? new EntityDamageByEntityEvent(killer, p, cause, p.getHealth())
                : new EntityDamageEvent(p, cause, p.getHealth());
        boolean died = p.applyDamage(event);
        if (event.isCancelled()) server.print(p.getName() + " took no damage (cancelled)");
        else if (!died) server.print(p.getName() + " survived with " + p.getHealth() + " health");
    }

    private void breakBlock(StandInPlayer p, String[] a) {
        Block block = p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
        Material type = block.getType();
        String at = block.getX() + " " + block.getY() + " " + block.getZ();
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) { server.print(p.getName() + " could not break " + type + " at " + at + " (cancelled)"); return; }
        block.setType(Material.AIR);
        server.print(p.getName() + " broke " + type + " at " + at);
    }

    private void place(StandInPlayer p, String[] a) {
        Material type = Material.matchMaterial(a[5]);
        if (type == null || !type.isBlock()) { server.print("Unknown block material: " + a[5]); return; }
        Block block = p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
        String at = block.getX() + " " + block.getY() + " " + block.getZ();
        Material before = block.getType();
        ItemStack hand = p.getInventory().getItemInMainHand();
        // The block is placed whatever the hand holds, and one item is taken from the hand only
        // when it matches; a real server places only the block the player is holding.
        boolean fromHand = hand.getType() == type;
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
            server.print(p.getName() + " could not place " + type + " at " + at + " (cancelled)");
            return;
        }
        if (fromHand && p.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
        }
        server.print(p.getName() + " placed " + type + " at " + at);
    }

    private void drop(StandInPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) { server.print(p.getName() + " has nothing in hand"); return; }
        ItemStack one = hand.clone();
        one.setAmount(1);
        if (hand.getAmount() > 1) hand.setAmount(hand.getAmount() - 1); else p.getInventory().setItemInMainHand(null);
        Item item = p.getWorld().dropItem(p.getLocation().add(0, 1.3, 0), one);
        item.setPickupDelay(40);
        PlayerDropItemEvent event = new PlayerDropItemEvent(p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            // The item returns through addItem, so it can land in another slot; the real server
            // first puts it back into the main hand.
            p.getInventory().addItem(one);
            server.print(p.getName() + "'s drop was cancelled");
            return;
        }
        server.print(p.getName() + " dropped " + one.getType() + " x1");
    }

    private void give(StandInPlayer p, String[] a) {
        Material type = Material.matchMaterial(a[2]);
        if (type == null || !type.isItem()) { server.print("Unknown item material: " + a[2]); return; }
        int amount = a.length > 3 ? Integer.parseInt(a[3]) : 1;
        Map<Integer, ItemStack> left = p.getInventory().addItem(new ItemStack(type, amount));
        int dropped = 0;
        for (ItemStack rest : left.values()) { p.getWorld().dropItem(p.getLocation(), rest); dropped += rest.getAmount(); }
        server.print("Gave " + amount + " " + type + " to " + p.getName() + (dropped > 0 ? " (" + dropped + " dropped)" : ""));
    }

    private void spawn(String[] a) {
        if (!need(a, 5, "spawn <entityType> <x> <y> <z> [world]")) return;
        EntityType type = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
        World world = world(a, 5, server.mainWorld());
        Entity entity = world.spawnEntity(new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])), type);
        server.print(entity.isValid() ? "Spawned " + type + " at " + where(entity.getLocation()) : type + " spawn was cancelled");
    }

    private void click(StandInPlayer p, String[] a) {
        StandInView view = p.openView;
        if (view == null) { server.print(p.getName() + " has no inventory open"); return; }
        int raw = Integer.parseInt(a[2]);
        if (raw != StandInView.OUTSIDE && (raw < 0 || raw >= view.countSlots())) {
            server.print("Slot " + raw + " is outside " + p.getName() + "'s inventory window");
            return;
        }
        ClickType click = switch (a.length > 3 ? a[3].toLowerCase(Locale.ROOT) : "left") {
            case "right" -> ClickType.RIGHT;
            case "shift", "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            case "left" -> ClickType.LEFT;
            default -> throw new IllegalArgumentException("Unknown click: " + a[3]);
        };
        InventoryClickEvent event = new InventoryClickEvent(view, raw, click);
        server.getPluginManager().callEvent(event);
        // A click outside the window ends here and the cursor stack is kept; in the real game an
        // outside click with an item on the cursor throws it out.
        if (event.isCancelled() || p.openView != view || raw == StandInView.OUTSIDE) return;
        ItemStack current = view.getItem(raw);
        ItemStack cursor = view.cursor;
        if (click.isShiftClick()) {
            if (current == null) return;
            Inventory other = raw < view.top.getSize() ? p.getInventory() : view.top;
            Map<Integer, ItemStack> left = other.addItem(current);
            view.setItem(raw, left.isEmpty() ? null : left.get(0));
        } else if (cursor == null) {
            if (current == null) return;
            if (click == ClickType.LEFT) {
                view.cursor = current.clone();
                view.setItem(raw, null);
            } else {
                int take = (current.getAmount() + 1) / 2;
                ItemStack half = current.clone();
                half.setAmount(take);
                view.cursor = half;
                ItemStack stays = current.clone();
                stays.setAmount(current.getAmount() - take);
                view.setItem(raw, stays);
            }
        } else if (current == null || current.isSimilar(cursor)) {
            int have = current == null ? 0 : current.getAmount();
            int move = Math.min(click == ClickType.LEFT ? cursor.getAmount() : 1, cursor.getMaxStackSize() - have);
            if (move <= 0) return;
            ItemStack placed = cursor.clone();
            placed.setAmount(have + move);
            view.setItem(raw, placed);
            cursor.setAmount(cursor.getAmount() - move);
            if (cursor.getAmount() <= 0) view.cursor = null;
        } else {
            view.setItem(raw, cursor);
            view.cursor = current.clone();
        }
    }

    private void inv(StandInPlayer p, boolean own) {
        StandInView view = p.openView;
        Inventory inventory = own || view == null ? p.getInventory() : view.top;
        String title = own || view == null ? p.getName() + "'s inventory" : PlainTextComponentSerializer.plainText().serialize(view.title());
        server.print("title: " + title);
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) server.print("slot " + i + ": " + describe(contents[i]));
        if (view != null && view.cursor != null) server.print("cursor: " + describe(view.cursor));
    }

    static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) out.append(" '").append(plain(meta.displayName())).append("'");
        if (meta != null && meta.hasLore()) out.append(" [").append(String.join("|", meta.lore().stream().map(Console::plain).toList())).append("]");
        return out.toString();
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    private void info(StandInPlayer p) {
        Location l = p.getLocation();
        for (String line : Arrays.asList(
                "location: " + where(l) + " yaw " + l.getYaw() + " pitch " + l.getPitch(),
                "world: " + l.getWorld().getName(),
                "gamemode: " + p.getGameMode(),
                "health: " + p.getHealth() + (p.dead ? " (dead)" : ""),
                "food: " + p.getFoodLevel() + " saturation: " + p.getSaturation(),
                "level: " + p.getLevel() + " exp: " + p.getExp(),
                "flying: " + p.isFlying() + " allowFlight: " + p.getAllowFlight(),
                "walkSpeed: " + p.getWalkSpeed() + " flySpeed: " + p.getFlySpeed(),
                "displayName: " + plain(p.displayName()),
                "op: " + p.isOp())) {
            server.print("[" + p.getName() + " info] " + line);
        }
    }
}
