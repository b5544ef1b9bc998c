/*
 * Binds each row of a column-wise query result to an activity tile in a RecyclerView, using one
 * tile layout for every row. The fragment creates the adapter with a result and later swaps in new
 * results through notifyDataSetChanged(map). The row count comes straight from the current result.
 * Each ItemViewHolder stores its row position in populateView. setData then reads that row's
 * columns by name through getData to fill the tile, and a tap on the tile is passed back to the
 * fragment's onItemClick with the position.
 */
package velnoria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import categories.Categories;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import pelrevia.ColumnWiseResultHashMap;

public class YourActivitiesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public Context context;
    ColumnWiseResultHashMap columnWiseResultHashMap;
    boolean loading = false;
    int ScreenID;
    YourActivitiesListFragment yourActivitiesListFragment;
    /**
     * Reminders are read once, when the adapter is built. Swapping results through
     * notifyDataSetChanged(map) does not reload them, so the reminder icons reflect the state at
     * construction.
     */
    UserInformation.ReminderHashMap reminderHashMap;
    Animation rotate;

    public YourActivitiesListAdapter(YourActivitiesListFragment yourActivitiesListFragment, Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {

        this.columnWiseResultHashMap = columnWiseResultHashMap;
        this.context = context;
        this.yourActivitiesListFragment = yourActivitiesListFragment;
        this.reminderHashMap = UserInformation.getReminderHashMap(context);
    }

    /**
     * Replaces the whole backing result and redraws every row; getItemCount and getData read the
     * new map from then on.
     */
    public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {

        this.columnWiseResultHashMap = columnWiseResultHashMap;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses view type 0, which is the only case onBindViewHolder handles and the only
        // holder onCreateViewHolder builds.
        int viewType = 0;

                viewType = 0;



        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_list_tile, parent, false);
            viewHolder = new YourActivitiesListAdapter.ItemViewHolder(view);


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {

            case 0:
                ItemViewHolder productHolder = (ItemViewHolder) holder;
                productHolder.populateView(position);
                break;


        }
    }

    @Override
    public int getItemCount() {

            return columnWiseResultHashMap.getRowCount();


    }

    public void setLoading(boolean value) {

        loading = value;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        int position;
        TextView description;
        TextView tat;
        TextView freq;
        ImageView img;
        TextView category;
        ImageView reminderImg;
        View view;

        public ItemViewHolder(View view) {
            super(view);
            this.view = view;
            description = view.findViewById(R.id.Description);
            tat = view.findViewById(R.id.tat);
            freq = view.findViewById(R.id.freq);
            img = view.findViewById(R.id.img);
            category = view.findViewById(R.id.categoryImg);
            reminderImg = view.findViewById(R.id.reminder);
        }

        /**
         * Must run before setData, since getData looks up columns by the stored position. The
         * click listener captures this call's position, so a recycled holder reports the row it
         * was last bound to.
         */
        public void populateView(int position) {
            this.position = position;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    yourActivitiesListFragment.onItemClick(position);
                }
            });

            setData();

        }

        public void setData() {


            String activityID = getData("ActivityID");
            UserInformation.Reminder reminder = reminderHashMap.getReminder(UserInformation.Reminder.getReminderIDFromActivityID(context, activityID, context.getResources().getString(R.string.activity)));
            // The icon shows only for a reminder that exists and is enabled. Both other cases set
            // GONE explicitly because a recycled holder may still show the icon from an earlier
            // row.
            if(reminder!=null){
                if(reminder.isEnabled()){
                    reminderImg.setVisibility(View.VISIBLE);
                }else{
                    reminderImg.setVisibility(View.GONE);
                }
            }else{
                reminderImg.setVisibility(View.GONE);
            }
            description.setText(getData("Description"));
            // TAT must hold an integer string; anything else makes Integer.parseInt throw
            // NumberFormatException during binding.
            tat.setText(UserInformation.getTatString(Integer.parseInt(getData("TAT")), false));
            freq.setText(UserInformation.getFrequencyString(getData("FreqHours"), getData("freqDays"), getData("freqMonths")));
            // The single Category value drives both the image and the text label.
            Categories.setCategoryImgToHolderFromName(context, getData("Category"), img);
            category.setText(getData("Category"));
        }

        public String getData(String columnName) {
            return columnWiseResultHashMap.getColumnValue(columnName, position);
        }
    }


}
