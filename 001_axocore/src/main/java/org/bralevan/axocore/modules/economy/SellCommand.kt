package org.bralevan.axocore.modules.economy

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.modules.economy.sell.SellService
import org.bukkit.permissions.PermissionDefault

/**
 * /sell [hand|all] — Sin argumento abre el mercado de venta; `hand` vende lo que tienes en la
 * mano y `all` todo lo vendible del inventario, a los precios de `economy/prices.yml`.
 */
class SellCommand(private val sellService: SellService) : BaseCommand(
    name = "sell",
    permission = "axocore.economy.sell",
    description = "Vende objetos por dinero",
    usage = "/sell [hand|all]",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            when (context.getArgOrNull(0)?.lowercase()) {
                null -> sellService.openSellGui(player)
                "hand" -> sellService.sellHand(player)
                "all" -> sellService.sellAll(player)
                else -> context.sendLang("economy.usage", Placeholder.unparsed("usage", usage))
            }
        }
    }
}
