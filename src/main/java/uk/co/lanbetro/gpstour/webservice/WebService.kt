/*
 * An HTTP client for the tour backend, built on Fuel, that returns every result through a callback
 * instead of a return value. authorize must succeed first, because it stores the bearer token that
 * authorizedRequest attaches to every later request. bundlesLastModifiedDate and downloadBundles
 * read the server's last-modified time through lastModifiedFromHeaders. downloadTranslations
 * parses the translations JSON by hand into lists of ContentItem, using parseMedia for media
 * attachments.
 */
package uk.co.lanbetro.gpstour.webservice

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseHandler
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.gson.jsonBody
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpHead
import com.github.kittinunf.fuel.httpPost
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONObject
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.model.ContentMediaItem
import uk.co.lanbetro.gpstour.model.ContentType

/**
 * Web service client.
 * Results are delivered asynchronously through the completion callbacks.
 */
class WebService(private val apiKey: String, private val apiBaseUrl: String) {

    /**
     * These formatters are shared by all instances, and lastModifiedFromHeaders tries them in this
     * order: an HTTP-date style with a zone name, then ISO-like with a Z offset, then ISO-like
     * with a ZZZZZ offset.
     */
    companion object {
        val dateFormatter1 = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        val dateFormatter2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        val dateFormatter3 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
    }

    /**
     * This stays null until authorize succeeds, and while it is null authorizedRequest sends no
     * authorization header.
     */
    internal var token: String? = null

    /**
     * Posts {"key": apiKey} as JSON to data/auth and calls back true only after the returned token
     * has been stored.
     */
    fun authorize(completion: (Boolean) -> Unit) {
        val params = mapOf("key" to apiKey)
        "$apiBaseUrl/data/auth".httpPost()
                .jsonBody(params)
                .responseObject<TokenResponse>(object : ResponseHandler<TokenResponse> {
                    // On failure any earlier token is left as it was, so later requests keep using
                    // it.
                    override fun failure(request: Request, response: Response, error: FuelError) {
                        completion(false)
                    }

                    override fun success(request: Request, response: Response, value: TokenResponse) {
                        this@WebService.token = value.token
                        completion(true)
                    }
                })
    }

    /**
     * A HEAD request fetches only headers, so this can check freshness without downloading the
     * bundles. The callback gets null when the status is not successful, or when the header is
     * absent or unparsable.
     */
    fun bundlesLastModifiedDate(completion: (Date?) -> Unit) {
        // isHead is tested before isPost in authorizedRequest, so the default isPost = true has no
        // effect here.
        authorizedRequest("localisation", isHead = true).response { _, response, _ ->
            if (response.isSuccessful) {
                completion(lastModifiedFromHeaders(response.headers))
            } else {
                completion(null)
            }
        }
    }

    /**
     * A GET that hands back the bundles data together with the header date, or null for both when
     * the request or deserialisation fails.
     */
    fun downloadBundles(completion: (BundlesResponse?, Date?) -> Unit) {
        authorizedRequest("localisation", isPost = false)
                .responseObject<BundlesDataResponse>(object : ResponseHandler<BundlesDataResponse> {
                    override fun failure(request: Request, response: Response, error: FuelError) {
                        completion(null, null)
                    }

                    override fun success(request: Request, response: Response, value: BundlesDataResponse) {
                        completion(value.data, lastModifiedFromHeaders(response.headers))
                    }
                })
    }

