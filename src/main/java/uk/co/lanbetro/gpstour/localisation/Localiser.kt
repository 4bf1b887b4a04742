/*
 * Resolves {$identifier$} placeholders in UI text against a stack of language providers built for
 * one language. setupCurrentLanguage puts Android resources first, then English and
 * target-language tables from assets and downloaded files, and lookups walk the stack from the end
 * so later providers override earlier ones. Views tagged "translate" are found recursively,
 * translated once and untagged. writeStrings saves downloaded translations in the line format
 * FileLanguageProvider reads, into the directory setup reads downloaded tables from.
 */
package uk.co.lanbetro.gpstour.localisation

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import kotlin.text.Regex
import uk.co.lanbetro.gpstour.model.ContentType
import uk.co.lanbetro.gpstour.webservice.TranslationsResponse

object Localiser {

    private val providers = mutableListOf<LanguageProvider>()

    private val prefs = "Localiser"
    private val prefLanguage = "language"
    private val defaultLanguage = "en"

    private var currentLanguage: String = defaultLanguage

    var currentTranslationLanguage: TranslationLanguage? = null

    val isDefaultLanguage: Boolean
        get() = currentLanguage == defaultLanguage

    /**
     * Set when the stored language differs from the new one; nothing here resets it.
     */
    var languageChanged = false

    fun setupCurrentLanguageFromSystem(context: Context) {
        setupCurrentLanguage(context, Locale.getDefault().language)
    }

    private fun setupCurrentLanguage(context: Context, language: String) {
        currentLanguage = language
        currentTranslationLanguage = TranslationLanguage(currentLanguage)
        providers.clear()

        // System is always first
        providers.add(SystemLanguageProvider(context))

        // Later entries outrank earlier ones, so a downloaded table beats the bundled one and
        // target-language tables beat English. A leading + marks a downloaded file rather than an
        // asset.
        for (path in listOf(
            "base_en.strings", "app_en.strings", "+app_en.strings",
            "base_$language.strings", "app_$language.strings", "+app_$language.strings"
        )) {
            try {
                val provider = if (path.startsWith("+")) {
                    val basePath = basePathForDownloadedLanguages(context)
                    val filePath = File(basePath, path.substring(1))
                    FileLanguageProvider().apply { loadFromPath(filePath.absolutePath) }
                } else {
                    FileLanguageProvider().apply { loadFromAssetPath(context, path) }
                }

                addProvider(provider)
            } catch (e: FileNotFoundException) {
                // A missing table is only logged; the language works with whatever did load.
                Log.w("Localiser", "Could not load localisation for provider: $path")
            }
        }

        val preferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        val storedLanguage = preferences.getString(prefLanguage, null)
        // A first run has no stored value, so it never counts as a change.
        if (storedLanguage != null && storedLanguage != language) {
            languageChanged = true
        }

        preferences.edit().putString(prefLanguage, language).apply()
    }

    fun addProvider(provider: LanguageProvider) {
        // Unavailable providers are dropped here rather than checked at every lookup.
        if (provider.isAvailable()) {
            providers.add(provider)
        }
    }

    private fun basePathForDownloadedLanguages(context: Context): File {
        return context.filesDir
    }

    fun translateUi(root: ViewGroup) {
        viewsByTag(root, "translate").forEach { translateUi(it) }
    }

    fun translateUi(view: View) {
        if (view is Button) {
            view.text = Localiser.translate(view.text.toString())
        } else if (view is TextView) {
            view.text = Localiser.translate(view.text.toString())
        } else if (view is ImageButton) {
            // An ImageButton has no text, so its content description carries the placeholder.
            view.contentDescription = Localiser.translate(view.contentDescription.toString())
        }

        // Clearing the tag stops a later translateUi(root) from finding and translating this view
        // again.
        view.tag = null
    }

    private fun viewsByTag(root: ViewGroup, tag: String): List<View> {
        val views = mutableListOf<View>()

        // Depth-first: a group's matching descendants are listed before the group itself, and
        // root's own tag is never checked.
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child is ViewGroup) {
                val childrenResult = viewsByTag(child, tag)
                views.addAll(childrenResult)
            }

            val childTag = child.tag
            if (childTag != null && childTag is String && childTag == tag) {
                views.add(child)
            }
        }

        return views
    }

    // Translation

    private val translationRegex = Regex("\\{\\$([\\w_.]+)\\$\\}")


    /**
     * For "Tap {$ok$}" with ok mapped to OK the result is "Tap OK". An unknown key resolves to its
     * bare identifier, so its braces and dollar signs are still removed.
     */
    fun translate(string: String): String {
        // Find all keys and their corresponding values
        val replacements = mutableMapOf<String, String>()
        translationRegex.findAll(string).forEach { matchResult ->
            if (matchResult.groupValues.size != 2) return@forEach
            val key = matchResult.groupValues[1]
            val translation = stringForIdentifier(key) ?: return@forEach
            val fullKey = "{\$${key}\$}"
            replacements[fullKey] = translation
        }

        var finalString = string
        // Each distinct placeholder is looked up once, and replace then swaps every occurrence of
        // it.
        for ((key, translation) in replacements) {
            finalString = finalString.replace(key, translation)
        }
        return finalString
    }

    /**
     * Returns the identifier in the first placeholder, or null; cleanKey below returns the input
     * unchanged instead of null.
     */
    fun rawIdentifierFrom(string: String?): String? {
        if (string == null) return null
        val matchResult = translationRegex.find(string) ?: return null
        val rawIdentifier = matchResult.groupValues[1]
        return rawIdentifier
    }

    fun stringForIdentifier(identifier: String): String? {
        var onlyBlankValue = false
        // The last-added provider is asked first, and a value equal to the identifier counts as
        // not found.
        for (provider in providers.reversed()) {
            val value = provider.stringForIdentifier(identifier)
            if (value != null && value != identifier) {
                // A blank value is remembered but the search continues for a non-empty one.
                if (value == "") {
                    onlyBlankValue = true
                    continue
                }
                return replaceAppleFormatSpecifiers(value)
            }
        }
        // We can only provide a blank value if none of the providers found a translation.
        return if (onlyBlankValue) "" else identifier
    }

    fun cleanKey(key: String): String {
        var cleaned = key
        val matchResult = translationRegex.find(key)
        if (matchResult != null) cleaned = matchResult.groupValues[1]
        return cleaned

    }

    /**
     * Example: "%@ has %ld stops" becomes "%s has %d stops", usable with Java formatting.
     */
    private fun replaceAppleFormatSpecifiers(string: String?): String? {
        return string?.replace("%@", "%s")?.replace("%ld", "%d")?.replace("%lu", "%d")
    }

    fun writeStrings(context: Context, language: TranslationLanguage, translations: TranslationsResponse) {
        val basePath = basePathForDownloadedLanguages(context)
        val fileName = "app_${language.iso639t1}.strings"
        val file = File(basePath, fileName)

        val toWrite = mutableListOf<String>()

        for (identifier in translations.data.keys) {
            val items = translations.values(identifier) ?: continue

            // Identifiers without values or a TEXT item are left out; a null html is written as a
            // blank value.
            val textItem = items.find { it.type == ContentType.TEXT } ?: continue
            var value = textItem.html

            // Quotes become backslash-quote and newlines a backslash pair plus n, the forms
            // loadFromString reverses.
            value = value?.replace("\"", "\\\"")?.replace("\n", "\\\\n") ?: ""
            toWrite.add("\"$identifier\" = \"$value\";")
        }

        // Replaces the whole file; the new table is read only on the next setupCurrentLanguage.
        file.writeText(toWrite.joinToString("\n"))
    }
}
