/*
 * Wires up the chat module. It installs a ChatManager on the plugin when enabled and registers six
 * commands by name along with the chat listener. On reload, it either rebuilds or refreshes that
 * manager, and on disable it clears it.
 */
package org.bralevan.axocore.core.module.chat;

import java.util.List;

import org.bralevan.axocore.core.module.AxoModule;
import org.bralevan.axocore.core.module.ModuleContext;
import org.bralevan.axocore.core.module.chat.command.ChatToggleCommand;
import org.bralevan.axocore.core.module.chat.command.MentionToggleCommand;
import org.bralevan.axocore.core.module.chat.command.MsgCommand;
import org.bralevan.axocore.core.module.chat.command.MsgToggleCommand;
import org.bralevan.axocore.core.module.chat.command.ReplyCommand;
import org.bralevan.axocore.core.module.chat.command.SocialSpyCommand;
import org.bralevan.axocore.listener.player.PlayerChatListener;
import org.bukkit.Bukkit;

public final class ChatModule implements AxoModule {

    /**
     * These names are returned by commands() and match the names bound in registerCommands.
     */
    public static final List<String> COMMANDS = List.of("msg", "reply", "msgtoggle", "mentiontoggle",
            "chattoggle", "socialspy");

    @Override public String id() { return "chat"; }

    @Override
    public List<String> commands() { return COMMANDS; }

    @Override
    public void enable(ModuleContext context) {
        // The manager lives on the plugin, where commands and the listener reach it through
        // chat().
        context.plugin().setChatManager(new ChatManager(context.plugin()));
    }

    @Override
    public void registerCommands(ModuleContext context) {
        context.commands().register("msg", new MsgCommand(context.plugin()));
        context.commands().register("reply", new ReplyCommand(context.plugin()));
        context.commands().register("msgtoggle", new MsgToggleCommand(context.plugin()));
        context.commands().register("mentiontoggle", new MentionToggleCommand(context.plugin()));
        context.commands().register("chattoggle", new ChatToggleCommand(context.plugin()));
        context.commands().register("socialspy", new SocialSpyCommand(context.plugin()));
    }

    @Override
    public void registerListeners(ModuleContext context) {
        // Each call adds another listener instance, so this must run once per enable.
        Bukkit.getPluginManager().registerEvents(new PlayerChatListener(context.plugin()), context.plugin());
    }

    @Override
    public void reload(ModuleContext context) {
        // If the module was disabled, no manager exists, so reload builds a fresh one instead of
        // reloading.
        if (context.plugin().chat() == null) {
            enable(context);
            return;
        }
        context.plugin().chat().reload();
    }

    @Override
    public void disable(ModuleContext context) {
        // Clearing the reference makes chat() return null, which the next reload uses to
        // re-enable.
        context.plugin().setChatManager(null);
    }
}
