// Stand-in for the Paper server API.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, EXPERIENCE_ORB, ARMOR_STAND, ITEM_FRAME, PAINTING, ARROW, TNT, FIREBALL, SMALL_FIREBALL, DRAGON_FIREBALL,
    WITHER_SKULL, END_CRYSTAL, MINECART, ZOMBIE, SKELETON, CREEPER, SPIDER, DROWNED, HUSK, ENDERMAN, RAVAGER, ZOMBIE_VILLAGER,
    WITHER, ZOGLIN, PHANTOM, SHULKER, SLIME, GHAST, ENDER_DRAGON, COW, PIG, SHEEP, CHICKEN, MOOSHROOM, HORSE, WOLF, CAT, HOGLIN,
    VILLAGER, WANDERING_TRADER, IRON_GOLEM, SNOW_GOLEM, SQUID, BAT, UNKNOWN;

    /** Whether the type is a living creature. */
    public boolean isAlive() { return ordinal() >= ZOMBIE.ordinal() && this != UNKNOWN || this == PLAYER || this == ARMOR_STAND; }

    public boolean isSpawnable() { return this != PLAYER && this != UNKNOWN; }
}
