/*
 * Carries the plugin and the command registry to every module hook.
 */
package org.bralevan.axocore.core.module;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.command.CommandRegistry;

public record ModuleContext(AxoCore plugin, CommandRegistry commands) {
}
