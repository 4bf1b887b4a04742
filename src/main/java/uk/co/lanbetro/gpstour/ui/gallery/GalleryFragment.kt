/*
 * Shows a swipeable image gallery for a list of media ids. The companion packs the media ids,
 * captions and start index of a gallery item into a Bundle. setupGallery reads that Bundle back to
 * fill a ScrollGalleryView, choosing either a downloaded file or a bundled asset for each id. The
 * fragment runs setupGallery on the gallery view of its layout with its own arguments and the
 * child fragment manager, with zoom turned off.
 */
package uk.co.lanbetro.gpstour.ui.gallery

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.veinhorn.scrollgalleryview.ScrollGalleryView
import com.veinhorn.scrollgalleryview.builder.GallerySettings
import com.veinhorn.scrollgalleryview.loader.picasso.dsl.DSL
import uk.co.lanbetro.gpstour.R
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.service.ToursServiceInterface
import uk.co.lanbetro.gpstour.ui.base.BaseFragment
import uk.co.lanbetro.gpstour.webservice.ResourceManager

class GalleryFragment: BaseFragment() {

    override fun getContentLayout(): Int {
        return R.layout.fragment_gallery
    }

    override fun setupContentLayout(contentView: View?) {
        contentView?.findViewById<ScrollGalleryView?>(R.id.gallery)?.let {
            // With no arguments, as from the no-argument create, setupGallery returns null and the
            // view is left unfilled.
            setupGallery(it, childFragmentManager, false, arguments)
        }
    }

    override fun whenEverythingIsReady(toursService: ToursServiceInterface) {
    }

    override fun oneTimeSetup() {
    }

    companion object {

        fun create(): Fragment {
            return GalleryFragment()
        }

        const val ARG_GALLERY = "gallery"
        const val ARG_GALLERY_CAPTIONS = "captions"
        const val ARG_START_INDEX = "start_index"

        fun create(gallery: ContentItem, startIndex: Int = 0): Fragment {
            val fragment = GalleryFragment()
            fragment.arguments = createBundle(gallery, startIndex)
            return fragment
        }

        fun createBundle(gallery: ContentItem, startIndex: Int = 0): Bundle {
            val args = Bundle()
            // A null media list gives empty lists; ids and captions stay index-aligned, and a null
            // caption is stored as null.
            args.putStringArrayList(ARG_GALLERY, ArrayList(gallery.media?.map { it.mediaId } ?: emptyList()))
            args.putStringArrayList(ARG_GALLERY_CAPTIONS, ArrayList(gallery.media?.map { it.caption } ?: emptyList()))
            args.putInt(ARG_START_INDEX, startIndex)
            return args
        }

        /**
         * Builds arguments for a single image with no captions and no start index, so setupGallery
         * starts at position 0 and announces no caption.
         */
        fun createBundle(mediaId: String): Bundle {
            val args = Bundle()
            args.putStringArrayList(ARG_GALLERY, ArrayList(listOf(mediaId)))
            return args
        }

        /**
         * Returns the built gallery view, or null when the arguments or their media id list are
         * missing.
         */
        fun setupGallery(scrollGalleryView: ScrollGalleryView, fragmentManager: FragmentManager, allowZoom: Boolean, arguments: Bundle?): ScrollGalleryView? {
            val mediaIds = arguments?.getStringArrayList(ARG_GALLERY)
            return if (arguments != null && mediaIds != null) {
                // Null captions become empty strings rather than being dropped, so a list holding
                // only nulls is still non-empty and adds blank accessibility text.
                val captions = (arguments.getStringArrayList(ARG_GALLERY_CAPTIONS) ?: emptyList()).map { if (it == null) "" else Localiser.translate(it) }
                // Bundle.getInt yields 0 when the key is absent.
                val startPosition = arguments.getInt(ARG_START_INDEX)
                val settings = GallerySettings.from(fragmentManager)
                    .thumbnailSize(100)
                    .enableZoom(allowZoom)
                    .build()

                val builder = ScrollGalleryView.from(scrollGalleryView)
                        .settings(settings)
                val resourceManager = ResourceManager(scrollGalleryView.context)
                for (mediaId in mediaIds) {
                    // Prefer a downloaded copy, otherwise fall back to the bundled asset
                    val localFile = resourceManager.localFile(scrollGalleryView.context, mediaId)
                    builder.add( if (localFile.exists()) DSL.image("file://" + localFile.absolutePath) else DSL.image("file:///android_asset/tourresources/$mediaId") )
                }
                builder.build().apply {
                    setCurrentItem(startPosition)
                    withHiddenThumbnails(true)

                    // View.FOCUSABLE and the int form of focusable exist only from API 26, so
                    // older devices keep the default focus setting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        focusable = View.FOCUSABLE
                    }

                    ViewCompat.setAccessibilityDelegate(this, object: AccessibilityDelegateCompat() {
                        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
                            super.onPopulateAccessibilityEvent(host, event)
                            // All captions are joined into one announcement, not only the caption
                            // of the item on screen.
                            if (captions.isNotEmpty()) {
                                event.text?.add(captions.joinToString("\n"))
                            }
                        }

                        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                            super.onInitializeAccessibilityEvent(host, event)
                        }

                        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                            super.onInitializeAccessibilityNodeInfo(host, info)
                            if (captions.isNotEmpty()) {
                                info.text = captions.joinToString("\n")
                            }
                        }
                    })
                }
            } else {
                null
            }
        }
    }
}
