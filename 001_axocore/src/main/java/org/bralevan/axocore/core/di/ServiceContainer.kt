/*
 * Keeps one shared instance per Kotlin class in a concurrent map, so a service registered under a
 * class key can be fetched back by that same key.
 */
package org.bralevan.axocore.core.di

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

class ServiceContainer {
    private val instances = ConcurrentHashMap<KClass<*>, Any>()

    fun <T : Any> register(type: KClass<T>, instance: T) {
        instances[type] = instance
    }

    inline fun <reified T : Any> register(instance: T) = register(T::class, instance)

    fun <T : Any> get(type: KClass<T>): T {
        // The safe cast gives null for a missing key, so get fails with the class name while
        // getOrNull just returns null.
        @Suppress("UNCHECKED_CAST") return (instances[type] as? T)
            ?: error("Servicio no registrado: ${type.qualifiedName}")
    }

    inline fun <reified T : Any> get(): T = get(T::class)

    fun <T : Any> getOrNull(type: KClass<T>): T? {
        @Suppress("UNCHECKED_CAST") return instances[type] as? T
    }

    inline fun <reified T : Any> getOrNull(): T? = getOrNull(T::class)

    fun clear() = instances.clear()
}
