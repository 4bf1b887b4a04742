/*
 * Parses a strings table of lines shaped like "identifier" = "value"; into a map and answers
 * lookups from it. Assets, file paths and raw strings all end in loadFromString, which is what
 * marks the provider available.
 */
package uk.co.lanbetro.gpstour.localisation

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import uk.co.lanbetro.gpstour.utils.AssetReader

class FileLanguageProvider : LanguageProvider {

    private var isLoaded = false
    private val stringTable = mutableMapOf<String, String>()

    @Throws(FileNotFoundException::class)
    fun loadFromAssetPath(context: Context, assetPath: String) {
        // A null read becomes FileNotFoundException, the exception Localiser catches to skip a
        // missing table.
        val content = AssetReader.readFile(context, assetPath)
        if (content != null) {
            loadFromString(content)
        } else {
            throw FileNotFoundException(assetPath)
        }
    }

    fun loadFromPath(path: String) {
        // readText throws FileNotFoundException for a missing file, matching the asset case.
        val content = File(path).readText()
        loadFromString(content)
    }

    fun loadFromString(string: String) {
        string.lines().forEach {
            val trimmed = it.trim()

            // "identifier" = "string value";
            if (trimmed.startsWith("\"") && trimmed.endsWith("\";")) {
                try {
                    // firstQuote closes the identifier and secondQuote opens the value: for
                    // "hello" = "Hi"; the identifier is hello and the value spans indices 11 to
                    // 13, giving Hi once the trailing "; is dropped.
                    val firstQuote = trimmed.indexOf("\"", 1)
                    val identifier = trimmed.substring(1, firstQuote)

                    val secondQuote = trimmed.indexOf("\"", firstQuote + 1)
                    val value = trimmed.substring(secondQuote + 1, trimmed.length - 2)

                    // Reverses Localiser.writeStrings escaping: a backslash pair plus n becomes a
                    // newline, backslash-quote a quote.
                    val translated = value.replace("\\\\n", "\n").replace("\\\"", "\"")

                    stringTable[identifier] = translated
                } catch (e: Exception) {
                    // Only the malformed line is skipped; later lines still load, and a repeated
                    // identifier keeps its last value.
                    Log.d("LanguageProvider", "Unexpected string in strings table")
                }
            }
        }
        // Set even when no line matched.
        isLoaded = true
    }

    override fun isAvailable(): Boolean {
        return isLoaded
    }

    override fun stringForIdentifier(identifier: String): String? {
        return stringTable[identifier]
    }
}
