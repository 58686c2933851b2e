/*
 * Serves as a thin facade for the public API. Each read call forwards straight to the matching
 * service for profiles, warps, homes or balance. Blocking goes through one BlockManagerImpl that
 * is built from the same UserService.
 */
package org.bralevan.axocore.api

import java.util.UUID

import org.bralevan.axocore.api.manager.BlockManager
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.modules.economy.EconomyService
import org.bralevan.axocore.modules.home.Home
import org.bralevan.axocore.modules.home.HomeService
import org.bralevan.axocore.modules.teleport.TeleportService
import org.bralevan.axocore.modules.user.UserProfile
import org.bralevan.axocore.modules.user.UserService

/**
 * Implementación de [AxoCoreAPI] que se publica en [AxoCoreProvider] y que usa la expansión de
 * PlaceholderAPI.
 */
class AxoCoreAPIImpl(
    private val userService: UserService,
    private val economyService: EconomyService,
    private val homeService: HomeService,
    private val teleportService: TeleportService,
    private val languageManager: LanguageManager
) : AxoCoreAPI {

    /**
     * Built once per API instance, so blocks() hands every caller the same manager.
     */
    private val blockManager = BlockManagerImpl(userService)

    override fun blocks(): BlockManager = blockManager

    /**
     * The result comes straight from UserService.getProfile, including its null case.
     */
    override fun getUserProfile(uuid: UUID): UserProfile? = userService.getProfile(uuid)

    override fun getWarps(): Collection<String> = teleportService.getWarpNames()

    override fun getHomes(uuid: UUID): Map<String, Home> = homeService.getHomes(uuid)

    override fun getBalance(uuid: UUID): Double = economyService.getBalance(uuid)
}
