/*
 * Pure rules over transport strings, deciding which transport a configuration selects and which
 * provider addresses, messages and changes count. Only "fcm" and "rustore" are external;
 * everything else maps to "local".
 */
package ru.elmevio.task.notifications

object PushTransportPolicy {
    /**
     * An unknown configuration throws IllegalStateException via error().
     */
    fun candidate(configured: String, gmsAvailable: Boolean): String = when (configured) {
        "auto" -> if (gmsAvailable) "fcm" else "rustore"
        "fcm" -> if (gmsAvailable) "fcm" else "local"
        "rustore" -> "rustore"
        "disabled" -> "local"
        else -> error("Invalid push configuration")
    }

    fun clientStatus(configured: String, selected: String): String {
        val state = when {
            configured == "disabled" -> "Внешний push отключён в этой сборке."
            selected == "rustore" -> "Клиентский транспорт: RuStore Push."
            selected == "fcm" -> "Клиентский транспорт: FCM."
            else -> "Внешний клиентский транспорт сейчас не выбран."
        }
        return "$state Состояние серверной доставки здесь не проверяется."
    }

    /**
     * Example: ("fcm", " ") gives ("local", null), because a blank address cannot register.
     */
    fun registration(selected: String, address: String?): Pair<String, String?> =
        if (selected in setOf("fcm", "rustore") && !address.isNullOrBlank()) selected to address
        else "local" to null

    fun accepts(selected: String, provider: String, enabled: Boolean): Boolean =
        enabled && selected == provider && provider in setOf("fcm", "rustore")

    /**
     * A null previous address counts as changed; the same or a blank address does not.
     */
    fun addressChanged(selected: String, provider: String, previous: String?, next: String): Boolean =
        selected == provider && next.isNotBlank() && previous != next
}
