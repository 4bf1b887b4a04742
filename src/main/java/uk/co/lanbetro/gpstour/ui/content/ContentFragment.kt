/*
 * Shows HTML content in a WebView, driven entirely by the fragment's arguments Bundle. The
 * companion createBundle methods build that Bundle: content items are rendered to an HTML string
 * by ContentHtmlBuilder, and an optional bundled tour id and title are stored beside it. A page
 * can be read from a downloaded bundle folder or from the app assets. setupContentLayout must
 * assign the lateinit views before oneTimeSetup and whenEverythingIsReady use them. oneTimeSetup
 * picks the base URL, configures the WebView, routes image requests to the gallery, sets up the
 * title bar and loads the page. whenEverythingIsReady then adjusts the settings button from the
 * tours service state.
 */
package uk.co.lanbetro.gpstour.ui.content

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import uk.co.lanbetro.gpstour.R
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.model.BundleManager
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.model.ContentType
import uk.co.lanbetro.gpstour.model.Page
import uk.co.lanbetro.gpstour.service.ToursServiceInterface
import uk.co.lanbetro.gpstour.ui.base.BaseFragment
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity
import uk.co.lanbetro.gpstour.ui.gallery.GalleryFragment
import uk.co.lanbetro.gpstour.ui.theme.Theme
import uk.co.lanbetro.gpstour.webservice.ResourceManager

/**
 * The fragment to show HTML content.
 */
class ContentFragment : BaseFragment() {
    /**
     * Assigned in setupContentLayout; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var settingsButton: ImageButton
    private lateinit var titleBar: LinearLayout
    private lateinit var titleTextView: TextView
    private lateinit var titleDivider: View

    override fun getContentLayout(): Int {
        return R.layout.fragment_content
    }

    override fun setupContentLayout(contentView: View?) {
        // The !! throws if contentView is null; the later findViewById calls rely on the resulting
        // smart cast to non-null.
        webView = contentView?.findViewById(R.id.webView)!!

        settingsButton = contentView.findViewById(R.id.settingsButton)
        settingsButton.setOnClickListener { showSettingsMenu() }

        titleBar = contentView.findViewById(R.id.titleBar)
        titleTextView = contentView.findViewById(R.id.title)
        titleDivider = contentView.findViewById(R.id.titleBarDivider)

        Theme.themeFakeToolbar(
            titleBar,
            listOf(titleTextView),
            listOf(settingsButton)
        )
    }

    override fun oneTimeSetup() {
        val arguments = arguments
        val bundledTourId = arguments?.getString(ARG_BUNDLED_TOUR_ID)
        val baseUrl = if (arguments == null || bundledTourId == null) {
            // Without a bundled tour, relative URLs resolve against the resources folder.
            val context = webView.context
            val resourcesPath = ResourceManager(context).resourcesPath(context)
            "file://$resourcesPath/"
        } else {
            // This is a bundled tour, so read the tour from the assets.
            "file:///android_asset/$bundledTourId"
        }

        // setFocusable(int) with View.FOCUSABLE exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setFocusable(View.FOCUSABLE)
        }
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true

        // The client is installed only while attached to a context. showImage checks context again
        // because the tap can come after the fragment detaches, and in that case nothing is
        // started.
        if (context != null) {
            webView.webViewClient =
                TourWebViewClient(object : TourWebViewListener {
                    override fun showImage(mediaId: String) {
                        context?.let { context ->
                            val bundle = GalleryFragment.createBundle(mediaId)
                            val intent = Intent(context, GalleryActivity::class.java).apply {
                                putExtras(bundle)
                            }
                            startActivity(intent)
                        }
                    }
                })
        }

        // Show the fake toolbar only when requested in the arguments
        if (arguments?.getBoolean(ARG_SHOW_FAKE_TITLE_BAR) == true) {
            // The title is translated through Localiser before display. The divider is hidden in
            // both branches.
            arguments?.let { args ->
                args.getString(ARG_TITLE)?.let { title ->
                    titleTextView.text = Localiser.translate(title)
                }
            }
            titleDivider.visibility = View.GONE
        } else {
            titleBar.visibility = View.GONE
            titleDivider.visibility = View.GONE
        }

        // With HTML in the arguments it is loaded as UTF-8 text/html against baseUrl. Otherwise
        // the bundled info page loads, and baseUrl is unused.
        arguments?.getString(ARG_HTML)?.let { html ->
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
        } ?: run {
            // If no HTML was passed in the arguments, show the default page
            webView.loadUrl("file:///android_asset/info/index.html")
        }
    }

    /**
     * The !! throws if the service is null. With diagnostics enabled the button keeps its layout
     * state. Without diagnostics, an API key switches it to the update-content icon, and no key
     * makes it invisible while it still takes up layout space.
     */
    override fun whenEverythingIsReady(toursService: ToursServiceInterface?) {
        if (!toursService!!.isDiagnosticsEnabled) {
            if (toursService.appConfiguration.apiKey != null) {
                settingsButton.setImageResource(R.drawable.tours_update_content)
            } else {
                settingsButton.visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        const val ARG_TITLE = "title"
        const val ARG_HTML = "html"
        const val ARG_BUNDLED_TOUR_ID = "bundled_tour_id"
        const val ARG_SHOW_FAKE_TITLE_BAR = "show_fake_title_bar"

        fun create(
            context: Context,
            contentItems: List<ContentItem>?,
            title: String?,
            bundledTourId: String? = null,
            filterAudio: Boolean = false
        ): Fragment =
            ContentFragment().apply {
                arguments = createBundle(
                    context,
                    contentItems,
                    title,
                    bundledTourId,
                    filterAudio
                )
            }

        /**
         * Creates a Bundle to show the content items.
         */
        fun createBundle(
            context: Context,
            contentItems: List<ContentItem>?,
            title: String?,
            bundledTourId: String? = null,
            filterAudio: Boolean = false
        ) = Bundle().apply {
            // HTML is produced only when contentItems is non-null. With filterAudio, items of type
            // AUDIO are dropped before building. Absent keys are read back as null in
            // oneTimeSetup.
            contentItems?.let {
                val contentHtmlBuilder = ContentHtmlBuilder(context)
                val content = if (filterAudio) {
                    contentItems.filter { it.type != ContentType.AUDIO }
                } else {
                    contentItems
                }
                contentHtmlBuilder.add(content)
                putString(ARG_HTML, contentHtmlBuilder.build())
            }
            bundledTourId?.let {
                putString(ARG_BUNDLED_TOUR_ID, it)
            }
            title?.let {
                putString(ARG_TITLE, it)
            }
        }

        /**
         * Creates a Bundle to show the content items stored in a Page.
         */
        fun createBundle(context: Context, pageBundleId: String): Bundle? {
            // Prefers a bundle folder on storage and falls back to assets under the same id. It
            // returns null when the page cannot be read, and otherwise uses the page content and
            // name as the items and title.
            val path = BundleManager().folderPath(context, pageBundleId)
            if (path.exists()) {
                val page = Page.readFromBundlePath(context, path)
                return page?.let {
                    createBundle(context, page.content, page.name)
                }
            } else {
                val page = Page.readFromAssets(context, pageBundleId)
                return page?.let {
                    createBundle(context, page.content, page.name)
                }
            }
        }
    }
}
