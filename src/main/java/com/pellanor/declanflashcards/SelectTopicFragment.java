/*
 * Shows the topic list for one channel, whose ID comes from the fragment's arguments. For channels
 * of type "declan", onCreate first copies the channel's files and logo into filesDir/<channelid>,
 * and starts word file downloads when the user is subscribed. onViewCreated builds the adapter,
 * forwards row clicks to the listener given through SetTopicClickListener, and restores the saved
 * scroll position once the list has been laid out. Closing saves that position and releases the
 * adapter's broadcast receivers, so it must run before the fragment is discarded.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class SelectTopicFragment extends Fragment
{

    private TopicClickListener mainActivityClickListener;
    private RecyclerView selectTopicRecyclerView;
    private  SelectTopicRecyclerViewAdapter selectTopicRecyclerViewAdapter;
    private String channelid = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments Bundle holding "channelid". The adapter, the file paths and every
        // preference key in this fragment are built from it.
        channelid = getArguments().getString("channelid");
        ContentValues cv = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid);
        String strType = cv.getAsString("type");
        // Only "declan" channels get local files copied and downloads started. Other types go
        // straight to showing the list.
        if(strType.equals("declan"))
        {
            WordFileXWFClass.getInstance(null).CopyThreeFilesToMemory(channelid);
            CopyChannelLogoToMemory(channelid);
            // Downloads start only when the subscription status is exactly 1.
            if(UserDataClass.getInstance().GetChannelSubStatus(channelid)==1)
                TopicsDataClass.getInstance(null).StartDownloadWordFilesForChannel(channelid);
        }

    }

    /**
     * Reads the static int field named resName on the generated class c, so getResId(id,
     * R.mipmap.class) yields the mipmap resource with that name. Any failure, such as no such
     * field, prints the stack trace and returns -1.
     */
    private static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes the mipmap image named after the channel ID to filesDir/<channelID>/<channelID>.png.
     * This is the path the adapter decodes its row image from.
     */
    private void CopyChannelLogoToMemory(String channelID)
    {
        try
        {
            // Create Channel directory
            String strPath = getContext().getFilesDir().getAbsolutePath();
            strPath = strPath + File.separator + channelID;
            File destDir = new File(strPath);
            if (!destDir.exists()) destDir.mkdirs();

            // Create Channel logo
            String strLogoPath = strPath + File.separator + channelID + ".png";
            File outFile = new File(strLogoPath);
            // An empty file left by a failed copy is copied again.
            if (!outFile.exists() || outFile.length() == 0)
            {
                outFile.createNewFile();
                // When no mipmap has this name, -1 comes back and openRawResource throws
                // Resources.NotFoundException. That exception is caught below and leaves the empty
                // file just created, so the next call tries the copy again.
                int nLogoID = getResId(channelID, R.mipmap.class);
                InputStream is = getContext().getResources().openRawResource(nLogoID);
                byte[] bytes = new byte[is.available()];
                is.read(bytes);
                is.close();
                FileOutputStream out = new FileOutputStream(strLogoPath);
                out.write(bytes);
                out.close();
            }
        }
        catch (IOException | Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_selecttopic, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Set the adapter
        selectTopicRecyclerView = (RecyclerView) view.findViewById(R.id.selectTopicRecyclerView);
        // This layout manager is replaced by a new one in the first global layout callback below.
        selectTopicRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        selectTopicRecyclerViewAdapter = new SelectTopicRecyclerViewAdapter(getActivity(),channelid);
        selectTopicRecyclerView.setAdapter(selectTopicRecyclerViewAdapter);

        // set up the item click listener
        selectTopicRecyclerViewAdapter.setClickListener(new SelectLanguageRecyclerViewAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter stores the clicked position under this key before calling here, so a
                // false return from the activity undoes it with -1. The adapter reads the key back
                // when it rebinds rows.
                if(!mainActivityClickListener.onItemClick(view,position))
                {
                    UserDataClass.getInstance().SetPrefInteger("cp_topicrecyclerselected_"+channelid,-1);
                }
            }
        });

        final View recyclerView = (View) view.findViewById(R.id.selectTopicRecyclerView);
        // Runs once, after the list's first layout. It reads the saved position, installs a fresh
        // layout manager and scrolls that item to the top edge. It then removes itself so later
        // layouts don't jump back.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int nPos = UserDataClass.getInstance().GetPrefInteger("cp_topicrecyclerpos_"+channelid);
                LinearLayoutManager playoutManager = new LinearLayoutManager(getContext());
                selectTopicRecyclerView.setLayoutManager(playoutManager);
                playoutManager.scrollToPositionWithOffset(nPos, 0);
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public interface TopicClickListener
    {
        boolean onItemClick(View view, int position);
    }

    /**
     * Must be set before any row is clicked, because the click handler above calls it without a
     * null check.
     */
    public void SetTopicClickListener(TopicClickListener mainActivityClickListener)
    {
        this.mainActivityClickListener = mainActivityClickListener;
    }

    public void DeleteMe()
    {
        ChannelDataClass.getInstance(null).DeleteChannel(channelid);
    }

    /**
     * Saves the first fully visible row for onViewCreated to restore; LinearLayoutManager returns
     * -1 when no row is fully visible. The view must still exist when this is called. It also
     * unregisters the adapter's receivers.
     */
    public void Closing()
    {
        LinearLayoutManager manager = (LinearLayoutManager)selectTopicRecyclerView.getLayoutManager();
        int nPos = manager.findFirstCompletelyVisibleItemPosition();
        UserDataClass.getInstance().SetPrefInteger("cp_topicrecyclerpos_"+channelid,nPos);
        selectTopicRecyclerViewAdapter.Closing();
    }
}
