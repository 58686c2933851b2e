/*
 * Defines the plugin's permission tree as data and loads it into the Bukkit permission manager. A
 * fixed list of nodes is built once when the class loads, each node holding a name, a description,
 * a default value and the children it grants. Registering walks that list twice. The first pass
 * creates each missing permission, or rewrites an existing one in place, and re-files its default;
 * the second pass runs only after every node is settled and refreshes the holders of each node.
 * Profile nodes chain through their children from axocore.owner down to axocore.player, and most
 * leaf nodes grant one older command-style name.
 */
package org.bralevan.axocore.core.permission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * A static-only holder with two parts: the node table sits in a constant, and a single public
 * entry point pushes it into the server. No state is kept between calls except that constant,
 * which never changes. Calling register again therefore reapplies the same definitions over
 * whatever is already registered under those names.
 */
public final class PermissionRegistry {
    /**
     * Built by createNodes during class initialization, so the list exists before register can run
     * and is never rebuilt on later calls. The list itself cannot be changed, but each Node's
     * children map is the mutable map returned by children; register never modifies it. The list
     * order is the order in which the first pass creates or updates permissions.
     */
    private static final List<Node> NODES = createNodes();

    /**
     * Private and empty, so the class cannot be instantiated. Every member is static and is
     * reached through the class name, as register is.
     */
    private PermissionRegistry() {
    }

    /**
     * Makes every node in NODES exist in the server's permission manager with the definition given
     * here, then refreshes anyone holding those nodes. The plugin argument is used only for its
     * logger. On a second call every name is already found, so each existing Permission is
     * rewritten with the same values and the log reports 0. It reads the manager through Bukkit,
     * so it needs a running server.
     */
    public static void register(AxoCore plugin) {
        // One manager reference serves both passes. All lookups, additions and default
        // recalculations go through it, so the two passes read and write the same registry.
        PluginManager pluginManager = Bukkit.getPluginManager();
        // Counts only permissions created in this call. Names that were already registered and
        // were only updated are not included, so the logged number means new nodes, not nodes
        // processed.
        int registered = 0;
        // First pass, in list order. For each node it either creates the permission or brings an
        // existing one into line with the node, and in both cases re-files its default. The
        // explicit refresh of holders waits for the second pass. That way a child declared further
        // down the list, such as axocore.admin under axocore.owner, is already complete when
        // holders are recalculated.
        for (Node node : NODES) {
            // Looks the name up in the manager; null means nothing is registered under it yet. A
            // non-null result may come from an earlier register call or from anything else that
            // registered the same name first. Either way this pass overwrites its description,
            // default and children with this node's values.
            Permission permission = pluginManager.getPermission(node.name());
            // Both branches keep one rule: after this step the registered permission carries
            // exactly this node's description, default and children, whether it was new or already
            // present.
            if (permission == null) {
                // A new Permission built straight from the node. The children map gives each
                // listed name the value true, so granting this node also grants each child. For
                // example, axocore.economy.pay carries axocore.command.pay, so a player holding
                // the first also holds the second.
                permission = new Permission(node.name(), node.description(), node.defaultValue(), node.children());
                // Adds only after the lookup returned null, so the manager is never asked to add a
                // name it already has. Once added, the permission is found again by name in the
                // second pass.
                pluginManager.addPermission(permission);
                // Incremented only here, on the create branch. Example: if 3 of the names were
                // already registered before the first call, the logged count is the list size
                // minus 3, assuming every name in the list is distinct.
                registered++;
            } else {
                // Update branch. The existing object is edited in place rather than replaced, so
                // the manager keeps returning the same Permission for this name and only its
                // contents change.
                permission.setDescription(node.description());
                // Replaces whatever default the earlier registration had. The
                // recalculatePermissionDefaults call after the branch then makes the server's
                // operator and non-operator default sets match this value. Example: a name first
                // registered with default FALSE and listed here as OP ends up among the operator
                // defaults.
                permission.setDefault(node.defaultValue());
                // Clears before copying so that children from an earlier definition that are no
                // longer in the node are dropped. Without the clear, a child removed from this
                // list would stay granted wherever the name had been registered before.
                // getChildren is the permission's live child map, which is why edits to it need
                // the holder refresh done in the second pass.
                permission.getChildren().clear();
                // Copies this node's entries, each with value true, into the now empty map, in the
                // order of the node's LinkedHashMap. A node with no children, like the
                // axocore.command.* aliases, leaves the map empty after this step.
                permission.getChildren().putAll(node.children());
            }
            // Runs for both branches. It re-files this permission in the manager's default sets
            // from its current default: OP puts it in the operator set, TRUE in both sets, and
            // FALSE in neither. In this list only axocore.player, axocore.command.player and
            // axocore.chat.player use TRUE. Those three, with the children they reach, are what a
            // player who is not an operator receives without any explicit grant.
            pluginManager.recalculatePermissionDefaults(permission);
        }
        // Second pass, run only once every node exists with its final children. Refreshing holders
        // here rather than inside the first loop means a refresh never resolves a child whose own
        // permission has not yet been created or updated in this call. For example, axocore.owner
        // comes first in the list, but its children axocore.admin and axocore.bypass.* are only
        // settled later in the first pass.
        for (Node node : NODES) {
            // Looked up again by name because the first pass keeps no references. After that pass,
            // each name in the list resolves to the object that was created or updated for it.
            Permission permission = pluginManager.getPermission(node.name());
            // Skips a name that does not resolve, so the refresh never dereferences null if a
            // permission was removed from the manager after the first pass.
            if (permission != null) {
                // Recomputes the effective permissions of every permissible attached to this node.
                // A player who already held, say, axocore.vip then sees the children set by the
                // first pass at once. Each node is refreshed on its own, so a holder reached
                // through several nodes can be recalculated more than once in a single call.
                permission.recalculatePermissibles();
            }
        }
        // Reports only the create count from the first pass; updated permissions produce no
        // message. On a first call with no names registered beforehand, the number equals the
        // count of distinct names in the list. On an immediate second call it is 0. The message
        // text is in Spanish, like the node descriptions.
        plugin.getLogger().info("Registrados " + registered + " nodos de permiso de AxoCore.");
    }

