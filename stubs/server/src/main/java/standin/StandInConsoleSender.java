// Stand-in for the Paper server: the console as a command sender.
package standin;

import java.util.Set;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;
    final StandInPermissible perms = new StandInPermissible(() -> true);

    StandInConsoleSender(StandInServer server) { this.server = server; }

    private void show(Component message) { server.print("[console] ", message); }

    @Override public void sendMessage(String message) { show(LegacyComponentSerializer.legacySection().deserialize(message)); }
    @Override public void sendMessage(Component message) { show(message); }
    @Override public void sendMessage(Identity source, Component message, MessageType type) { show(message); }
    @Override public void sendMessage(Component message, ChatType.Bound boundChatType) { show(message); }

    @Override public void sendMessage(SignedMessage signedMessage, ChatType.Bound boundChatType) {
        show(signedMessage.unsignedContent() != null ? signedMessage.unsignedContent() : Component.text(signedMessage.message()));
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    @Override public boolean hasPermission(String name) { return perms.hasPermission(name); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return perms.getEffectivePermissions(); }
}
