/*
 * Holds one player's stored state: balance, speed multipliers, god and flight flags, message
 * toggles, nickname and ignore list.
 */
package org.bralevan.axocore.modules.user

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Every field except uuid and createdAt is var, so it is changed in place. A new profile's
 * timestamps are set to when it was built.
 */
data class UserProfile(
    val uuid: UUID,
    var name: String,
    var balance: Double = 0.0,
    var walkSpeed: Float = 1.0f,
    var flySpeed: Float = 1.0f,
    var godMode: Boolean = false,
    var flyMode: Boolean = false,
    
    // Toggles (Default TRUE)
    var chatEnabled: Boolean = true,
    var pmEnabled: Boolean = true,
    var mentionsEnabled: Boolean = true,
    
    // Toggles (Default FALSE)
    var socialSpyEnabled: Boolean = false,
    
    // Toggles (Default TRUE)
    var payEnabled: Boolean = true,
    var teleportEnabled: Boolean = true,
    var announcementsEnabled: Boolean = true,
    
    var nickname: String? = null,
    var lastSeen: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    val ignoredUsers: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
)
