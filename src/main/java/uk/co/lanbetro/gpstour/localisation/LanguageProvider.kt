/*
 * Contract for a translation source; a null lookup means the identifier is unknown.
 */
package uk.co.lanbetro.gpstour.localisation

interface LanguageProvider {

    fun isAvailable(): Boolean
    fun stringForIdentifier(identifier: String): String?
}
