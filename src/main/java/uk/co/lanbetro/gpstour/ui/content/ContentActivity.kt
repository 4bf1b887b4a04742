package uk.co.lanbetro.gpstour.ui.content

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import uk.co.lanbetro.gpstour.R
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.ui.base.BaseFragmentActivity

/**
 * The activity to show the content fragment.
 */
class ContentActivity : BaseFragmentActivity() {

    public override fun createFragment(): Fragment {
        // No content items and no title, so the fragment's arguments carry no HTML and it loads
        // the default info page.
        return ContentFragment.create(this, null, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before any supportActionBar access below, or the action bar is null.
        setSupportActionBar(findViewById(R.id.toolbar))
        // If a title was passed in the intent, show the toolbar with that title
        intent.getStringExtra(ContentFragment.ARG_TITLE)?.let { title ->
            findViewById<Toolbar>(R.id.toolbar).setVisibility(View.VISIBLE)
            // The extra is passed through Localiser before it is shown.
            supportActionBar?.title = Localiser.translate(title)
        } ?: run {
            supportActionBar?.hide()
        }
    }
}
