/*
 * Shows a list of strings as a grid of cells and, after an answer, marks one cell as correct and
 * one as incorrect. The constructor and updateData copy the strings into the adapter's own list
 * and keep numElements equal to its size. HandleClick stores the two marked positions and redraws
 * every cell. A tap on a cell goes through its ViewHolder to the registered ItemClickListener
 * along with the cell's adapter position.
 */
package com.pellanor.declanflashcards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ExerciseGridRecyclerViewAdapter extends RecyclerView.Adapter<ExerciseGridRecyclerViewAdapter.ViewHolder> {

    private ArrayList<String> characterItems;
    /**
     * Count reported to RecyclerView; kept in step with characterItems by the constructor and
     * updateData.
     */
    int numElements=20;

    /**
     * Positions of the cells marked correct and incorrect; -1 means no mark, and updateData resets
     * both to -1.
     */
    int nCorrect=-1;
    int nInCorrect=-1;


    Context g_context;

    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public ExerciseGridRecyclerViewAdapter(Context context,  ArrayList<String> data) {
        this.g_context=context;

        this.mInflater = LayoutInflater.from(context);
        characterItems=new ArrayList<String>();
        if (data!=null) characterItems.addAll(data);
        numElements=characterItems.size();
    }

    protected void onDestroy() {


    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.element_gridexercise, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Correct is tested first, so if both marks name the same position that cell shows the
        // correct background. Example: nCorrect=2 and nInCorrect=5 give cell 2 the correct
        // background and cell 5 the incorrect one, and every other cell is dimmed to 0.3.
        if (position==nCorrect)
            holder.girdExerciseElementLayout.setBackgroundResource(R.drawable.gridexercise_element_correct);
        else if (position==nInCorrect)
            holder.girdExerciseElementLayout.setBackgroundResource(R.drawable.gridexercise_element_incorrect);
        else
            holder.girdExerciseElementLayout.setBackgroundResource(R.drawable.gridexercise_element_back);


        if (nCorrect!=-1 && (position!=nCorrect && position!=nInCorrect))
            holder.girdExerciseElementTextView.setAlpha(0.3f);
        else
            holder.girdExerciseElementTextView.setAlpha(1.0f);




        holder.girdExerciseElementTextView.setText((characterItems.get(position)));

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return numElements;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ExerciseGridSquareFrameLayout girdExerciseElementLayout;
        TextView girdExerciseElementTextView;


        ViewHolder(View itemView) {

            super(itemView);


            girdExerciseElementLayout = (ExerciseGridSquareFrameLayout)itemView.findViewById(R.id.girdExerciseElementLayout);
            girdExerciseElementTextView = (TextView)itemView.findViewById(R.id.girdExerciseElementTextView);

            itemView.setOnClickListener(this);
        }

        /**
         * getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a data change is pending,
         * and the listener then receives -1.
         */
        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());

        }
    }



// allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {

        this.mClickListener = itemClickListener;
    }

    public void HandleClick(int correctPosition, int incorrectPosition)
    {
        nCorrect=correctPosition;
        nInCorrect=incorrectPosition;
        notifyDataSetChanged();
    }

    /**
     * data must not be null here; only the constructor accepts null.
     */
    public void updateData(ArrayList<String> data) {
        nCorrect=-1;
        nInCorrect=-1;
        characterItems.clear();
        numElements=data.size();
        characterItems.addAll(data);

        notifyDataSetChanged();
    }


    // receives item click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Using the position as the view type gives every item its own type, so a holder is only
     * reused for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


}
