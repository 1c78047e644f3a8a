/*
 * Supplies the tiles for the channel grid. Each position is bound straight from ChannelDataClass:
 * the name, a flag image read from app storage, and a subscription badge whose visibility and
 * colour depend on the channel type and on UserDataClass. The item count is read again from
 * ChannelDataClass each time it is asked for. Because of this, Refresh and AddChannel only need to
 * call notifyDataSetChanged to pick up changes. The ViewHolder passes each tap on to the listener
 * as an adapter position.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;

public class SelectLanguageRecyclerViewAdapter extends RecyclerView.Adapter<SelectLanguageRecyclerViewAdapter.ViewHolder>{
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Used both for the layout inflater and for finding the app's files directory when flag images
     * are loaded.
     */
    Context g_context;


    SelectLanguageRecyclerViewAdapter(Context context) {
        g_context = context;
        this.mInflater = LayoutInflater.from(context);

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.element_selectlanguage, parent, false);


        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView selectChannelElementSubImageView;
        ImageView flagImageView;
        TextView nameTextView;


        ViewHolder(View itemView) {
            super(itemView);

            selectChannelElementSubImageView = itemView.findViewById(R.id.selectChannelElementSubView);
            flagImageView = itemView.findViewById(R.id.imageViewFlag);
            nameTextView = itemView.findViewById(R.id.textViewName);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is the row's current position in the adapter, which is the same
            // index that onBindViewHolder passes to GetChannelAtIndex.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    // utility method!
    public static int getResId(String resName, Class<?> c) {

        try {
            // Finds the static field with this name on class c and reads its int value; the object
            // passed to getInt is ignored for static fields. Any failure returns -1.
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        ContentValues thisContentValues = ChannelDataClass.getInstance(null).GetChannelAtIndex(position);

        String thisRef = thisContentValues.getAsString("ref");

        int paymentMode = thisContentValues.getAsInteger("paymentmode");

        String flagImageFilename = thisRef + ".png";

        String channelType = thisContentValues.getAsString("type");

        // These types use the channel's own ref to look up the status: 0 hides the badge and -1
        // shows the gray circle. There is no branch for status 1, so the badge keeps whatever it
        // had from the layout or from an earlier bind of this same row.
        if(channelType.equals("declan") || channelType.equals("addchannel") )
        {
            // check if this channel is not subscribed or has an expired subscription (grey circle icon)
            int subStatus = UserDataClass.getInstance().GetChannelSubStatus(thisRef);

            // subscribed == 1
            // unsubscribed == 0
            // expired == -1

            if(subStatus == 0)
            {
                // not subscribed
                holder.selectChannelElementSubImageView.setVisibility( View.GONE);
            }
            else if(subStatus == -1)
            {
                // expired subscription
                holder.selectChannelElementSubImageView.setVisibility( View.VISIBLE);
                holder.selectChannelElementSubImageView.setBackgroundResource(R.drawable.subscribed_gray_circle);
            }
        }
        else if(channelType.equals("added") || channelType.equals("adding"))
        {
            int subStatus = UserDataClass.getInstance().GetChannelSubStatus("addchannel");

            // These types use the status of "addchannel" rather than their own ref. A paymentmode
            // of 1 shows the green circle whatever the status is. For example, paymentmode 1 with
            // status -1 still gives green, not gray.
            if(subStatus == 1 || paymentMode == 1 )
            {
                // subscribed
                holder.selectChannelElementSubImageView.setVisibility( View.VISIBLE);
                holder.selectChannelElementSubImageView.setBackgroundResource(R.drawable.subscribed_green_circle);
            }
            else if(subStatus == 0)
            {
                // not subscribed
                holder.selectChannelElementSubImageView.setVisibility( View.GONE);
            }
            else if(subStatus == -1)
            {
                // expired subscription
                holder.selectChannelElementSubImageView.setVisibility( View.VISIBLE);
                holder.selectChannelElementSubImageView.setBackgroundResource(R.drawable.subscribed_gray_circle);
            }
        }

        // whatever the user is subscribed or not, the flag is always available
        String imagePath = g_context.getFilesDir().getAbsolutePath() + File.separator + thisRef + File.separator + flagImageFilename;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Tells the decoder to treat the file as being at the default 160 dpi density. If the file
        // is missing, decodeFile returns null and the image view is cleared.
        opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opt);
        holder.flagImageView.setImageBitmap( bitmap );
        holder.nameTextView.setText(thisContentValues.getAsString("name"));
    }

    // total number of rows
    @Override
    public int getItemCount() {
        ChannelDataClass channelDataClass = ChannelDataClass.getInstance(null);
        // The count is read fresh on every call, so the grid follows ChannelDataClass after any
        // notifyDataSetChanged.
        return channelDataClass.GetNumChannels();
    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public void Refresh() {
        notifyDataSetChanged();
    }

    public void AddChannel(String name)
    {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(final int position) {
        // Returning the position gives every row its own view type. RecyclerView then reuses a
        // holder only for the same position, so a badge state left over from one binding can only
        // show up on that same channel.
        return position;
    }

    protected void onDestroy()
    {

    }
}
