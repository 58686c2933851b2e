package org.bralevan.axocore.core.text

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bukkit.entity.Player

/**
 * Extensions para facilitar el uso de Components.
 */

/** Convierte String a Component soportando MiniMessage + Legacy */
fun String.asComponent(vararg resolvers: TagResolver): Component = Text.parse(this, *resolvers)

/** Convierte lista de strings a lista de components */
fun List<String>.asComponents(vararg resolvers: TagResolver): List<Component> =
    Text.parseList(this, *resolvers)

/** Envía un mensaje parseado al destinatario (Player, CommandSender o Audience) */
fun Audience.sendMsg(message: String, vararg resolvers: TagResolver) {
    // A null audience cannot reach this; an empty message sends nothing.
    Text.send(this, message, *resolvers)
}

/** ActionBar con Component */
fun Player.sendAction(message: String, vararg resolvers: TagResolver) {
    Text.sendActionBar(this, message, *resolvers)
}

/** Envía Title/Subtitle con Component */
fun Player.sendCustomTitle(
    title: String,
    subtitle: String = "",
    fadeIn: Int = 10,
    stay: Int = 40,
    fadeOut: Int = 10
) {
    // The defaults of 10, 40 and 10 ticks mean a 0.5 s fade in, 2 s on screen and a 0.5 s fade
    // out. An empty subtitle shows the title alone.
    Text.sendTitle(
        this,
        title,
        subtitle,
        fadeInTicks = fadeIn,
        stayTicks = stay,
        fadeOutTicks = fadeOut
    )
}
