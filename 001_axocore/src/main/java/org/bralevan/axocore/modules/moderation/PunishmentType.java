package org.bralevan.axocore.modules.moderation;

/**
 * The kinds of punishment the moderation model distinguishes. JAIL stays for the rows that
 * legacy data carries.
 */
public enum PunishmentType {
    BAN,
    TEMPBAN,
    MUTE,
    TEMPMUTE,
    JAIL
}
