/*
 * Checks a remote web service for newer content and, when asked, downloads tours, pages,
 * translations and media into local bundles, reporting results as local broadcasts.
 * checkIfUpdatesAvailable authorizes, fetches the bundles' last-modified date and compares it with
 * a date kept in shared preferences. download authorizes, then fetches bundles and translations
 * one after another inside callbacks, and passes both to writeBundles. writeBundles writes each
 * tour and page as a bundle, gathers KML and media URLs into the shared resourceUrls list,
 * replaces the active bundle set, writes strings and downloads the gathered resources. The
 * last-updated date is saved only when every resource arrives, so a partial download is offered
 * again.
 */
package uk.co.lanbetro.gpstour.webservice

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import java.util.Date
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage
import uk.co.lanbetro.gpstour.model.AppConfiguration
import uk.co.lanbetro.gpstour.model.AudioWaypoint
import uk.co.lanbetro.gpstour.model.BundleManager
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.model.ContentType
import uk.co.lanbetro.gpstour.model.Page
import uk.co.lanbetro.gpstour.model.Tour
import uk.co.lanbetro.gpstour.model.UserPreferences

/**
 * Keeps the application context rather than the one passed in, because it is used later inside
 * asynchronous callbacks and preference writes.
 */
class Updater(
    context: Context,
    apiKey: String,
    apiBaseUrl: String,
    private val appConfig: AppConfiguration
) {

    /**
     * Set on the first call and never reset, so each instance checks at most once, even when that
     * check fails.
     */
    private var hasCheckedForUpdates: Boolean = false
    private val context: Context = context.applicationContext

    internal val webService: WebService = WebService(apiKey, apiBaseUrl)
    private val bundleManager = BundleManager()
    private val resourceManager = ResourceManager(context)
    /**
     * Filled by writeTour and writePage while bundles are written, then handed in full to
     * resourceManager.download at the end of writeBundles.
     */
    private val resourceUrls: MutableList<String> = mutableListOf()
    private val gson = Gson()

    /**
     * Becomes true when the remote date is newer or no local date exists; nothing here sets it
     * back to false.
     */
    var updatesDetected: Boolean = false

    companion object {
        /**
         * Receivers filter on this action and read the updatesMessage extra, which holds one of
         * the three values below.
         */
        const val updatesBroadcastAction = "audiotour-updates"
        const val updatesMessage = "message"
        const val updatesMessageAvailable = "available"
        const val updatesMessageSuccess = "success"
        const val updatesMessageFailed = "failed"

        private const val updaterPrefs = "updaterPrefs"
        private const val lastUpdatedPref = "lastUpdated"
        private const val downloadedLanguagePref = "downloadedLanguagePref"
    }


    /**
     * When the remote date is not newer than the stored one, no broadcast is sent at all.
     */
    fun checkIfUpdatesAvailable() {
        if (hasCheckedForUpdates) {
            return
        }

        hasCheckedForUpdates = true


        // 1: check updates available
        // 2: compare with last download date
        webService.authorize { ok ->
            if (ok) {
                webService.bundlesLastModifiedDate { lastModifiedDate ->
                    if (lastModifiedDate != null) {
                        // For example, a stored date of the 1st and a remote date of the 3rd makes
                        // it < lastModifiedDate true, so updates are reported; equal dates report
                        // nothing.
                        getLastUpdated()?.let {
                            if (it < lastModifiedDate) {
                                updatesDetected = true
                                notify(updatesMessageAvailable)
                            }
                        } ?: run {
                            // No stored date means nothing has been fully downloaded yet, so
                            // updates are always reported as available.
                            updatesDetected = true
                            notify(updatesMessageAvailable)
                        }
                    } else {
                        notify(updatesMessageFailed)
                    }
                }
            } else {
                notify(updatesMessageFailed)
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see it.
     */
    internal fun notify(message: String) {
        Intent(updatesBroadcastAction).apply {
            putExtra(updatesMessage, message)
            LocalBroadcastManager.getInstance(context).sendBroadcast(this)
        }
    }

    /**
     * Each step runs in the previous step's callback; a failed authorization or a null response at
     * any step stops the chain with a single failed message.
     */
    fun download(language: TranslationLanguage) {
        webService.authorize { ok ->
            if (!ok) {
                notify(updatesMessageFailed)
                return@authorize
            }

            webService.downloadBundles { bundlesResponse, bundlesDate ->
                if (bundlesResponse != null) {
                    webService.downloadTranslations(language) { translationsResponse ->
                        if (translationsResponse != null && bundlesDate != null) {
                            writeBundles(language, translationsResponse, bundlesResponse, bundlesDate)
                        } else {
                            notify(updatesMessageFailed)
                        }
                    }
                } else {
                    notify(updatesMessageFailed)
                }
            }
        }
    }

    internal fun writeBundles(
        language: TranslationLanguage,
        translations: TranslationsResponse,
        bundles: BundlesResponse,
        bundlesDate: Date
    ) {
        // i advances only for tours that were written, so orders stay contiguous: trails active,
        // inactive, active get orders 0 and 1.
        var i = 0
        val activeBundles = mutableListOf<String>()
        bundles.trails.forEach { t ->
            writeTour(translations, i, t, bundles)?.also {
                activeBundles.add(it)
                i++
            }
        }

        bundles.pages.forEach { p ->
            writePage(translations, p)?.also { activeBundles.add(it) }
        }

        // no active bundles: mark the app as not yet run
        if (bundleManager.activeBundleIds(context).isEmpty()) {
            // The check reads the bundle set from before updateActive, so this fires only when
            // nothing was installed before this download.
            val userPreferences = UserPreferences(context)
            userPreferences.setAppAlreadyRun(false)
        }

        bundleManager.updateActive(context, activeBundles)
        bundleManager.removeInactiveBundles(context)

        Localiser.writeStrings(context, language, translations)

        // The language is stored whatever the outcome, but the date only on success.
        resourceManager.download(context, resourceUrls) { ok ->
            storeDownloadedLanguage(language)
            // without all the resources the update is not done, and is offered again
            if (ok) storeLastUpdated(bundlesDate)
            // Re-selects the current language now that new strings have been written.
            Localiser.setupCurrentLanguageFromSystem(context)
            notify(if (ok) updatesMessageSuccess else updatesMessageFailed)
        }
    }

    /**
     * Builds an id such as page-7 for page id 7; returns null and writes nothing when the content
     * key has no translation, which leaves the page out of the active bundles.
     */
    private fun writePage(translations: TranslationsResponse, page: PagePlaceResponse): String? {
        val bundleId = "page-" + page.id

        // The name falls back to an empty string when there is no translation.
        val name = translations.values(page.name)?.getOrNull(0)?.html ?: ""

        val content = translations.values(Localiser.cleanKey(page.content))
        if (content != null) {
            val pageData = Page(
                name = name,
                content = content
            )
            val json = gson.toJson(pageData)

            content.forEach{ item ->
                item.media?.forEach { media -> resourceUrls.add(media.mediaId) }
            }
            bundleManager.write(context, bundleId, "content.json", json)
            return bundleId
        } else {
            return null
        }
    }

    /**
     * Returns null for a trail whose active flag is false or null, before any URLs are queued.
     */
    private fun writeTour(
        translations: TranslationsResponse,
        order: Int,
        trail: TrailResponse,
        bundles: BundlesResponse
    ): String? {

        if (trail.active != true) {
            return null
        }

        resourceUrls.addAll(trail.kmlFiles)

        val bundleId = "tour-" + trail.id

        val name = translations.values(trail.name)?.getOrNull(0)?.html ?: ""

        var waypoints: MutableList<AudioWaypoint>

        // Waypoint order follows the translated waypoint list; ids with no matching place are
        // dropped.
        val waypointIds = translations.values(trail.waypoints)?.map { it.id } ?: listOf()
        try {
            // numbering counts only places that become waypoints
            var waypointNumber = 0
            // With autoWaypointNumbers, places A, B and C where only B lacks a location give
            // labels 1. A and 2. C, because the counter rises only when a waypoint is built. The
            // trigger radius defaults to 10.0 and is truncated, so 12.7 becomes 12.
            waypoints = waypointIds
                .mapNotNull { id ->
                    bundles.places.firstOrNull { it.id == id }
                }
                .map { place ->
                    val trigger = place.triggerRadius ?: 10.0
                    val placeName = (if (appConfig.autoWaypointNumbers) {
                        "${waypointNumber + 1}. "
                    } else {
                        ""
                    }) + (waypointName(
                        place,
                        translations
                    ) ?: "")
                    // A place without a location yields null and is removed by filterNotNull
                    // below.
                    place.location?.let { loc ->
                        waypointNumber++
                        AudioWaypoint(
                            name = placeName,
                            latitude = loc.lat,
                            longitude = loc.lng,
                            triggerDistance = trigger.toInt(),
                            contentItems = translations.values(place.content) ?: listOf()
                        ).also { p ->
                            p.getContentItems()?.forEach{ item ->
                                item.media?.forEach { media -> resourceUrls.add(media.mediaId) }
                            }
                        }
                    }
                }
                .filterNotNull()
                .toMutableList()

        } catch(ex: Exception) {
            // Any exception discards every waypoint, and the tour is still written with an empty
            // list.
            Log.d("Updater", ex.toString())
            waypoints = mutableListOf<AudioWaypoint>()
        }


        // Distance and time become tagged text items, and information becomes an HTML item; each
        // is added only when its first translation is non-empty.
        val content = mutableListOf<ContentItem>()

        translations.values(trail.distance)?.firstOrNull()?.html?.let {
            if (it.isNotEmpty()) {
                content.add(ContentItem("", null, ContentType.TEXT, it, null, "trail-distance"))
            }
        }

        translations.values(trail.timeToComplete)?.firstOrNull()?.html?.let {
            if (it.isNotEmpty()) {
                content.add(ContentItem("", null, ContentType.TEXT, it, null, "trail-time"))
            }
        }

        translations.values(trail.information)?.firstOrNull()?.html?.let {
            if (it.isNotEmpty()) {
                content.add(ContentItem("", null, ContentType.HTML, it, null, null))
            }
        }

        val tour = Tour(
            name = name,
            order = order,
            trackColor = trail.color,
            waypoints = waypoints.toTypedArray(),
            summary = content.toList(),
            kmlFile = trail.kmlFiles.firstOrNull()
        )

        val json = gson.toJson(tour)

        bundleManager.write(context, bundleId, "tour.json", json)

        return bundleId
    }

    /**
     * Null when the place name has no translation; the caller then uses an empty string.
     */
    private fun waypointName(place: PagePlaceResponse, translations: TranslationsResponse): String? {
        return translations.values(place.name)?.firstOrNull()?.html
    }

    private fun storeDownloadedLanguage(language: TranslationLanguage) {
        // Saves the ISO 639-2/T code of the language the strings were written in.
        context.getSharedPreferences(updaterPrefs, 0).edit()
            .putString(downloadedLanguagePref, language.iso639t2)
            .apply()
    }

    internal fun getLastUpdated(): Date? {
        context.getSharedPreferences(updaterPrefs, 0).also {
            // Zero marks a date that was never stored, so it maps to null.
            val millis = it.getLong(lastUpdatedPref, 0)

            return if (millis != 0L) {
                Date(millis)
            } else {
                null
            }
        }
    }

    private fun storeLastUpdated(date: Date) {
        // Saved only after a fully successful resource download, and later compared by
        // checkIfUpdatesAvailable.
        context.getSharedPreferences(updaterPrefs, 0).edit()
            .putLong(lastUpdatedPref, date.time)
            .apply()
    }
}
