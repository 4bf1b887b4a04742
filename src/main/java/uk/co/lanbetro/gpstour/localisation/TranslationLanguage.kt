package uk.co.lanbetro.gpstour.localisation

import java.util.Locale

/**
 * A language as the web API names it: two-letter (ISO 639-1) and three-letter (ISO 639-2/T) codes.
 */
class TranslationLanguage(language: String) {
    val iso639t1: String = Locale(language).language
    val iso639t2: String = Locale(language).isO3Language
}
