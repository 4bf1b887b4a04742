/*
 * Declares the callback for a tapped list row: its view and position.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.view.View;

public class RecyclerTouchListener {

    public interface ClickListener {
        void onClick(View view, int position);
    }
}