    /**
     * Builds the whole tree as data. Each entry pairs a dotted name with a description, a
     * PermissionDefault and the names it grants. Profile entries come first, followed by
     * per-feature groups, chat, moderation, protection and bypass nodes, with each group's alias
     * entries close by. A feature node usually grants one older axocore.command.* name, or in
     * moderation a shorter name such as axocore.ban. A child name need not have an entry of its
     * own: axocore.chat.color.black, for instance, appears only as a child and gets no description
     * or default from here.
     */
    private static List<Node> createNodes() {
        // Profiles chain downward: axocore.owner grants axocore.admin, which grants
        // axocore.moderator, then axocore.helper, axocore.vip and axocore.player, so each profile
        // holds every profile below it. Example: an operator gets axocore.owner through its OP
        // default, then follows admin, moderator, helper, vip and player to axocore.economy.pay,
        // and from there to axocore.command.pay. Names ending in .* are ordinary names to Bukkit
        // itself, and what each grants is its children list. For example,
        // axocore.utility.virtual.* grants seven station nodes plus axocore.command.virtual.*.
        // List.of fixes the order and rejects null entries.
        return List.of(
                node("axocore.owner", "Acceso completo a AxoCore.", PermissionDefault.OP,
                        children("axocore.admin", "axocore.chat.admin", "axocore.bypass.*", "axocore.protection.bypass")),
                node("axocore.admin", "Perfil administrativo de AxoCore.", PermissionDefault.OP,
                        children(
                                "axocore.moderator",
                                "axocore.admin.module",
                                "axocore.economy.eco.*",
                                "axocore.teleport.setspawn",
                                "axocore.teleport.setwarp",
                                "axocore.teleport.delwarp",
                                "axocore.teleport.tpahere.all",
                                "axocore.teleport.tphere.all",
                                "axocore.teleport.tpaccept.all",
                                "axocore.teleport.tpdeny.all",
                                "axocore.kit.create",
                                "axocore.kit.delete",
                                "axocore.kit.edit",
                                "axocore.kit.reset",
                                "axocore.kit.give",
                                "axocore.utility.time",
                                "axocore.utility.weather",
                                "axocore.utility.gamemode",
                                "axocore.utility.gamemode.others",
                                "axocore.utility.give",
                                "axocore.utility.give.others",
                                "axocore.utility.give.all",
                                "axocore.utility.killall",
                                "axocore.utility.announcement",
                                "axocore.utility.invsee.modify",
                                "axocore.utility.enderchest.others.modify",
                                "axocore.utility.clearinventory.all",
                                "axocore.utility.feed.all",
                                "axocore.utility.heal.all",
                                "axocore.utility.kill.all",
                                "axocore.utility.repair.all",
                                "axocore.utility.speed",
                                "axocore.utility.speed.others",
                                "axocore.utility.god",
                                "axocore.utility.god.others",
                                "axocore.command.admin"
                        )),
                node("axocore.player", "Perfil de usuario comun de AxoCore.", PermissionDefault.TRUE,
                        children(
                                "axocore.utility.msg",
                                "axocore.utility.reply",
                                "axocore.utility.msgtoggle",
                                "axocore.utility.mentiontoggle",
                                "axocore.utility.chattoggle",
                                "axocore.utility.block",
                                "axocore.utility.unblock",
                                "axocore.utility.afk",
                                "axocore.utility.announcetoggle",
                                "axocore.utility.nick",
                                "axocore.utility.ptime",
                                "axocore.utility.pweather",
                                "axocore.utility.virtual.*",
                                "axocore.economy.pay",
                                "axocore.economy.paytoggle",
                                "axocore.economy.balance",
                                "axocore.economy.sell",
                                "axocore.teleport.tpa",
                                "axocore.teleport.tpahere",
                                "axocore.teleport.tpaccept",
                                "axocore.teleport.tpdeny",
                                "axocore.teleport.tptoggle",
                                "axocore.teleport.back",
                                "axocore.teleport.spawn",
                                "axocore.teleport.warp",
                                "axocore.home.set",
                                "axocore.home.del",
                                "axocore.home.use",
                                "axocore.kit.use",
                                "axocore.command.player"
                        )),
                node("axocore.vip", "Perfil de jugador VIP.", PermissionDefault.OP,
                        children(
                                "axocore.player",
                                "axocore.utility.enderchest",
                                "axocore.utility.feed",
                                "axocore.utility.repair",
                                "axocore.utility.fly",
                                "axocore.command.vip"
                        )),
                node("axocore.helper", "Perfil de staff basico.", PermissionDefault.OP,
                        children(
                                "axocore.vip",
                                "axocore.economy.balance.others",
                                "axocore.utility.socialspy",
                                "axocore.utility.afk.notify",
                                "axocore.utility.invsee",
                                "axocore.utility.invsee.staff",
                                "axocore.teleport.tpoffline",
                                "axocore.command.helper"
                        )),
                node("axocore.moderator", "Perfil de moderacion.", PermissionDefault.OP,
                        children(
                                "axocore.helper",
                                "axocore.utility.msg.all",
                                "axocore.utility.msgtoggle.others",
                                "axocore.utility.mentiontoggle.others",
                                "axocore.utility.socialspy.others",
                                "axocore.utility.chattoggle.others",
                                "axocore.economy.paytoggle.others",
                                "axocore.teleport.tptoggle.others",
                                "axocore.utility.announcetoggle.others",
                                "axocore.utility.nick.others",
                                "axocore.home.others",
                                "axocore.home.del.others",
                                "axocore.teleport.tp",
                                "axocore.teleport.tp.others",
                                "axocore.teleport.tphere",
                                "axocore.teleport.tppos",
                                "axocore.utility.clearinventory",
                                "axocore.utility.clearinventory.others",
                                "axocore.utility.feed.others",
                                "axocore.utility.heal",
                                "axocore.utility.heal.others",
                                "axocore.utility.kill",
                                "axocore.utility.kill.others",
                                "axocore.utility.killall",
                                "axocore.utility.fly.others",
                                "axocore.utility.enderchest.others",
                                "axocore.utility.pweather.others",
                                "axocore.utility.ptime.others",
                                "axocore.moderation.ban",
                                "axocore.moderation.tempban",
                                "axocore.moderation.unban",
                                "axocore.moderation.baninfo",
                                "axocore.moderation.mute",
                                "axocore.moderation.tempmute",
                                "axocore.moderation.unmute",
                                "axocore.moderation.muteinfo",
                                "axocore.moderation.jail",
                                "axocore.moderation.unjail",
                                "axocore.moderation.jail.create",
                                "axocore.moderation.jail.delete",
                                "axocore.moderation.jail.list",
                                "axocore.moderation.jailinfo",
                                "axocore.command.moderator"
                        )),
                node("axocore.command.admin", "Alias heredado para axocore.admin.", PermissionDefault.OP, children()),
                node("axocore.command.player", "Alias heredado para axocore.player.", PermissionDefault.TRUE, children()),
                node("axocore.command.vip", "Alias heredado para axocore.vip.", PermissionDefault.OP, children()),
                node("axocore.command.helper", "Alias heredado para axocore.helper.", PermissionDefault.OP, children()),
                node("axocore.command.moderator", "Alias heredado para axocore.moderator.", PermissionDefault.OP, children()),
                node("axocore.admin.module", "Gestiona modulos de AxoCore.", PermissionDefault.FALSE,
                        children("axocore.command.module")),
                node("axocore.command.module", "Alias heredado para axocore.admin.module.", PermissionDefault.FALSE, children()),
                node("axocore.economy.eco", "Usa /eco.", PermissionDefault.FALSE, children("axocore.command.eco")),
                node("axocore.economy.eco.*", "Todos los subcomandos de economia.", PermissionDefault.FALSE,
                        children("axocore.economy.eco", "axocore.command.eco.*")),
                node("axocore.economy.pay", "Usa /pay.", PermissionDefault.FALSE, children("axocore.command.pay")),
                node("axocore.economy.paytoggle", "Activa o desactiva pagos.", PermissionDefault.FALSE,
                        children("axocore.command.paytoggle")),
                node("axocore.economy.paytoggle.others", "Activa o desactiva pagos de otros.", PermissionDefault.FALSE,
                        children("axocore.command.paytoggle.others")),
                node("axocore.economy.balance", "Consulta el balance.", PermissionDefault.FALSE,
                        children("axocore.command.balance")),
                node("axocore.economy.balance.others", "Consulta el balance de otros.", PermissionDefault.FALSE,
                        children("axocore.command.balance.others")),
                node("axocore.economy.sell", "Usa /sell.", PermissionDefault.FALSE, children("axocore.command.sell")),
                node("axocore.command.eco", "Alias heredado de /eco.", PermissionDefault.FALSE, children()),
                node("axocore.command.eco.*", "Alias heredado de /eco.*.", PermissionDefault.FALSE, children()),
                node("axocore.command.pay", "Alias heredado de /pay.", PermissionDefault.FALSE, children()),
                node("axocore.command.paytoggle", "Alias heredado de /paytoggle.", PermissionDefault.FALSE, children()),
                node("axocore.command.paytoggle.others", "Alias heredado de /paytoggle.others.", PermissionDefault.FALSE, children()),
                node("axocore.command.balance", "Alias heredado de /balance.", PermissionDefault.FALSE, children()),
                node("axocore.command.balance.others", "Alias heredado de /balance.others.", PermissionDefault.FALSE, children()),
                node("axocore.command.sell", "Alias heredado de /sell.", PermissionDefault.FALSE, children()),
                node("axocore.teleport.tp", "Usa /tp.", PermissionDefault.FALSE, children("axocore.command.tp")),
                node("axocore.teleport.tp.others", "Teletransporta a otros jugadores o a coordenadas.", PermissionDefault.FALSE,
                        children("axocore.command.tp.others")),
                node("axocore.teleport.tpa", "Usa /tpa.", PermissionDefault.FALSE, children("axocore.command.tpa")),
                node("axocore.teleport.tpahere", "Usa /tpahere.", PermissionDefault.FALSE, children("axocore.command.tpahere")),
                node("axocore.teleport.tpahere.all", "Usa /tpahere @a.", PermissionDefault.FALSE,
                        children("axocore.command.tpahere.all")),
                node("axocore.teleport.tpaccept", "Usa /tpaccept.", PermissionDefault.FALSE,
                        children("axocore.command.tpaccept")),
                node("axocore.teleport.tpaccept.all", "Acepta todas las solicitudes.", PermissionDefault.FALSE,
                        children("axocore.command.tpaccept.all")),
                node("axocore.teleport.tpdeny", "Usa /tpdeny.", PermissionDefault.FALSE, children("axocore.command.tpdeny")),
                node("axocore.teleport.tpdeny.all", "Rechaza todas las solicitudes.", PermissionDefault.FALSE,
                        children("axocore.command.tpdeny.all")),
                node("axocore.teleport.tptoggle", "Activa o desactiva teletransportes.", PermissionDefault.FALSE,
                        children("axocore.command.tptoggle")),
                node("axocore.teleport.tptoggle.others", "Activa o desactiva teletransportes de otros.", PermissionDefault.FALSE,
                        children("axocore.command.tptoggle.others")),
                node("axocore.teleport.tphere", "Usa /tphere.", PermissionDefault.FALSE, children("axocore.command.tphere")),
                node("axocore.teleport.tphere.all", "Usa /tphere @a.", PermissionDefault.FALSE,
                        children("axocore.command.tphere.all")),
                node("axocore.teleport.tppos", "Usa /tppos.", PermissionDefault.FALSE, children("axocore.command.tppos")),
                node("axocore.teleport.tpoffline", "Usa /tpoffline.", PermissionDefault.FALSE, children("axocore.command.tpoffline")),
                node("axocore.teleport.back", "Usa /back.", PermissionDefault.FALSE, children("axocore.command.back")),
                node("axocore.teleport.spawn", "Usa /spawn.", PermissionDefault.FALSE, children("axocore.command.spawn")),
                node("axocore.teleport.setspawn", "Usa /setspawn.", PermissionDefault.FALSE, children("axocore.command.setspawn")),
                node("axocore.teleport.warp", "Usa /warp.", PermissionDefault.FALSE, children("axocore.command.warp")),
                node("axocore.teleport.warp.*", "Todos los warps.", PermissionDefault.FALSE, children("axocore.command.warp.*")),
                node("axocore.teleport.setwarp", "Usa /setwarp.", PermissionDefault.FALSE, children("axocore.command.setwarp")),
                node("axocore.teleport.delwarp", "Usa /delwarp.", PermissionDefault.FALSE, children("axocore.command.delwarp")),
                node("axocore.command.tp", "Alias heredado de /tp.", PermissionDefault.FALSE, children()),
                node("axocore.command.tp.others", "Alias heredado de /tp.others.", PermissionDefault.FALSE, children()),
                node("axocore.command.tpa", "Alias heredado de /tpa.", PermissionDefault.FALSE, children()),
                node("axocore.command.tpahere", "Alias heredado de /tpahere.", PermissionDefault.FALSE, children()),
                node("axocore.command.tpahere.all", "Alias heredado de /tpahere.all.", PermissionDefault.FALSE, children()),
                node("axocore.command.tpaccept", "Alias heredado de /tpaccept.", PermissionDefault.FALSE, children()),
                node("axocore.command.tpaccept.all", "Alias heredado de /tpaccept.all.", PermissionDefault.FALSE, children()),
                node("axocore.command.tpdeny", "Alias heredado de /tpdeny.", PermissionDefault.FALSE, children()),
                node("axocore.command.tpdeny.all", "Alias heredado de /tpdeny.all.", PermissionDefault.FALSE, children()),
                node("axocore.command.tptoggle", "Alias heredado de /tptoggle.", PermissionDefault.FALSE, children()),
                node("axocore.command.tptoggle.others", "Alias heredado de /tptoggle.others.", PermissionDefault.FALSE, children()),
                node("axocore.command.tphere", "Alias heredado de /tphere.", PermissionDefault.FALSE, children()),
                node("axocore.command.tphere.all", "Alias heredado de /tphere.all.", PermissionDefault.FALSE, children()),
                node("axocore.command.tppos", "Alias heredado de /tppos.", PermissionDefault.FALSE, children()),
                node("axocore.command.tpoffline", "Alias heredado de /tpoffline.", PermissionDefault.FALSE, children()),
                node("axocore.command.back", "Alias heredado de /back.", PermissionDefault.FALSE, children()),
                node("axocore.command.spawn", "Alias heredado de /spawn.", PermissionDefault.FALSE, children()),
                node("axocore.command.setspawn", "Alias heredado de /setspawn.", PermissionDefault.FALSE, children()),
                node("axocore.command.warp", "Alias heredado de /warp.", PermissionDefault.FALSE, children()),
                node("axocore.command.warp.*", "Alias heredado de /warp.*.", PermissionDefault.FALSE, children()),
                node("axocore.command.setwarp", "Alias heredado de /setwarp.", PermissionDefault.FALSE, children()),
                node("axocore.command.delwarp", "Alias heredado de /delwarp.", PermissionDefault.FALSE, children()),
                node("axocore.home.use", "Usa /home.", PermissionDefault.FALSE, children("axocore.command.home")),
                node("axocore.home.set", "Usa /sethome.", PermissionDefault.FALSE, children("axocore.command.sethome")),
                node("axocore.home.del", "Usa /delhome.", PermissionDefault.FALSE, children("axocore.command.delhome")),
                node("axocore.home.others", "Visita casas de otros.", PermissionDefault.FALSE,
                        children("axocore.command.home.others")),
                node("axocore.home.del.others", "Elimina casas de otros.", PermissionDefault.FALSE,
                        children("axocore.command.delhome.others")),
                node("axocore.command.home", "Alias heredado de /home.", PermissionDefault.FALSE, children()),
                node("axocore.command.sethome", "Alias heredado de /sethome.", PermissionDefault.FALSE, children()),
                node("axocore.command.delhome", "Alias heredado de /delhome.", PermissionDefault.FALSE, children()),
                node("axocore.command.home.others", "Alias heredado de /home.others.", PermissionDefault.FALSE, children()),
                node("axocore.command.delhome.others", "Alias heredado de /delhome.others.", PermissionDefault.FALSE, children()),
                node("axocore.kit.use", "Usa /kit.", PermissionDefault.FALSE, children("axocore.command.kit")),
                node("axocore.kit.use.*", "Acceso a reclamar todos los kits con axocore.kit.use.<kit>.", PermissionDefault.FALSE,
                        children("axocore.kit.all", "axocore.command.kit.*")),
                node("axocore.kit.give", "Entrega kits a jugadores con /kit give.", PermissionDefault.FALSE,
                        children("axocore.command.givekit")),
                node("axocore.kit.create", "Usa /createkit o /kit create.", PermissionDefault.FALSE,
                        children("axocore.command.createkit")),
                node("axocore.kit.delete", "Usa /delkit o /kit delete.", PermissionDefault.FALSE,
                        children("axocore.command.delkit", "axocore.command.deletekit")),
                node("axocore.kit.edit", "Usa /editkit o /kit edit.", PermissionDefault.FALSE,
                        children("axocore.command.editkit")),
                node("axocore.kit.reset", "Reinicia cooldowns y usos de kits.", PermissionDefault.FALSE,
                        children("axocore.command.kit.reset")),
                node("axocore.kit.all", "Acceso a todos los kits.", PermissionDefault.FALSE,
                        children("axocore.command.kit.*", "axocore.kit.*")),
                node("axocore.command.kit", "Alias heredado de /kit.", PermissionDefault.FALSE, children()),
                node("axocore.command.createkit", "Alias heredado de /createkit.", PermissionDefault.FALSE, children()),
                node("axocore.command.delkit", "Alias heredado de /delkit.", PermissionDefault.FALSE, children()),
                node("axocore.command.deletekit", "Alias heredado de /deletekit.", PermissionDefault.FALSE, children()),
                node("axocore.command.editkit", "Alias heredado de /editkit.", PermissionDefault.FALSE, children()),
                node("axocore.command.kit.reset", "Alias heredado de /kit reset.", PermissionDefault.FALSE, children()),
                node("axocore.command.kit.*", "Alias heredado de /kit.*.", PermissionDefault.FALSE, children()),
                node("axocore.utility.msg", "Usa /msg.", PermissionDefault.FALSE, children("axocore.command.msg")),
                node("axocore.utility.msg.all", "Envia mensajes a todos.", PermissionDefault.FALSE,
                        children("axocore.command.msg.all")),
                node("axocore.utility.reply", "Usa /reply.", PermissionDefault.FALSE, children("axocore.command.reply")),
                node("axocore.utility.msgtoggle", "Activa o desactiva mensajes privados.", PermissionDefault.FALSE,
                        children("axocore.command.msgtoggle")),
                node("axocore.utility.msgtoggle.others", "Activa o desactiva mensajes privados de otros.", PermissionDefault.FALSE,
                        children("axocore.command.msgtoggle.others")),
                node("axocore.utility.mentiontoggle", "Activa o desactiva menciones.", PermissionDefault.FALSE,
                        children("axocore.command.mentiontoggle")),
                node("axocore.utility.mentiontoggle.others", "Activa o desactiva menciones de otros.", PermissionDefault.FALSE,
                        children("axocore.command.mentiontoggle.others")),
                node("axocore.utility.socialspy", "Activa o desactiva espia social.", PermissionDefault.FALSE,
                        children("axocore.command.socialspy")),
                node("axocore.utility.socialspy.others", "Activa o desactiva espia social de otros.", PermissionDefault.FALSE,
                        children("axocore.command.socialspy.others")),
                node("axocore.utility.chattoggle", "Activa o desactiva el chat.", PermissionDefault.FALSE,
                        children("axocore.command.chattoggle")),
                node("axocore.utility.chattoggle.others", "Activa o desactiva el chat de otros.", PermissionDefault.FALSE,
                        children("axocore.command.chattoggle.others")),
                node("axocore.utility.block", "Bloquea a un jugador.", PermissionDefault.FALSE,
                        children("axocore.command.block")),
                node("axocore.utility.unblock", "Desbloquea a un jugador.", PermissionDefault.FALSE,
                        children("axocore.command.unblock")),
                node("axocore.utility.afk", "Usa /afk.", PermissionDefault.FALSE, children("axocore.command.afk")),
                node("axocore.utility.afk.notify", "Alertas AFK.", PermissionDefault.FALSE,
                        children("axocore.command.afk.notify")),
                node("axocore.utility.clearinventory", "Usa /clearinventory.", PermissionDefault.FALSE,
                        children("axocore.command.clearinventory")),
                node("axocore.utility.clearinventory.others", "Limpia el inventario de otros.", PermissionDefault.FALSE,
                        children("axocore.command.clearinventory.others")),
                node("axocore.utility.clearinventory.all", "Limpia todos los inventarios.", PermissionDefault.FALSE,
                        children("axocore.command.clearinventory.all")),
                node("axocore.utility.feed", "Usa /feed.", PermissionDefault.FALSE, children("axocore.command.feed")),
                node("axocore.utility.feed.others", "Alimenta a otros.", PermissionDefault.FALSE,
                        children("axocore.command.feed.others")),
                node("axocore.utility.feed.all", "Alimenta a todos.", PermissionDefault.FALSE,
                        children("axocore.command.feed.all")),
                node("axocore.utility.heal", "Usa /heal.", PermissionDefault.FALSE, children("axocore.command.heal")),
                node("axocore.utility.heal.others", "Cura a otros.", PermissionDefault.FALSE,
                        children("axocore.command.heal.others")),
                node("axocore.utility.heal.all", "Cura a todos.", PermissionDefault.FALSE,
                        children("axocore.command.heal.all")),
                node("axocore.utility.kill", "Usa /kill.", PermissionDefault.FALSE, children("axocore.command.kill")),
                node("axocore.utility.kill.others", "Elimina a otros.", PermissionDefault.FALSE,
                        children("axocore.command.kill.others")),
                node("axocore.utility.kill.all", "Elimina a todos.", PermissionDefault.FALSE,
                        children("axocore.command.kill.all")),
                node("axocore.utility.killall", "Usa /killall.", PermissionDefault.FALSE,
                        children("axocore.command.killall")),
                node("axocore.utility.time", "Usa /time.", PermissionDefault.FALSE, children("axocore.command.time")),
                node("axocore.utility.weather", "Usa /weather.", PermissionDefault.FALSE, children("axocore.command.weather")),
                node("axocore.utility.ptime", "Usa /ptime.", PermissionDefault.FALSE, children("axocore.command.ptime")),
                node("axocore.utility.ptime.others", "Define el /ptime de otros.", PermissionDefault.FALSE,
                        children("axocore.command.ptime.others")),
                node("axocore.utility.pweather", "Usa /pweather.", PermissionDefault.FALSE,
                        children("axocore.command.pweather")),
                node("axocore.utility.pweather.others", "Define el /pweather de otros.", PermissionDefault.FALSE,
                        children("axocore.command.pweather.others")),
                node("axocore.utility.fly", "Usa /fly.", PermissionDefault.FALSE, children("axocore.command.fly")),
                node("axocore.utility.fly.others", "Vuelo para otros.", PermissionDefault.FALSE,
                        children("axocore.command.fly.others")),
                node("axocore.utility.god", "Usa /god.", PermissionDefault.FALSE, children("axocore.command.god")),
                node("axocore.utility.god.others", "Modo dios para otros.", PermissionDefault.FALSE,
                        children("axocore.command.god.others")),
                node("axocore.utility.speed", "Usa /speed.", PermissionDefault.FALSE, children("axocore.command.speed")),
                node("axocore.utility.speed.others", "Velocidad para otros.", PermissionDefault.FALSE,
                        children("axocore.command.speed.others")),
                node("axocore.utility.repair", "Usa /repair.", PermissionDefault.FALSE, children("axocore.command.repair")),
                node("axocore.utility.repair.all", "Repara todo.", PermissionDefault.FALSE,
                        children("axocore.command.repair.all")),
                node("axocore.utility.give", "Usa /give.", PermissionDefault.FALSE, children("axocore.command.give")),
                node("axocore.utility.give.others", "Entrega items a otros.", PermissionDefault.FALSE,
                        children("axocore.command.give.others")),
                node("axocore.utility.give.all", "Entrega items a todos.", PermissionDefault.FALSE,
                        children("axocore.command.give.all")),
                node("axocore.utility.enderchest", "Abre el cofre de Ender.", PermissionDefault.FALSE,
                        children("axocore.command.enderchest")),
                node("axocore.utility.enderchest.others", "Abre el cofre de Ender de otros.", PermissionDefault.FALSE,
                        children("axocore.command.enderchest.others")),
                node("axocore.utility.enderchest.others.modify", "Modifica el cofre de Ender de otros.", PermissionDefault.FALSE,
                        children("axocore.command.enderchest.others.modify")),
                node("axocore.utility.invsee", "Usa /invsee.", PermissionDefault.FALSE,
                        children("axocore.command.invsee")),
                node("axocore.utility.invsee.staff", "Ve informacion de invsee solo para staff.", PermissionDefault.FALSE,
                        children("axocore.command.invsee.staff")),
                node("axocore.utility.invsee.modify", "Modifica inventarios con invsee.", PermissionDefault.FALSE,
                        children("axocore.command.invsee.modify")),
                node("axocore.utility.gamemode", "Define el modo de juego.", PermissionDefault.FALSE,
                        children("axocore.command.gamemode")),
                node("axocore.utility.gamemode.others", "Define el modo de juego de otros.", PermissionDefault.FALSE,
                        children("axocore.command.gamemode.others")),
                node("axocore.utility.virtual.*", "Acceso a todas las estaciones de trabajo virtuales.",
                        PermissionDefault.FALSE,
                        children(
                                "axocore.utility.virtual.craftingtable",
                                "axocore.utility.virtual.anvil",
                                "axocore.utility.virtual.cartography",
                                "axocore.utility.virtual.loom",
                                "axocore.utility.virtual.smithingtable",
                                "axocore.utility.virtual.stonecutter",
                                "axocore.utility.virtual.grindstone",
                                "axocore.command.virtual.*"
                        )),
                node("axocore.utility.virtual.craftingtable", "Usa /craftingtable.", PermissionDefault.FALSE,
                        children("axocore.command.virtual.craftingtable")),
                node("axocore.utility.virtual.anvil", "Usa /anvil.", PermissionDefault.FALSE,
                        children("axocore.command.virtual.anvil")),
                node("axocore.utility.virtual.cartography", "Usa /cartography.", PermissionDefault.FALSE,
                        children("axocore.command.virtual.cartography")),
                node("axocore.utility.virtual.loom", "Usa /loom.", PermissionDefault.FALSE,
                        children("axocore.command.virtual.loom")),
                node("axocore.utility.virtual.smithingtable", "Usa /smithingtable.", PermissionDefault.FALSE,
                        children("axocore.command.virtual.smithingtable")),
                node("axocore.utility.virtual.stonecutter", "Usa /stonecutter.", PermissionDefault.FALSE,
                        children("axocore.command.virtual.stonecutter")),
                node("axocore.utility.virtual.grindstone", "Usa /grindstone.", PermissionDefault.FALSE,
                        children("axocore.command.virtual.grindstone")),
                node("axocore.utility.announcement", "Usa /announcements.", PermissionDefault.FALSE,
                        children("axocore.command.announcement")),
                node("axocore.utility.announcetoggle", "Usa /announcetoggle.", PermissionDefault.FALSE,
                        children("axocore.command.announcetoggle")),
                node("axocore.utility.announcetoggle.others", "Activa o desactiva anuncios de otros.", PermissionDefault.FALSE,
                        children("axocore.command.announcetoggle.others")),
                node("axocore.utility.nick", "Usa /nick.", PermissionDefault.FALSE, children("axocore.command.nick")),
                node("axocore.utility.nick.others", "Define apodos de otros.", PermissionDefault.FALSE,
                        children("axocore.command.nick.others")),
                node("axocore.utility.trash", "Usa /trash.", PermissionDefault.FALSE, children("axocore.command.trash")),
                node("axocore.command.msg", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.msg.all", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.reply", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.msgtoggle", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.msgtoggle.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.mentiontoggle", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.mentiontoggle.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.socialspy", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.socialspy.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.chattoggle", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.chattoggle.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.block", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.unblock", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.afk", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.afk.notify", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.clearinventory", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.clearinventory.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.clearinventory.all", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.feed", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.feed.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.feed.all", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.heal", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.heal.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.heal.all", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.kill", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.kill.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.kill.all", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.killall", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.time", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.weather", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.ptime", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.ptime.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.pweather", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.pweather.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.fly", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.fly.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.god", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.god.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.speed", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.speed.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.repair", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.repair.all", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.give", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.give.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.give.all", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.enderchest", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.enderchest.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.enderchest.others.modify", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.invsee", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.invsee.staff", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.invsee.modify", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.gamemode", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.gamemode.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.virtual.*", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.virtual.craftingtable", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.virtual.anvil", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.virtual.cartography", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.virtual.loom", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.virtual.smithingtable", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.virtual.stonecutter", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.virtual.grindstone", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.announcement", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.announcetoggle", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.announcetoggle.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.nick", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.command.nick.others", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.chat.player", "Funciones comunes de chat.", PermissionDefault.TRUE,
                        children("axocore.chat.mention")),
                node("axocore.chat.vip", "Funciones adicionales de chat para jugadores de confianza.", PermissionDefault.OP,
                        children("axocore.chat.player", "axocore.chat.link", "axocore.chat.display.*")),
                node("axocore.chat.admin", "Acceso completo al formato de chat.", PermissionDefault.OP,
                        children("axocore.chat.vip", "axocore.chat.color", "axocore.chat.format")),
                node("axocore.chat.link", "Enlaces clicables.", PermissionDefault.FALSE, children()),
                node("axocore.chat.display.*", "Todas las etiquetas de visualizacion.", PermissionDefault.FALSE,
                        children(
                                "axocore.chat.display.show-item",
                                "axocore.chat.display.balance-tag",
                                "axocore.chat.display.playtime-tag"
                        )),
                node("axocore.chat.display.show-item", "Usa la etiqueta de item en chat.", PermissionDefault.FALSE, children()),
                node("axocore.chat.display.balance-tag", "Usa la etiqueta de balance en chat.", PermissionDefault.FALSE, children()),
                node("axocore.chat.display.playtime-tag", "Usa la etiqueta de tiempo jugado en chat.", PermissionDefault.FALSE, children()),
                node("axocore.chat.mention", "Menciona jugadores.", PermissionDefault.FALSE, children()),
                node("axocore.chat.color", "Todos los colores de chat.", PermissionDefault.FALSE, children("axocore.chat.color.*")),
                node("axocore.chat.color.*", "Todas las etiquetas de color.", PermissionDefault.FALSE,
                        children(
                                "axocore.chat.color.black",
                                "axocore.chat.color.dark_blue",
                                "axocore.chat.color.dark_green",
                                "axocore.chat.color.dark_aqua",
                                "axocore.chat.color.dark_red",
                                "axocore.chat.color.dark_purple",
                                "axocore.chat.color.gold",
                                "axocore.chat.color.gray",
                                "axocore.chat.color.dark_gray",
                                "axocore.chat.color.blue",
                                "axocore.chat.color.green",
                                "axocore.chat.color.aqua",
                                "axocore.chat.color.red",
                                "axocore.chat.color.light_purple",
                                "axocore.chat.color.yellow",
                                "axocore.chat.color.white",
                                "axocore.chat.color.hex",
                                "axocore.chat.color.0",
                                "axocore.chat.color.1",
                                "axocore.chat.color.2",
                                "axocore.chat.color.3",
                                "axocore.chat.color.4",
                                "axocore.chat.color.5",
                                "axocore.chat.color.6",
                                "axocore.chat.color.7",
                                "axocore.chat.color.8",
                                "axocore.chat.color.9",
                                "axocore.chat.color.a",
                                "axocore.chat.color.b",
                                "axocore.chat.color.c",
                                "axocore.chat.color.d",
                                "axocore.chat.color.e",
                                "axocore.chat.color.f"
                        )),
                node("axocore.chat.format", "Todos los formatos de chat.", PermissionDefault.FALSE, children("axocore.chat.format.*")),
                node("axocore.chat.format.*", "Todas las etiquetas de formato.", PermissionDefault.FALSE,
                        children(
                                "axocore.chat.format.bold",
                                "axocore.chat.format.italic",
                                "axocore.chat.format.underlined",
                                "axocore.chat.format.strikethrough",
                                "axocore.chat.format.obfuscated",
                                "axocore.chat.format.rainbow",
                                "axocore.chat.format.k",
                                "axocore.chat.format.l",
                                "axocore.chat.format.m",
                                "axocore.chat.format.n",
                                "axocore.chat.format.o",
                                "axocore.chat.format.r"
                        )),
                node("axocore.moderation.ban", "Usa /ban.", PermissionDefault.FALSE, children("axocore.ban")),
                node("axocore.moderation.tempban", "Usa /tempban.", PermissionDefault.FALSE, children("axocore.tempban")),
                node("axocore.moderation.unban", "Usa /unban.", PermissionDefault.FALSE, children("axocore.unban")),
                node("axocore.moderation.baninfo", "Usa /baninfo.", PermissionDefault.FALSE, children("axocore.baninfo")),
                node("axocore.moderation.mute", "Usa /mute.", PermissionDefault.FALSE, children("axocore.mute")),
                node("axocore.moderation.tempmute", "Usa /tempmute.", PermissionDefault.FALSE, children("axocore.tempmute")),
                node("axocore.moderation.unmute", "Usa /unmute.", PermissionDefault.FALSE, children("axocore.unmute")),
                node("axocore.moderation.muteinfo", "Usa /muteinfo.", PermissionDefault.FALSE, children("axocore.muteinfo")),
                node("axocore.moderation.jail", "Usa /jail.", PermissionDefault.FALSE, children("axocore.jail")),
                node("axocore.moderation.unjail", "Usa /unjail.", PermissionDefault.FALSE, children("axocore.unjail")),
                node("axocore.moderation.jail.create", "Crea carceles con /jail create.", PermissionDefault.FALSE,
                        children("axocore.jail.create")),
                node("axocore.moderation.jail.delete", "Elimina carceles con /jail delete.", PermissionDefault.FALSE,
                        children("axocore.jail.delete")),
                node("axocore.moderation.jail.list", "Lista carceles con /jail list.", PermissionDefault.FALSE,
                        children("axocore.jail.list")),
                node("axocore.moderation.jailinfo", "Usa /jailinfo.", PermissionDefault.FALSE, children("axocore.jailinfo")),
                node("axocore.moderation.bypass.ban", "Inmune a ser baneado.", PermissionDefault.FALSE, children("axocore.ban.bypass")),
                node("axocore.moderation.bypass.mute", "Inmune a ser silenciado.", PermissionDefault.FALSE, children("axocore.mute.bypass")),
                node("axocore.moderation.bypass.jail", "Inmune a ser encarcelado.", PermissionDefault.FALSE, children("axocore.jail.bypass")),
                node("axocore.ban", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.tempban", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.unban", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.baninfo", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.mute", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.tempmute", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.unmute", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.muteinfo", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.jail", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.unjail", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.jail.create", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.jail.delete", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.jail.list", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.jailinfo", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.ban.bypass", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.mute.bypass", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.jail.bypass", "Alias heredado.", PermissionDefault.FALSE, children()),
                node("axocore.protection.bypass", "Omite todas las protecciones de mundos.", PermissionDefault.FALSE, children()),
                node("axocore.protection.build.bypass", "Omite restricciones de construccion en mundos protegidos.", PermissionDefault.FALSE, children()),
                node("axocore.protection.interact.bypass", "Omite restricciones de interaccion en mundos protegidos.", PermissionDefault.FALSE, children()),
                node("axocore.protection.fire.bypass", "Omite restricciones de fuego en mundos protegidos.", PermissionDefault.FALSE, children()),
                node("axocore.protection.explosion.bypass", "Omite restricciones de explosiones en mundos protegidos.", PermissionDefault.FALSE, children()),
                node("axocore.protection.entitytarget.bypass", "Omite el bloqueo de objetivo de entidades en mundos protegidos.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.*", "Todos los permisos de bypass de AxoCore.", PermissionDefault.OP,
                        children(
                                "axocore.bypass.chat.cooldown",
                                "axocore.bypass.chat.toggle",
                                "axocore.bypass.command.*",
                                "axocore.bypass.block",
                                "axocore.bypass.pay.toggle",
                                "axocore.bypass.teleport.toggle",
                                "axocore.bypass.teleport.countdown",
                                "axocore.bypass.block.limit.*",
                                "axocore.bypass.home.limit.*",
                                "axocore.bypass.home.worlds",
                                "axocore.bypass.item-world-restrictions",
                                "axocore.bypass.kit.cooldown",
                                "axocore.bypass.kit.onetime",
                                "axocore.protection.bypass",
                                "axocore.protection.build.bypass",
                                "axocore.protection.interact.bypass",
                                "axocore.protection.fire.bypass",
                                "axocore.protection.explosion.bypass",
                                "axocore.protection.entitytarget.bypass"
                        )),
                node("axocore.bypass.chat.cooldown", "Sin enfriamiento de chat.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.chat.toggle", "Omite toggles de mensajes privados.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.command.*", "Omite todos los enfriamientos de comandos.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.block", "Omite bloqueos.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.pay.toggle", "Omite el toggle de pagos.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.teleport.toggle", "Omite el toggle de teletransporte.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.teleport.countdown", "Sin espera previa de teletransporte.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.block.limit.*", "Sin limite de bloqueos.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.home.limit.*", "Sin limite de casas.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.home.worlds", "Casas en cualquier mundo.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.item-world-restrictions", "Omite restricciones de items por mundo.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.kit.cooldown", "Sin enfriamiento de kits.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.kit.onetime", "Kits de un uso ilimitados.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.payconfirm", "Omite el menu de confirmacion de pagos /pay.", PermissionDefault.FALSE, children()),
                node("axocore.bypass.clearconfirm", "Omite el menu de confirmacion de vaciar inventario /clear.", PermissionDefault.FALSE, children())
        );
    }

