/*
 * Binds each row of a ColumnWiseResultHashMap to a subordinates_list_tile in a RecyclerView,
 * showing first and last name and the employee photo found by EmpID. Each holder stores the row
 * position it was bound to, reads columns from that row and passes taps to
 * PendingApprovalsListFragment.onItemClick with that position.
 */
package brivatec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.PercentageGauge;
import custom_widgets.ScoreView;

import pelrevia.ColumnWiseResultHashMap;

public class PendingApprovalsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ColumnWiseResultHashMap columnWiseResultHashMap;
    boolean loading=false;
    public Context context;
    Animation rotate;
    PendingApprovalsListFragment pendingApprovalsListFragment;
    int ScreenID;


    public PendingApprovalsListAdapter(PendingApprovalsListFragment pendingApprovalsListFragment, ColumnWiseResultHashMap columnWiseResultHashMap) {
        this.columnWiseResultHashMap=columnWiseResultHashMap;
        this.pendingApprovalsListFragment=pendingApprovalsListFragment;
        // The context comes from the fragment's activity when the adapter is built and is used
        // later for loading photos.
        this.context=pendingApprovalsListFragment.getActivity();

    }

    @Override
    public int getItemViewType(int position) {

            // All rows use one layout, so every position has the same view type.
            return 0;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subordinates_list_tile, parent, false);
            return new ItemViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {


        ItemViewHolder itemHolder = (ItemViewHolder)holder;
        // The bound position reaches both the data lookup and the click listener through
        // populateView.
        itemHolder.populateView(position);
    }



    @Override
    public int getItemCount() {
        // There is one item per result row.
        return columnWiseResultHashMap.getRowCount();
    }

    public class ItemViewHolder extends  RecyclerView.ViewHolder{
        int position;
        TextView username;

        ImageView empImg;
        View view;
        PercentageGauge percentageGauge;
        ScoreView scoreView;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            this.view = itemView;

            username = view.findViewById(R.id.username);
            empImg = view.findViewById(R.id.img);

            scoreView=view.findViewById(R.id.scoreView);

            // The score view is hidden on every tile.
            scoreView.setVisibility(View.GONE);
        }

        public void populateView(int position){
            // Stored so that getData reads columns from the same row the click reports.
            this.position = position;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                   pendingApprovalsListFragment.onItemClick(position);
                }
            });

            setData();
        }


        public void setData(){
            username.setText(getData("FirstName") + " " + getData("LastName"));
            UserInformation.setEmpPhotoToHolder(context,getData("EmpID"),empImg,100);

        }

        public String getData(String columnID){
            // Reads a column of the holder's stored row, so it depends on populateView having set
            // the position first.
            return columnWiseResultHashMap.getColumnValue(columnID,position);
        }


    }
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
