package uk.co.lanbetro.gpstour.webservice

import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.model.ContentItem

data class TranslationsResponse(val data: Map<String, List<ContentItem>>) {
    /**
     * Normalises the identifier with Localiser.cleanKey before lookup, so it returns null when
     * absent.
     */
    fun values(identifier: String): List<ContentItem>? = data[Localiser.cleanKey(identifier)]
}
