/*
 * Shows one category's channel names and icons in a RecyclerView, keeps one highlighted row, and
 * reports choices back through PassChannelsData, which ChannelsActivity implements. A click or a
 * D-pad or media key sets the new row and the play flag and calls notifyItemChanged, and it is the
 * rebind of that row in onBindViewHolder that calls passData to start the channel. Left and right
 * keys ask the host to switch category, which replaces this adapter with a fresh one.
 */
package com.devbrackets.android;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.EazyTv2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CustomAdapterChannels<VH extends CustomAdapterChannels.ViewHolder> extends RecyclerView.Adapter<VH> {

    Context mContext;
    public static TextView tvMarquee;
    PassChannelsData channelsData;
    String TAG = "MyApp";
    /**
     * The host's per-category lists, held by reference rather than copied; a row position indexes
     * all four.
     */
    ArrayList<String> channelNamesList, channelNotesList, channelIconsList, channelURLsList;
    /**
     * Row drawn as selected; only one row is highlighted at a time.
     */
    private int selectedItem = 0;

    /**
     * Off until the user clicks or moves the selection, so the first binding of the highlighted
     * row does not start playback. Once on it stays on, so any later rebind of the selected row,
     * such as scrolling it back into view, calls passData again.
     */
    boolean play = false;

    /**
     * Used when restoring a saved position; index becomes the highlighted row.
     */
    public CustomAdapterChannels(Context c, int index, ArrayList<String> channelNames, ArrayList<String> channelNotes,
                                 ArrayList<String> channelLogos, ArrayList<String> channelURLs, PassChannelsData cData) {
        mContext = c;

        channelNamesList = channelNames;
        channelNotesList = channelNotes;
        channelIconsList = channelLogos;
        channelURLsList = channelURLs;
        channelsData = cData;
        selectedItem = index;
    }

    /**
     * selectedItem stays 0, so the first row of a newly browsed category is highlighted.
     */
    public CustomAdapterChannels(Context c, ArrayList<String> channelNames, ArrayList<String> channelNotes,
                                 ArrayList<String> channelLogos, ArrayList<String> channelURLs, PassChannelsData cData) {
        mContext = c;

        channelNamesList = channelNames;
        channelNotesList = channelNotes;
        channelIconsList = channelLogos;
        channelURLsList = channelURLs;
        channelsData = cData;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_list_textview, parent, false
        );

        ViewHolder vh = new ViewHolder(mContext, v);
        // Unchecked cast: the adapter only ever creates the base ViewHolder.
        return (VH) vh;
    }

    //when requested for each item
    @Override
    public void onBindViewHolder(VH holder, final int position) {
        String cName = channelNamesList.get(position);
        String cIcon = channelIconsList.get(position);

        holder.bindData(cName, cIcon);

        if (selectedItem == position) {
            holder.itemView.setBackgroundColor(Color.parseColor("#008899"));
            holder.itemView.setSelected(true);
            if (play) channelsData.passData(selectedItem);
        } else {
            holder.itemView.setSelected(false);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // position is captured at bind time; both old and new rows are notified so the old one
        // loses its highlight and the new one rebinds with play on and calls passData.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemChanged(selectedItem);
                selectedItem = position;
                notifyItemChanged(selectedItem);
                play = true;
            }
        });
    }

    //call to determine how many items in this view
    @Override
    public int getItemCount() {
        return channelNamesList.size();
    }

    // Provide a reference to the views for each data item
// Complex data items may need more than one view per item, and
// you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Static, so every holder loads icons with the context of the most recently created
         * holder.
         */
        public static Context mContext;
        static String TAG = "MyApp";

        private TextView tvChannelName;
        private ImageView ivChannel;

        public ViewHolder(Context c, View v) {
            super(v);
            mContext = c;
            ivChannel = v.findViewById(R.id.iconChannel);
            tvChannelName = v.findViewById(R.id.tvChannel);
            tvChannelName.setSingleLine();

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(TAG, "Clicked Position: " + getAdapterPosition());
                }
            });
        }

        public void bindData(String cn, String cIcon) {
            tvChannelName.setText(cn);
            // Icons are scaled to 100 by 100 pixels before display.
            Picasso.with(mContext).load(cIcon).resize(100, 100).into(ivChannel);
        }

    }

    /**
     * Callbacks from the list to its host; changeCategory returns whether the category actually
     * changed, and the key listener passes that on as the key being handled.
     */
    public interface PassChannelsData {
        void passData(int i);

        void showContent();

        void finishApp();

        boolean changeCategory(int i, String direction);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);


        // Only key-down events are handled, and a false return lets the key continue to the
        // activity; setOnKeyListener replaces any earlier listener, so after a category change the
        // keys drive the new adapter.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return tryMoveSelection(lm, 1);
                    }
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return tryMoveSelection(lm, -1);
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        return channelsData.changeCategory(-1, "left");
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return channelsData.changeCategory(+1, "right");
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        channelsData.showContent();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        channelsData.finishApp();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns false at either end without wrapping, so the key falls through: with 5 rows and row
     * 4 selected, moving down gives 5, which is out of range.
     */
    private boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        int tryFocusItem = selectedItem + direction;

        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (tryFocusItem >= 0 && tryFocusItem < getItemCount()) {
            notifyItemChanged(selectedItem);
            selectedItem = tryFocusItem;
            notifyItemChanged(selectedItem);
            lm.scrollToPosition(selectedItem);
            play = true;
            return true;
        }

        return false;
    }
}
