/*
 * A RecyclerView adapter for tour or track rows, in which at most one position is marked selected.
 * Each row shows a localised title, a selected indicator, and a completed tick that is hidden on
 * the selected row. It also has an optional utility button whose icon is fixed at construction.
 * Taps on a row or its utility button are reported by position to a ClickListener.
 * setSelectedItemPosition moves the selection and redraws only the old and new rows, while
 * updateItems swaps the list, clears the selection and redraws everything.
 */
package uk.co.lanbetro.gpstour.ui.base;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.ui.theme.Theme;

public class SingleSelectedItemAdapter extends RecyclerView.Adapter<SingleSelectedItemAdapter.ViewHolder> {
    private List<Item> mItems;
    private final int mUtilityIconRef;
    /**
     * -1 means no row is selected.
     */
    private int mSelectedItemPosition;
    private ClickListener mClickListener;
    private Theme mTheme;


    /**
     * A plain row model; completed drives the tick and showUtilityIcon drives the button
     * visibility.
     */
    public static class Item {
        String title;
        boolean completed;
        boolean showUtilityIcon;

        public Item(String title, boolean completed, boolean showUtilityIcon) {
            this.title = title;
            this.completed = completed;
            this.showUtilityIcon = showUtilityIcon;
        }
    }

    /**
     * Both callbacks receive the adapter position the row was bound at.
     */
    public interface ClickListener {
        void itemClicked(int position);
        void utilityClicked(int position);
    }

    public SingleSelectedItemAdapter(List<Item> items, int utilityIconRef, int selectedItemPosition, ClickListener clickListener) {
        this.mItems = items;
        this.mUtilityIconRef = utilityIconRef;
        this.mSelectedItemPosition = selectedItemPosition;
        this.mClickListener = clickListener;
        // The theme singleton is captured once and used to tint every utility button that is
        // created.
        this.mTheme = Theme.INSTANCE;
    }

    public void updateItems(List<Item> items) {
        mItems = items;
        // The selection is reset to none because old positions may not exist in the new list.
        mSelectedItemPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Returns false and redraws nothing when the position is unchanged. For example, moving from 2
     * to 5 refreshes rows 5 and 2, while setting -1 from 3 clears the selection and refreshes only
     * row 3.
     */
    public boolean setSelectedItemPosition(int selectedItemPosition) {
        if (selectedItemPosition == mSelectedItemPosition) return false;
        int oldSelectedItemPosition = mSelectedItemPosition;
        mSelectedItemPosition = selectedItemPosition;
        if (selectedItemPosition >= 0) notifyItemChanged(selectedItemPosition);
        if (oldSelectedItemPosition >= 0) notifyItemChanged(oldSelectedItemPosition);
        return true;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mTitle;
        private final ImageView mSelectedIndicator;
        private final ImageView mTickedIndicator;
        private final ImageButton mUtilityButton;

        public ViewHolder(View view, int utilityIconRef) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.itemText);
            mSelectedIndicator = view.findViewById(R.id.selectedIndicator);
            mTickedIndicator = view.findViewById(R.id.played);
            mUtilityButton = view.findViewById(R.id.btn_utility);
            // The icon is set once per holder; every holder gets the same mUtilityIconRef, so
            // recycled rows keep the correct icon.
            mUtilityButton.setImageResource(utilityIconRef);
        }

        public void setOnClickListeners(View.OnClickListener clickListener, View.OnClickListener utilityClickListener) {
            mView.setOnClickListener(clickListener);
            mUtilityButton.setOnClickListener(utilityClickListener);
        }

        public void setSelected(boolean selected) {
            int visibility = selected ? VISIBLE : INVISIBLE;
            // The visibility is changed only when it differs from the current value.
            if (visibility != mSelectedIndicator.getVisibility()) {
                mSelectedIndicator.setVisibility(visibility);
            }
        }

        public void setTicked(boolean ticked) {
            int visibility = ticked ? VISIBLE : INVISIBLE;
            if (visibility != mTickedIndicator.getVisibility()) {
                mTickedIndicator.setVisibility(visibility);
            }
        }

        public void showUtilityButton(boolean show) {
            mUtilityButton.setVisibility(show ? VISIBLE : INVISIBLE);
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }
    }

    @Override
    public SingleSelectedItemAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tour_or_track, parent, false);
        // Static text in the row layout is translated once per inflated view; titles are
        // translated on every bind instead.
        Localiser.INSTANCE.translateUi((ViewGroup)view);
        ViewHolder holder = new ViewHolder(view, mUtilityIconRef);
        mTheme.themeButton(holder.mUtilityButton, mTheme.getConfig().themeDefaultTintColor, null);
        return holder;
    }

    @Override
    public void onBindViewHolder(final SingleSelectedItemAdapter.ViewHolder holder, final int position) {
        Item item = mItems.get(position);
        holder.setTitle(Localiser.INSTANCE.translate(item.title));
        holder.setSelected(position == mSelectedItemPosition);
        // The tick is suppressed on the selected row even when completed, so the two indicators
        // never show together.
        holder.setTicked(position != mSelectedItemPosition && item.completed);
        holder.showUtilityButton(item.showUtilityIcon);
        // New listeners are made on each bind and capture the bound position. Taps are ignored
        // when no ClickListener was given.
        holder.setOnClickListeners(new View.OnClickListener() {
           public void onClick(View v) {
               if (mClickListener != null) {
                   mClickListener.itemClicked(position);
               }
           }
        },
        new View.OnClickListener() {
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.utilityClicked(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

}
