/*
 * Shows a gallery screen by hosting a GalleryFragment made with the no-argument create().
 */
package uk.co.lanbetro.gpstour.ui.gallery

import androidx.fragment.app.Fragment
import uk.co.lanbetro.gpstour.ui.base.BaseFragmentActivity

class GalleryActivity: BaseFragmentActivity() {
    override fun createFragment(): Fragment {
        return GalleryFragment.create()
    }
}
