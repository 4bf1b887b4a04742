/*
 * Shows a modal, non-cancelable dialog holding an indeterminate spinner beside a text message,
 * built entirely in code when the object is constructed. The expected order is construct, then
 * show, then any number of updateMessage calls, then dismiss. Dismiss clears the dialog and label
 * references, so afterwards show and updateMessage do nothing and the object cannot be shown
 * again.
 */
package uk.co.lanbetro.gpstour.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import uk.co.lanbetro.gpstour.ui.base.Density

class BlockingProgress(context: Context, message: String) {

    /**
     * Nullable so that dismiss can drop both references; every later call then short-circuits on
     * null.
     */
    private var textView: TextView? = null
    private var dialog: AlertDialog? = null

    init {
        val linearLayout = LinearLayout(context)
        val density = Density.fromDisplayMetrics(context)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        // Converts the companion padding of 30 dp to pixels for the current screen density. The
        // same value pads the layout on all sides and separates the spinner from the text.
        val padding = density.dpToPixels(Companion.padding)
        linearLayout.setPadding(padding, padding, padding, padding)
        linearLayout.gravity = Gravity.CENTER
        var params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        linearLayout.layoutParams = params

        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, padding, 0)
        progressBar.layoutParams = params

        // A fresh params object for the label, so it does not share the instance already given to
        // the layout and the spinner.
        params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        val textView = TextView(context).apply {
            text = message
            // Measured in sp, so the size follows the user's font scale setting.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            layoutParams = params
        }
        this.textView = textView

        linearLayout.addView(progressBar)
        linearLayout.addView(textView)

        // Non-cancelable, so back presses and taps outside do not close it; only dismiss does.
        this.dialog = AlertDialog.Builder(context)
            .setCancelable(false)
            .setView(linearLayout)
            .create()
    }

    fun show() {
        dialog?.show()
        // Copies the current window attributes after showing and replaces only width and height,
        // so the dialog window shrinks to fit the spinner and message.
        dialog?.window?.let { window ->
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
        textView = null
    }

    fun updateMessage(message: String) {
        textView?.text = message
    }

    companion object {
        const val padding = 30
    }
}
