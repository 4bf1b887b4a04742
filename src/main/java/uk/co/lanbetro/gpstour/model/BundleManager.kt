/*
 * Writes bundle files under the app's external files directory, one folder per bundle id. It keeps
 * the set of active ids in private shared preferences. removeInactiveBundles deletes every folder
 * whose name is not in that set, so updateActive must record the bundles to keep before cleanup
 * runs.
 */
package uk.co.lanbetro.gpstour.model

import android.content.Context
import android.content.Context.MODE_PRIVATE
import java.io.File
import java.nio.charset.Charset

class BundleManager {

    companion object {
        const val prefs = "bundleManager"
        const val activeBundlesPref = "activeBundles"
    }

    fun bundlesPath(context: Context): File {
        return File(context.getExternalFilesDir(null), "bundles")
    }

    fun folderPath(context: Context, bundleId: String): File {
        return File(bundlesPath(context), bundleId)
    }

    fun write(context: Context, bundleId: String, filename: String, string: String) {
        val path = folderPath(context, bundleId)
        // mkdirs creates both the bundles folder and the bundle folder when needed. An existing
        // file of the same name is overwritten in the platform default charset.
        path.mkdirs()

        val targetFile = File(path, filename)
        targetFile.writeText(string, Charset.defaultCharset())
    }

    /*
     * Bundle ids start with their bundle type
     */
    fun activeBundleIds(context: Context, bundleType: String? = null): List<String> {
        val sharedPreferences = context.getSharedPreferences(prefs, MODE_PRIVATE)

        // A missing preference yields an empty set, so no ids are returned.
        val bundleSet = sharedPreferences.getStringSet(activeBundlesPref, setOf<String>()) ?: return listOf()
        val bundles = bundleSet.toList()
        return if (bundleType != null) {
            // Matches by prefix, so type "tour" keeps an id such as "tour1".
            bundles.filter { it.startsWith(bundleType) }
        } else {
            bundles
        }
    }

    fun removeInactiveBundles(context: Context) {
        val bundlePath = bundlesPath(context)
        val activeIds = activeBundleIds(context)

        bundlePath.listFiles()?.forEach {
            // The folder name is the last path segment. Plain files in the bundles folder are
            // never deleted.
            if (it.isDirectory && !activeIds.contains(it.path.split(File.separator).lastOrNull())) {
                it.deleteRecursively()
            }
        }
    }

    fun updateActive(context: Context, bundleIds: List<String>) {
        // Replaces the whole stored set, and duplicate ids collapse into one.
        context.getSharedPreferences(prefs, MODE_PRIVATE).edit().putStringSet(activeBundlesPref, bundleIds.toSet()).apply()
    }
}
