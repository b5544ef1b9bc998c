/*
 * Shows one RecyclerView list that mixes section headings and item tiles, one per row of a
 * ColumnWiseResultHashMap. The row's ViewType column picks the layout for each position. The
 * heading code gets the heading layout, and every other code gets the tile layout. Both holders
 * store the position they were bound to and read columns from the shared map through getData, so
 * the map's row order is the list order. Tapping a tile passes its position back to the hosting
 * screen.
 */
package drabetia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import categories.Categories;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import pelrevia.ColumnWiseResultHashMap;

public class WorkHistoryActivityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public Context context;
    ColumnWiseResultHashMap columnWiseResultHashMap;
    /**
     * These view-type codes are compared with the parsed ViewType column. Only TYPE_HEADING is
     * tested, so 0, 1 or any other integer gets the tile layout.
     */
    static int TYPE_ACTIVITY=0,TYPE_TICKET=1,TYPE_HEADING =2;
    boolean loading=false;

    public WorkHistoryActivityListAdapter(Context context,ColumnWiseResultHashMap columnWiseResultHashMap){
        this.columnWiseResultHashMap=columnWiseResultHashMap;
        this.context= context;


    }


    @Override
    public int getItemViewType(int position) {
        // The ViewType column must hold an integer string, because a non-numeric value makes
        // parseInt throw during layout. For example, "2" yields TYPE_HEADING.
        int viewtype=Integer.parseInt(columnWiseResultHashMap.getColumnValue("ViewType",position));
        return viewtype;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder{
        int position;
        View view;
        TextView description,tat;
        ImageView categoryimg;
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;

            description = itemView.findViewById(R.id.description);
            tat = view.findViewById(R.id.tat);
            categoryimg = view.findViewById(R.id.categoryimg);
        }

        /**
         * The click listener is rebuilt on every bind so it captures the current position. A
         * recycled holder would otherwise report the position it was created for.
         */
        public void populateView(final int position){
            this.position=position;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any context that is not WorkHistory_Main is cast to ActivitiesListActivity.
                    // The adapter must be built with one of these two as its context, or a tap
                    // throws ClassCastException.
                    if(context instanceof WorkHistory_Main) {
                        ((WorkHistory_Main) context).onActivityClick(position);
                    } else {
                        ((ActivitiesListActivity) context).onActivityClick(position);
                    }
                }
            });
            setData();
        }

        public void setData() {
            description.setText(getData("Description"));
            // FilledTAT is parsed as an integer before getTatString formats it, with false as the
            // second argument. A missing or non-numeric value throws here.
            tat.setText(UserInformation.getTatString(Integer.parseInt(getData("FilledTAT")),false));

            Categories.setCategoryImgToHolderFromName(context,getData("Category"),categoryimg);
        }

        /**
         * Reads the adapter's current map at the position stored by populateView, so it only gives
         * this tile's data after populateView has run.
         */
        public String getData(String columnName){
            return columnWiseResultHashMap.getColumnValue(columnName,position);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerView.ViewHolder viewHolder=holder;
        // Any holder that is not an ItemViewHolder is cast to HeadingViewHolder. This holds
        // because onCreateViewHolder creates only these two kinds.
        if(viewHolder instanceof ItemViewHolder)
            ((ItemViewHolder) viewHolder).populateView(position);
        else
            ((HeadingViewHolder) viewHolder).populateView(position);
    }



    @Override
    public int getItemCount() {
        int count=0;
        count=columnWiseResultHashMap.getRowCount();

        return count;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_HEADING){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_history_activity_list_heading, parent, false);
            return new HeadingViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_history_activity_tile, parent, false);
            return new ItemViewHolder(view);
        }
    }

    public class HeadingViewHolder extends RecyclerView.ViewHolder{
        int position;
        View view;
        TextView heading;

        public HeadingViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            heading =  view.findViewById(R.id.heading);

        }

        public void populateView(int position){
            this.position=position;
            // ActivityType decides the heading text. "0" gives Activities, "1" gives Tickets, and
            // any other value, including an empty string, gives Meetings.
            if(getData("ActivityType").equalsIgnoreCase("0")){
                heading.setText("Activities");
            } else if(getData("ActivityType").equalsIgnoreCase("1")){
                heading.setText("Tickets");
            } else {
                heading.setText("Meetings");
            }
        }

        public String getData(String columnName){
            return columnWiseResultHashMap.getColumnValue(columnName,position);
        }
    }

    public void setLoading(boolean loading) {
        this.loading=loading;
    }

}
