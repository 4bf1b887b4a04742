/*
 * Downloads a list of resource URLs into a "resources" folder under the app's external files
 * directory, and resolves media ids to either a downloaded file or a bundled asset under
 * tourresources. download stores the completion callback, resets the failure flag, registers the
 * listener and queues one request per URL. Listener events call checkIfFinished, which reports
 * success only if no download errored or was cancelled. Only one callback is held at a time, so a
 * second download call replaces the first.
 */
package uk.co.lanbetro.gpstour.webservice

import android.content.Context
import android.net.Uri
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import java.io.File
import java.io.IOException

class ResourceManager(context: Context) {
    private var fetch: Fetch
    private val fetchListener: FetchListener
    /**
     * Set by download, then called once and cleared by checkIfFinished.
     */
    private var completion: ((Boolean) -> Unit)? = null
    /**
     * Makes completion receive false once any download in the batch is cancelled or errors.
     */
    private var failed = false

    init {
        // At most three downloads run at once.
        val config = FetchConfiguration.Builder(context).setDownloadConcurrentLimit(3).build()
        fetch = Fetch.getInstance(config)

        // Only cancel and error events mark the batch failed; pause, delete and remove events just
        // re-check.
        fetchListener = object: FetchListener {
            override fun onCompleted(download: Download) {
                checkIfFinished()
            }
            override fun onCancelled(download: Download) {
                failed = true
                checkIfFinished()
            }
            override fun onDeleted(download: Download) {
                checkIfFinished()
            }
            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                failed = true
                checkIfFinished()
            }
            override fun onPaused(download: Download) {
                checkIfFinished()
            }
            override fun onRemoved(download: Download) {
                checkIfFinished()
            }

            // ignore cases
            override fun onAdded(download: Download) { }
            override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}
            override fun onProgress(
                download: Download,
                etaInMilliSeconds: Long,
                downloadedBytesPerSecond: Long
            ) {}
            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
            override fun onResumed(download: Download) {}
            override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
            override fun onWaitingNetwork(download: Download) {}
        }
    }

    fun isMediaIdAvailable(context: Context, mediaId: String): Boolean {
        val path = resourcesPath(context)
        if (File(path, mediaId).exists()) {
            return true
        }
        // The stream is opened only to test that the asset exists, so it is closed at once; an
        // IOException means it is absent.
        return try {
            val input = context.assets.open("tourresources/$mediaId")
            input.close()
            true
        } catch (e: IOException) {
            false
        }
    }

    fun mediaIdToUrl(context: Context, mediaId: String): String? {
        // Only the last path segment is used, so "a/b.jpg" maps to "b.jpg".
        val filename = Uri.parse(mediaId).lastPathSegment ?: return null
        val resourcesDir = resourcesPath(context)
        val file = File(resourcesDir, filename)
        if (file.exists()) {
            return "file://" + file.absolutePath
        }
        // The asset URL is returned without checking that the asset exists.
        return "file:///android_asset/tourresources/$filename"
    }

    fun download(context: Context, resources: List<String>, completion: (Boolean) -> Unit) {
        this.completion = completion
        this.failed = false

        // An empty list succeeds at once, before the listener is added, so there is nothing to
        // remove later.
        if (resources.isEmpty()) {
            completion(true)
            return
        }

        fetch.addListener(fetchListener)

        for (resource in resources) {
            // Two URLs ending in the same name share one destination file.
            val url = localFile(context, resource).absolutePath
            val request = Request(resource, url).apply {
                priority = Priority.HIGH
                networkType = NetworkType.ALL
            }

            // The enqueue callbacks are empty, so the outcome is tracked only through the
            // listener.
            fetch.enqueue(request, { }, null)
        }
    }

    fun localFile(context: Context, url: String): File {
        val dir = resourcesPath(context)
        dir.mkdirs()
        return File(dir, validFileName(url))
    }

    fun resourcesPath(context: Context): File {
        return File(context.getExternalFilesDir(null), "resources")
    }

    private fun validFileName(url: String): String {
        // URLs with no path segment all map to "error.bin".
        return Uri.parse(url).lastPathSegment ?: "error.bin"
    }

    private fun checkIfFinished() {
        // Looks at every download the Fetch instance holds, not just this batch, and waits while
        // any is active, paused or queued.
        fetch.getDownloads { downloads ->
            if (downloads.filter { listOf(Status.DOWNLOADING, Status.PAUSED, Status.QUEUED, Status.ADDED, Status.NONE).contains(it.status) }.any()) {
                return@getDownloads
            }
            // Clearing after the call stops later events from calling it again.
            this.completion?.invoke(!failed)
            this.completion = null
            fetch.removeListener(fetchListener)
        }
    }
}
