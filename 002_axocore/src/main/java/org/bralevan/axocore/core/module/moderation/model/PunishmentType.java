package org.bralevan.axocore.core.module.moderation.model;

/**
 * The three kinds of punishment the moderation model distinguishes.
 */
public enum PunishmentType {
    BAN,
    MUTE,
    JAIL
}
