package org.bralevan.axocore.modules.economy

import java.util.Locale
import java.util.UUID

import org.bralevan.axocore.modules.user.UserProfile
import org.bralevan.axocore.modules.user.UserService

/**
 * Economía de AxoCore sobre `UserProfile.balance`.
 * Funciona también con jugadores desconectados (el perfil se carga a través de [UserService]) y
 * guarda el perfil tras cada cambio.
 */
class EconomyService(private val userService: UserService) {

    fun getBalance(uuid: UUID): Double = profile(uuid).balance

    fun has(uuid: UUID, amount: Double): Boolean = getBalance(uuid) >= amount

    fun deposit(uuid: UUID, amount: Double) {
        val profile = profile(uuid)
        profile.balance += amount
        userService.saveProfile(profile, async = true)
    }

    /** Devuelve false, sin cambiar nada, si el saldo no alcanza. */
    fun withdraw(uuid: UUID, amount: Double): Boolean {
        val profile = profile(uuid)
        if (profile.balance < amount) return false
        profile.balance -= amount
        userService.saveProfile(profile, async = true)
        return true
    }

    fun setBalance(uuid: UUID, amount: Double) {
        val profile = profile(uuid)
        profile.balance = amount
        userService.saveProfile(profile, async = true)
    }

    /** Ejemplo: 1234.5 → "1,234.50" (se muestra tras un `$`). */
    fun format(amount: Double): String = String.format(Locale.US, "%,.2f", amount)

    private fun profile(uuid: UUID): UserProfile = userService.getOrLoadProfile(uuid)
}
