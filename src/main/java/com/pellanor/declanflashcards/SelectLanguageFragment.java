/*
 * Shows the available channels as a grid of tiles in a RecyclerView, with the number of columns
 * worked out from the screen width. Tile taps go through the adapter's listener to whatever
 * listener the host has set here. Two local broadcast receivers, "subsupdated" and "newsub", are
 * registered in onCreate and unregistered in onDestroy. Each of them asks the adapter built in
 * onViewCreated to redraw. InstalledAddChannel redraws the list and then scrolls back to the first
 * tile.
 */
package com.pellanor.declanflashcards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

public class SelectLanguageFragment  extends Fragment{

    private View thisView;

    private ChannelDataClass channelDataClass = null;

    private RecyclerView selectLanguageRecyclerView;
    private SelectLanguageRecyclerViewAdapter selectLanguageRecyclerViewAdapter;

    /**
     * Built in onCreateView and reused by InstalledAddChannel, so the list can be scrolled to a
     * target position.
     */
    RecyclerView.SmoothScroller smoothScroller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channelDataClass = ChannelDataClass.getInstance(this.getContext());

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                HandleSubsUpdatedMessage, new IntentFilter("subsupdated"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                HandleNewSubMessage, new IntentFilter("newsub"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selectlanguage, container, false);
        // Snapping to start puts the target item at the top edge of the list when the scroll ends,
        // rather than just bringing it into view.
        smoothScroller = new LinearSmoothScroller(this.getContext()) {
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        thisView = view;

        // span count dependent on screen width
        DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();

        float dpi = displayMetrics.density ;

        float dpWidth = displayMetrics.widthPixels / dpi;

        float dpPerColumn = 120;

        // Converts the width to dp and rounds to the nearest whole number of 120 dp columns. For
        // example, 1080 px at density 3 is 360 dp, and 360 / 120 + 0.5 = 3.5 gives 3 columns. A
        // width of 480 dp gives 4.5, which becomes 4 columns.
        int spanCount = (int)(0.5f + dpWidth / dpPerColumn );

        selectLanguageRecyclerView = view.findViewById(R.id.selectLangaugeRecyclerView);

        selectLanguageRecyclerView.setLayoutManager( new GridLayoutManager(this.getContext(), spanCount));

        // set up the RecyclerView
        this.selectLanguageRecyclerViewAdapter = new SelectLanguageRecyclerViewAdapter( this.getActivity());

        selectLanguageRecyclerView.setAdapter(this.selectLanguageRecyclerViewAdapter);

        this.selectLanguageRecyclerViewAdapter.setClickListener(new SelectLanguageRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The host must call setClickListener before the user can tap a tile, because the
                // tap is passed straight on to this listener.
                mainActivityClickListener.onItemClick(view, position);
            }
        });
    }


    // utility method!
    public static int getResId(String resName, Class<?> c) {

        // Finds the static field with this name on class c, such as a generated resource class,
        // and reads its int value. For a static field the object passed to getInt is ignored. Any
        // failure, including an unknown name, returns -1.
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private ItemClickListener mainActivityClickListener = null;

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mainActivityClickListener = itemClickListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters both receivers so that no further broadcasts reach an adapter whose fragment
        // is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(HandleSubsUpdatedMessage);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(HandleNewSubMessage);

        SelectLanguageRecyclerViewAdapter myAdapter = (SelectLanguageRecyclerViewAdapter)selectLanguageRecyclerView.getAdapter();
        if (myAdapter != null)
        {
            myAdapter.onDestroy();
        }
    }


    /**
     * Fires on the "subsupdated" broadcast and rebinds every tile, so the subscription badges show
     * the current status.
     */
    private BroadcastReceiver HandleSubsUpdatedMessage = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {

            selectLanguageRecyclerViewAdapter.Refresh();
        }
    };

    private BroadcastReceiver HandleNewSubMessage = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {

            selectLanguageRecyclerViewAdapter.Refresh();
        }
    };

    public void InstalledAddChannel(String name)
    {

        selectLanguageRecyclerViewAdapter.AddChannel(name);
        // A new channel is expected at position 0, so the list scrolls there and snaps it to the
        // top.
        smoothScroller.setTargetPosition(0);
        selectLanguageRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
    }

    public void ChannelRemoved( )
    {
        selectLanguageRecyclerViewAdapter.Refresh();
    }

}