    /**
     * Requests translations for the language's iso639t1 code. The callback gets null on a network
     * error, malformed JSON, or an item missing a required field.
     */
    fun downloadTranslations(language: TranslationLanguage, completion: (TranslationsResponse?) -> Unit) {
        authorizedRequest("localisation/translations/data/${language.iso639t1}", isPost = false).responseString { _, _, result ->
            result.component1()?.let {
                val map = mutableMapOf<String, List<ContentItem>>()
                try {
                    val json = JSONObject(it)
                    val idsToListJson = json.getJSONObject("data")

                    // Each key under "data" becomes one map entry, whose value is a list of items
                    // when the value is a JSON array.
                    idsToListJson.keys().forEach { key ->
                        idsToListJson.optJSONArray(key)?.let { listJson ->
                            val componentsList = mutableListOf<ContentItem>()

                            (0 until listJson.length()).forEach { i ->
                                val item = listJson.getJSONObject(i)
                                // Items with a "type" are rich content, while items without one
                                // are treated as plain text that carries a description.
                                if (item.has("type")) {
                                    // "string" maps to TEXT, but "text", "html" and any
                                    // unrecognised value all map to HTML.
                                    val type = when (item.getString("type")) {
                                        "string" -> { ContentType.TEXT }
                                        "text" -> { ContentType.HTML }
                                        "html" -> { ContentType.HTML }
                                        "audio" -> { ContentType.AUDIO }
                                        "image" -> { ContentType.IMAGE }
                                        "image-gallery" -> { ContentType.IMAGE_GALLERY }
                                        "video" -> { ContentType.VIDEO }
                                        else -> { ContentType.HTML }
                                    }

                                    val id = item.getString("id")
                                    // Typed items always get an empty description; only untyped
                                    // items use the "description" field.
                                    val description = ""

                                    val html = if (item.has("html")) {
                                        item.getString("html")
                                    } else {
                                        null
                                    }

                                    // This yields an empty list, not null, when the item has no
                                    // "media" array.
                                    val components = parseMedia(item)

                                    val component = ContentItem(id, description, type, html, components, null)
                                    componentsList.add(component)
                                } else {
                                    // getString throws when "id" or "description" is missing,
                                    // which sends the whole response to the catch and calls back
                                    // null.
                                    val id = item.getString("id")
                                    val description = item.getString("description")
                                    val type = ContentType.TEXT
                                    val component = ContentItem(id, description, type, null, null, null)
                                    componentsList.add(component)
                                }
                            }

                            map[key] = componentsList
                        } ?: idsToListJson.optString(key).let { text ->
                            // Plain string values become a single text item
                            map[key] = listOf(ContentItem("", "", ContentType.TEXT, text, null, null))
                        }
                    }
                    // The map is delivered only after every key has parsed, so a callback never
                    // sees partial results.
                    completion(TranslationsResponse(map))
                } catch (e: Exception) {
                    completion(null)
                }
            } ?: completion(null)
        }
    }

    /**
     * Turns the optional "media" array into ContentMediaItem objects and returns an empty list
     * when the array is absent.
     */
    private fun parseMedia(json: JSONObject): List<ContentMediaItem> {
        val list = mutableListOf<ContentMediaItem>()
        val mediaJsonArray = json.optJSONArray("media") ?: return list
        (0 until mediaJsonArray.length()).forEach {
            val item = mediaJsonArray.getJSONObject(it)
            // A missing mediaId becomes an empty string rather than null, whereas a missing
            // caption or altText stays null.
            val id = if (item.has("mediaId")) item.getString("mediaId") else ""
            val caption = if (item.has("caption")) item.getString("caption") else null
            val altText = if (item.has("altText")) item.getString("altText") else null
            list.add(ContentMediaItem(id, caption, altText))
        }
        return list
    }

    /**
     * Only the first value of X-Last-Modified is used, and it is parsed with all three formatters.
     */
    internal fun lastModifiedFromHeaders(headers: Headers): Date? =
            if (headers.containsKey("X-Last-Modified")) {
                headers["X-Last-Modified"]?.firstOrNull()?.let {
                    var date1: Date?
                    try {
                        date1 = dateFormatter1.parse(it)
                    } catch (e: ParseException) {
                        date1 = null
                    }

                    var date2: Date?
                    try {
                        date2 = dateFormatter2.parse(it)
                    } catch (e: ParseException) {
                        date2 = null
                    }

                    var date3: Date?
                    try {
                        date3 = dateFormatter3.parse(it)
                    } catch (e: ParseException) {
                        date3 = null
                    }

                    // When several formatters succeed, formatter1 wins over formatter2, and
                    // formatter2 over formatter3. For example, a value with a numeric offset fails
                    // formatter1, so the result comes from formatter2.
                    if (date1 == null) {
                        if (date2 != null) {
                            date2
                        } else {
                            date3
                        }
                    } else {
                        date1
                    }
                }
            } else {
                null
            }

    /**
     * Chooses HEAD when isHead is set, otherwise POST when isPost is set, otherwise GET, and then
     * attaches a shared header map.
     */
    private fun authorizedRequest(relativeUrl: String, bodyParams: Map<String, String>? = null, isHead: Boolean = false, isPost: Boolean = true): Request {
        val request =
            if (isHead) {
                "$apiBaseUrl/$relativeUrl".httpHead()
            } else if (isPost) {
                "$apiBaseUrl/$relativeUrl".httpPost()
            } else {
                "$apiBaseUrl/$relativeUrl".httpGet()
            }

        // A LinkedHashMap keeps the headers in insertion order: Content-Type, then authorization,
        // then any extras.
        val params = LinkedHashMap<String, String>()
        params["Content-Type"] = "application/json"
        token?.let {
            params["authorization"] = "Bearer $it"
        }
        // bodyParams entries are added to the headers, not the body, and because putAll runs last
        // they can override Content-Type or authorization.
        bodyParams?.let { params.putAll(it) }

        request.header(params)
        // The request is returned without being sent; it goes out only when the caller attaches a
        // response handler.
        return request
    }
}
