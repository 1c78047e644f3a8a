/*
 * Lists a channel's topics. The row count and each row's data come from TopicsDataClass and the
 * completed counts from ScoresDataClass. Each row shows the channel logo, decoded once in the
 * constructor, plus the topic name and either its progress or a completion label. The selected row
 * is kept in the preference "cp_topicrecyclerselected_"+channelid: clicks write it, and every bind
 * reads it back to pick the row background. The constructor registers receivers for the local
 * broadcasts "downloadcomplete" and "purchased", which mark the channel subscribed and rebind
 * rows. Closing unregisters them.
 */
package com.pellanor.declanflashcards;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;

/** RecyclerView Adapter Class */
public class SelectTopicRecyclerViewAdapter extends RecyclerView.Adapter<SelectTopicRecyclerViewAdapter.ViewHolder>
{
    /**
     * Called after a click has already updated and saved the selection.
     */
    private SelectLanguageRecyclerViewAdapter.ItemClickListener mClickListener;
    private LayoutInflater mInflater;

    /**
     * Decoded once from the logo file that the fragment copies. BitmapFactory.decodeFile returns
     * null when the file can't be decoded, and the rows then show no image.
     */
    Bitmap flagBitmap;
    /**
     * Set to true by either broadcast receiver. Nothing shown here sets it back to false.
     */
    boolean bolSubbed = false;
    /**
     * Selected position, or -1 for none. It is reloaded from the preference on every bind.
     */
    int nSelected = -1;
    String channelid;
    Context g_context;

    SelectTopicRecyclerViewAdapter(Context context,String channel_id)
    {
        this.g_context = context;
        channelid = channel_id;
        flagBitmap = BitmapFactory.decodeFile(g_context.getFilesDir().getAbsolutePath()+ File.separator+channelid+File.separator+channelid+".png");
        bolSubbed = (UserDataClass.getInstance().GetChannelSubStatus(channelid)==1);
        mInflater = LayoutInflater.from(context);
        // Both registrations keep this adapter reachable until Closing unregisters them.
        LocalBroadcastManager.getInstance(g_context).registerReceiver(topicFileDownloaded, new IntentFilter("downloadcomplete"));
        LocalBroadcastManager.getInstance(g_context).registerReceiver(topicSubscribed, new IntentFilter("purchased"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.element_selecttopic, parent, false);
        return new ViewHolder(view);
    }

    public void setClickListener(SelectLanguageRecyclerViewAdapter.ItemClickListener itemClickListener)
    {
        this.mClickListener = itemClickListener;
    }

    /**
     * Reads the static int field named resName on class c, returning -1 after printing the stack
     * trace on any failure.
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

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        LinearLayout topicBackLayout;
        ImageView lockedImageView;
        ImageView flagImageView;
        TextView nameTextView;
        TextView scoreTextView;

        ViewHolder(View itemView)
        {
            super(itemView);
            topicBackLayout = itemView.findViewById(R.id.topicBackLayout);
            flagImageView = itemView.findViewById(R.id.topicImageViewFlag);
            lockedImageView = itemView.findViewById(R.id.topicImageViewLock);
            nameTextView = itemView.findViewById(R.id.topicNameTextView);
            scoreTextView = itemView.findViewById(R.id.topicScoreTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The old position is kept so that both rows get rebound; moving the selection from 2
            // to 5 notifies 2 and 5. The preference is written before the notifications because
            // onBindViewHolder reads the selection from it.
            int nOldSelected = nSelected;
            nSelected = getAdapterPosition();

            UserDataClass.getInstance().SetPrefInteger("cp_topicrecyclerselected_"+channelid,nSelected);
            notifyItemChanged(nOldSelected , new Object());
            notifyItemChanged(nSelected, new Object());

            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // get the topic for this element position
        ContentValues cv = TopicsDataClass.getInstance(null).GetTopicForChannelAtIndex(channelid,position);
        int nTopic = cv.getAsInteger("id");
        int nTopicIndex = cv.getAsInteger("nindex");
        int nTotal = cv.getAsInteger("number");
        int nCompleted = ScoresDataClass.getInstance(null).GetNumCompleted(channelid,nTopic);
        // Integer division truncates, so 7 of 20 gives 35 and 2 of 3 gives 66.
        int nPercent = (nCompleted*100/nTotal);

        // Topics with id below 4 are always unlocked. Any other topic is unlocked only when the
        // channel is subscribed and its downloadstatus is 1.
        if(nTopic<4 || (bolSubbed && cv.getAsInteger("downloadstatus")==1))
            holder.lockedImageView.setVisibility(View.GONE);
        holder.flagImageView.setImageBitmap(flagBitmap);
        holder.nameTextView.setText(cv.getAsString("name"));

        // Unfinished topics show the word count and percent. Finished ones get a bold orange
        // label, which reads "Completed & Archived" when nindex is above 999.
        if(nCompleted!=nTotal)
        {
            holder.scoreTextView.setText(cv.getAsString("number") + " words : "+nPercent + "% complete");
        }
        else if(nTopicIndex>999)
        {
                holder.scoreTextView.setTextColor(g_context.getResources().getColor(R.color.colorOrange));
                holder.scoreTextView.setTypeface(null, Typeface.BOLD);
                holder.scoreTextView.setText("Completed & Archived");
        }
        else
        {
                holder.scoreTextView.setTextColor(g_context.getResources().getColor(R.color.colorOrange));
                holder.scoreTextView.setTypeface(null, Typeface.BOLD);
                holder.scoreTextView.setText("Topic completed");
        }

        // Rereading the preference here makes a reset to -1 by the fragment, or a new value from
        // onClick, show on the next bind.
        nSelected = UserDataClass.getInstance().GetPrefIntegerMinusDefault("cp_topicrecyclerselected_"+channelid);
        if(position==nSelected)
            holder.topicBackLayout.setBackgroundResource(R.drawable.review_buttons);
        else
            holder.topicBackLayout.setBackgroundResource(R.drawable.selectlangauge_element_back);
    }

    @Override
    public int getItemCount()
    {
        // Queried on every call, so topic data changes appear after a notify.
        return TopicsDataClass.getInstance(null).GetNumberOfTopicsForChannel(channelid);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }

    /**
     * Rebinds the row at nPos without changing nSelected or the stored preference.
     */
    public void SetSelected(int nPos)
    {
        notifyItemChanged(nPos, new Object());
    }

    /**
     * On "purchased", every row is rebound so that each lock icon is checked again.
     */
    private BroadcastReceiver topicSubscribed = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            bolSubbed = true;
            notifyDataSetChanged();
        }
    };

    private BroadcastReceiver topicFileDownloaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Extract data included in the Intent
            bolSubbed = true;
            // This is the position of the row to rebind, taken from the "index" extra, or -1 when
            // the extra is absent.
            int nPos = intent.getIntExtra("index",-1);
            notifyItemChanged(nPos);
        }
    };

    /**
     * Must be called when the list is done with, since the constructor's registrations stay active
     * until then.
     */
    public void Closing()
    {
        LocalBroadcastManager.getInstance(g_context).unregisterReceiver(topicFileDownloaded);
        LocalBroadcastManager.getInstance(g_context).unregisterReceiver(topicSubscribed);

    }

    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }
}
