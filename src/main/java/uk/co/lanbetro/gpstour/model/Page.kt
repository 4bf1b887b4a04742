/*
 * Loads a Page, a name plus a list of content items, from a content.json file, either in a bundle
 * directory on disk or under tourbundles/<id> in the app assets. Both paths go through
 * JsonConfigReader with a TypeToken. The filesystem path returns null when the file is absent, and
 * the assets path returns null on any exception.
 */
package uk.co.lanbetro.gpstour.model

import android.content.Context
import com.google.gson.reflect.TypeToken
import java.io.File

data class Page(
    val name: String,
    val content: List<ContentItem>
) {

    companion object {
        fun readFromBundlePath(context: Context, bundlePath: File): Page? {
            val jsonConfigReader = JsonConfigReader<Page>()
            // The anonymous subclass records the full Page type so that Gson can build the object
            // from JSON.
            val pageType = object : TypeToken<Page>() {}
            val configFile = File(bundlePath, "content.json")
            if (configFile.exists()) {
                return jsonConfigReader.generateConfigFromFilesystem(configFile, pageType)
            }
            return null
        }

        fun readFromAssets(context: Context, pageBundleId: String): Page? {
            val jsonConfigReader = JsonConfigReader<Page>()
            val pageType = object : TypeToken<Page>() {}
            return try {
                jsonConfigReader.generateConfigFromAssets(
                    context, "tourbundles/$pageBundleId/content.json", pageType
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
