/*
 * Shows a flattened table of rows as two kinds of tiles: employee tiles with a coloured
 * work-percentage bar, and activity tiles with description, TAT, frequency and category. Each
 * row's "ViewType" column picks its tile, and each holder reads the other columns for its bound
 * position through getData. Taps on activity tiles go back to the owning fragment's onItemClick
 * with the row position. The init array, sized once from the row count, records which employee
 * rows have already animated their bar.
 */
package miderel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import categories.Categories;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.skydoves.progressview.ProgressView;

import pelrevia.ColumnWiseResultHashMap;

public class ActivityReconciliationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are written into the ViewType column by the fragment's sortData;
     * onCreateViewHolder treats only 0 as an activity tile and any other value as an employee
     * tile.
     */
    static int TYPE_USER = 1;
    static int TYPE_ACTIVITY = 0;
    ColumnWiseResultHashMap columnWiseResultHashMap;
    public Context context;
    ActivityReconciliationListFragment activityReconciliationListFragment;
    boolean loading = false;
    /**
     * Holds one slot per row, null until that employee row is first bound, then true.
     */
    Boolean[] init;
    Animation rotate;
    int ScreenID;

    public ActivityReconciliationListAdapter(ActivityReconciliationListFragment activityReconciliationListFragment, ColumnWiseResultHashMap columnWiseResultHashMap) {
        this.columnWiseResultHashMap = columnWiseResultHashMap;
        this.activityReconciliationListFragment = activityReconciliationListFragment;
        context = activityReconciliationListFragment.getActivity();
        // The array is sized only here, so the row count must not grow after construction; the
        // fragment builds a fresh adapter for every load, which keeps the two in step.
        init = new Boolean[columnWiseResultHashMap.getRowCount()];
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ACTIVITY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_list_tile, parent, false);
            return new ActivityViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.miderel_user_tile, parent, false);
            return new UserViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder's class rather than the view type, so each holder fills itself
        // from the same row position.
        if (holder instanceof ActivityViewHolder) {
            ((ActivityViewHolder) holder).populateView(position);
        } else {
            holder.setIsRecyclable(true);
            ((UserViewHolder) holder).populateView(position);
        }

    }

    @Override
    public int getItemCount() {
        return (columnWiseResultHashMap.getRowCount());
    }

    @Override
    public int getItemViewType(int position) {
        // The ViewType value is stored as text and parsed here; a row with a missing or
        // non-numeric value makes parseInt throw.
        return (Integer.parseInt(columnWiseResultHashMap.getColumnValue("ViewType", position)));
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public class ActivityViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView tat, freq;
        TextView description;
        View view;
        int position;
        TextView category;

        public ActivityViewHolder(View view) {
            super(view);
            this.view = view;
            description=view.findViewById(R.id.Description);
            tat=view.findViewById(R.id.tat);
            freq=view.findViewById(R.id.freq);
            img=view.findViewById(R.id.img);
            category = view.findViewById(R.id.categoryImg);
        }

        /**
         * The stored position is what getData reads, so it must be set before setData runs; the
         * listener captures the same position for the click.
         */
        public void populateView(int position) {
            this.position = position;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activityReconciliationListFragment.onItemClick(position);
                }
            });
            setData();
        }

        public void setData() {

            description.setText(getData("Description"));
            // TAT is parsed as a whole number before being formatted, so a non-integer value
            // throws here.
            tat.setText(UserInformation.getTatString(Integer.parseInt(getData("TAT")),false));
            freq.setText(UserInformation.getFrequencyString(getData("FreqHours"),getData("freqDays"),getData("freqMonths")));

            Categories.setCategoryImgToHolderFromName(context.getApplicationContext(),getData("Category"),img);
            category.setText(getData("Category"));


        }

        public String getData(String columnName) {
            return columnWiseResultHashMap.getColumnValue(columnName, position);
        }
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        ProgressView progressView;
        View view;
        int position;

        public UserViewHolder(View view) {
            super(view);
            this.view = view;
            img=view.findViewById(R.id.img);
            progressView=view.findViewById(R.id.progress);

            setIsRecyclable(true);

        }

        public void populateView(int position) {
            this.position = position;
            UserInformation.setEmpPhotoToHolder(context,getData("EmpID"),img,100);
            // The float is truncated toward zero, so "89.9" becomes 89 and falls in the yellow
            // band.
            int workPercentage=(int)Float.parseFloat(getData("WorkPercentage"));
            progressView.setLabelText(getData("FirstName") +" " + getData("LastName") +" " + workPercentage +"%");
            int progressColor=0;
            // Bands: below 30 gives ShiftClosed, 30 to 89 gives Yellow, and 90 or more gives
            // ShiftOpen; for example 45 gives Yellow.
            if(workPercentage<30) {
                progressColor = context.getResources().getColor(R.color.ShiftClosed);
            }
            else if(workPercentage<90) {
                progressColor = context.getResources().getColor(R.color.Yellow);
            }
            else {
                progressColor = context.getResources().getColor(R.color.ShiftOpen);
            }
            progressView.getHighlightView().setColor(progressColor);
            // Animate the progress only the first time this row is shown
            if (init[position]!=null&&init[position]) {
                progressView.setAnimating(false);
                progressView.setProgress(workPercentage);
            }
            else
            {
                init[position]=true;
                progressView.setAnimating(true);
                progressView.setProgress(workPercentage);
            }
        }

        public String getData(String columnName) {
            return columnWiseResultHashMap.getColumnValue(columnName, position);
        }

        public void setData() {
        }

    }
}
