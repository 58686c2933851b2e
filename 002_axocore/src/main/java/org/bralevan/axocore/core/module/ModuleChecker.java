package org.bralevan.axocore.core.module;

import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.util.MessageUtil;
import org.bukkit.command.CommandSender;

/**
 * Utilidad compartida para verificar si un modulo esta habilitado.
 */
public final class ModuleChecker {

    private ModuleChecker() {
    }

    /**
     * Verifica que el modulo este habilitado. Si no lo esta, envia un mensaje
     * de error al sender y retorna false.
     *
     * @param plugin el plugin
     * @param moduleId id del modulo a verificar
     * @param sender quien recibe el mensaje si el modulo esta deshabilitado
     * @return true si el modulo esta habilitado
     */
    public static boolean isEnabled(AxoCore plugin, String moduleId, CommandSender sender) {
        // Aliases such as "homes" are resolved by the manager's normalizeId.
        ModuleManager moduleManager = plugin.initializer().modules();
        if (moduleManager.enabled(moduleId)) {
            return true;
        }
        AxoModule module = moduleManager.module(moduleId);
        // The message shows the registered id rather than the alias typed, so "homes" shows as
        // "home". Unknown ids are shown as given.
        String moduleName = module != null ? (module.id()) : moduleId;
        MessageUtil.send(sender, "errors.module-disabled",
                Map.of("module", moduleName));
        return false;
    }

    /**
     * Verifica que el modulo este habilitado sin enviar mensajes.
     *
     * @param plugin el plugin
     * @param moduleId id del modulo a verificar
     * @return true si el modulo esta habilitado
     */
    public static boolean check(AxoCore plugin, String moduleId) {
        return plugin.initializer().modules().enabled(moduleId);
    }
}