    /**
     * Thin factory that keeps each list entry to one short call. It passes its arguments to the
     * Node record unchanged and checks nothing, so any null or malformed value goes on to register
     * as is. A name listed here twice would appear twice in NODES; register would then update the
     * same Permission a second time, with the later entry's values winning.
     */
    private static Node node(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        return new Node(name, description, defaultValue, children);
    }

    /**
     * Turns a list of names into a grant map in which every name maps to true, the value Bukkit
     * reads as granting the child rather than negating it. Calling it with no arguments gives an
     * empty map, which is how alias and leaf entries declare that they grant nothing. Example:
     * children("a", "b", "a") yields two entries, a then b.
     */
    private static Map<String, Boolean> children(String... permissions) {
        // A LinkedHashMap keeps the children in the order they were written when register passes
        // or copies them. A fresh map for each call means no two nodes share one child map.
        Map<String, Boolean> children = new LinkedHashMap<>();
        // The varargs array comes from the literal calls in createNodes and is never null there. A
        // call with no names gives an empty array, and the loop does nothing.
        for (String permission : permissions) {
            // A plain put, so a repeated name just writes the same true value again. Duplicates
            // collapse into one entry, which keeps the position of the name's first appearance,
            // because re-inserting a key does not move it in a LinkedHashMap.
            children.put(permission, true);
        }
        // Returned mutable and unwrapped. The Node record holds this same map, and register reads
        // it either as a constructor argument or through putAll.
        return children;
    }

    /**
     * Carrier for one permission definition, whose components cannot be reassigned. They match
     * what register needs for the Permission constructor and for the setters in its update branch.
     * The record does not copy or wrap children, so the stored map is the one children built.
     * Being private, it is visible only inside this class.
     */
    private record Node(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
    }
}
