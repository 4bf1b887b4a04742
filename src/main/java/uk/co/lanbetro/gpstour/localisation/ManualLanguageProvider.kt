/*
 * Holds translations added in code; always available, so addProvider accepts it, and repeated keys
 * overwrite.
 */
package uk.co.lanbetro.gpstour.localisation

class ManualLanguageProvider : LanguageProvider {

    private val table = mutableMapOf<String, String>()

    fun add(key: String, value: String) {
        table[key] = value
    }
    override fun stringForIdentifier(identifier: String): String? {
        return table[identifier]
    }

    override fun isAvailable(): Boolean {
        return true
    }

}
