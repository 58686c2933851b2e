package org.bralevan.axocore.core.migration

/**
 * Resultado de una migración. Rastrea por categoría cuántos
 * registros se migraron y los errores encontrados. [totalRecords] ignora los
 * errores; útil para saber si "valió la pena" correr el import.
 */
data class MigrationReport(
    var players:      Int       = 0,  // jugadores
    var homes:        Int       = 0,  // homes
    var warps:        Int       = 0,  // warps
    var kitsClaimed:  Int       = 0,  // kits reclamados
    var cooldowns:    Int       = 0,  // cooldowns
    var punishments:  Int       = 0,  // sanciones
    var jails:        Int       = 0,  // jails importados
    var jailedPlayers:Int       = 0,  // jugadores en jail
    var blocks:       Int       = 0,  // bloques
    var spawn:        Boolean   = false,
    val errors:       MutableList<String> = mutableListOf()
) {
    /** Suma simple de los contadores (excluye errores; spawn cuenta como 1). */
    val totalRecords: Int get() =
        players + homes + warps + kitsClaimed + cooldowns +
        punishments + jails + jailedPlayers + blocks +
        (if (spawn) 1 else 0)

    /**
     * Spawn alone makes this true, while errors never count. For example, 2 homes plus spawn gives
     * a totalRecords of 3.
     */
    fun hasAnyData() = totalRecords > 0
}
