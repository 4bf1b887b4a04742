/*
 * Looks up identifiers as Android string resource names in the app's own package. getIdentifier
 * returns 0 when no such resource exists, which is reported as null so Localiser treats the
 * identifier as not found here.
 */
package uk.co.lanbetro.gpstour.localisation

import android.content.Context

class SystemLanguageProvider(private val context: Context) : LanguageProvider {

    private val packageName = context.packageName

    override fun stringForIdentifier(identifier: String): String? {
        val identifierId = context.resources.getIdentifier(identifier, "string", packageName)
        return if (identifierId == 0) {
            // No value found
            null
        } else {
            context.resources.getString(identifierId)
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }
}
