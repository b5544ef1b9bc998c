/*
 * Lets the user edit a set of filters passed in the "filters" intent extra and returns them as an
 * activity result. Each ResultColumn gets one editor fragment chosen by its secondary column ID
 * and keyed by its lower-cased column ID. A RecyclerView lists the filter names, and tapping a row
 * swaps that filter's fragment into the frame. Submitting gathers every fragment's getData into a
 * new map returned with RESULT_OK, while the clear action returns RESULT_CLEAR_FILTER with no
 * data. A static helper counts active filters for a badge.
 */
package filters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class FilterActivity extends AppCompatActivity {
    RecyclerView listView;
    ImageButton backbtn;
    Button submitbtn;
    TextView clearfilter;
    /**
     * Values compared against getSecColumnID() to pick the editor fragment for a column.
     */
    public static String TYPE_DATE_RANGE = "1000";
    public static String TYPE_DATE = "1001";
    public static String TYPE_CHECKBOX_SINGLE = "1002";
    public static String TYPE_CHECKBOX_MULTIPLE = "1003";
    public static String TYPE_MONTH_YEAR = "1004";
    public static String TYPE_DUE_DATE = "1005";

    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a clear request
     * from a submit or a back press.
     */
    public static int RESULT_CLEAR_FILTER = -2;

    FilterListAdapter filterListAdapter;

    ColumnWiseResultHashMap filters;
    /**
     * Keys of the incoming map in its iteration order; list positions index into this.
     */
    ArrayList<String> filterNames;

    /**
     * Position of the highlighted row; it changes only when a fragment exists for the tapped
     * filter.
     */
    int selectedView;

    /**
     * Insertion order follows filters.getValues(), which also fixes the order of columns in the
     * submitted result.
     */
    LinkedHashMap<String, Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        listView = findViewById(R.id.list);
        backbtn = findViewById(R.id.backbtn);
        submitbtn = findViewById(R.id.submitbtn);
        clearfilter = findViewById(R.id.clearfilter);

        backbtn.setOnClickListener(v -> onBackPressed());

        submitbtn.setOnClickListener(v -> onSubmitClicked());

        // The extra must be present, because the list, the fragments and the first selection all
        // depend on it.
        filters = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("filters");
        filterNames = new ArrayList<>(filters.QueryResult.keySet());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(linearLayoutManager);
        filterListAdapter = new FilterListAdapter(FilterActivity.this);
        listView.setAdapter(filterListAdapter);

        fragments = new LinkedHashMap<>();

        // A column whose type matches none of the constants gets no fragment, so it cannot be
        // opened and is left out of the submitted result.
        for (ResultColumn resultColumn : filters.getValues()) {
            if (resultColumn.getSecColumnID().equalsIgnoreCase(TYPE_DATE_RANGE)) {
                DateRangeFragment fragment;
                fragments.put(resultColumn.getColumnID().toLowerCase(), (fragment = new DateRangeFragment()));
                fragment.setData(resultColumn);
                continue;
            }
            if (resultColumn.getSecColumnID().equalsIgnoreCase(TYPE_CHECKBOX_SINGLE)) {
                CheckboxFragmentV2 fragment;
                fragments.put(resultColumn.getColumnID().toLowerCase(), (fragment = new CheckboxFragmentV2()));
                fragment.setData(resultColumn, true);
                continue;
            }
            if (resultColumn.getSecColumnID().equalsIgnoreCase(TYPE_CHECKBOX_MULTIPLE)) {
                CheckboxFragmentV2 fragment;
                fragments.put(resultColumn.getColumnID().toLowerCase(), (fragment = new CheckboxFragmentV2()));
                fragment.setData(resultColumn, false);
                continue;
            }
            if (resultColumn.getSecColumnID().equalsIgnoreCase(TYPE_MONTH_YEAR)) {
                MonthSelectorFragment fragment;
                fragments.put(resultColumn.getColumnID().toLowerCase(), (fragment = new MonthSelectorFragment()));
                fragment.setData(resultColumn);
                continue;
            }
            if (resultColumn.getSecColumnID().equalsIgnoreCase(TYPE_DATE)) {
                DateFragment fragment;
                fragments.put(resultColumn.getColumnID().toLowerCase(), (fragment = new DateFragment()));
                fragment.setData(resultColumn);
                continue;
            }
            if (resultColumn.getSecColumnID().equalsIgnoreCase(TYPE_DUE_DATE)) {
                DueDateSelectorFragment fragment;
                fragments.put(resultColumn.getColumnID().toLowerCase(), (fragment = new DueDateSelectorFragment()));
                fragment.setData(resultColumn);
                continue;
            }
        }

        // Runs after the adapter is set because setSelection refreshes it; it shows the first
        // filter's editor on open and expects at least one filter name.
        setSelection(0);

        clearfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CLEAR_FILTER);
                finish();
            }
        });
    }

    /**
     * One row per filter name; it reads filterNames, filters and selectedView directly from the
     * activity.
     */
    public class FilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        boolean loading = false;

        public FilterListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_list_tile, parent, false);
            holder = new ItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            return filterNames.size();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView filter, count;
            View view;
            int position;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                filter = view.findViewById(R.id.filter);
                count = view.findViewById(R.id.count);
            }

            public void populateView(final int position) {
                this.position = position;
                // The selected row is white with primary-colour text and the others are off-white
                // with black text; setSelection refreshes the whole list so the previous row loses
                // this highlight.
                if (position == selectedView) {
                    view.setBackgroundColor(getResources().getColor(R.color.White));
                    filter.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.OffWhite));
                    filter.setTextColor(getResources().getColor(R.color.black));
                }

                filter.setText(filters.getColumn(filterNames.get(position)).getColumnID());
                // Value 0 of the column drives the count: "-1" hides it, and anything else shows
                // the number of comma-separated parts, so "3,8,12" shows 3 and a single value
                // shows 1.
                String value = filters.getColumnValue(filterNames.get(position), 0);

                if (!value.equalsIgnoreCase("-1")) {
                    count.setText((value.split(",").length) + "");
                    count.setVisibility(View.VISIBLE);
                } else {
                    count.setVisibility(View.GONE);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured at bind time; notifyDataSetChanged rebinds
                        // every row, so these listeners are renewed after each selection.
                        setSelection(position);
                    }
                });
            }
        }
    }

    /**
     * Builds a fresh map instead of editing the incoming one. It asks each fragment, in insertion
     * order, for its ResultColumn, so pending edits such as a typed day count are folded in first.
     */
    public void onSubmitClicked() {
        ColumnWiseResultHashMap resultColumns = new ColumnWiseResultHashMap();
        // Each branch casts to the concrete type because the fragments share no common getData
        // method.
        for (Fragment fragment : fragments.values()) {
            if (fragment instanceof DateRangeFragment) {
                resultColumns.addResultColumn(((DateRangeFragment) fragment).getData());
                continue;
            }
            if (fragment instanceof CheckboxFragmentV2) {
                resultColumns.addResultColumn(((CheckboxFragmentV2) fragment).getData());
                continue;
            }
            if (fragment instanceof MonthSelectorFragment) {
                resultColumns.addResultColumn(((MonthSelectorFragment) fragment).getData());
                continue;
            }
            if (fragment instanceof DateFragment) {
                resultColumns.addResultColumn(((DateFragment) fragment).getData());
                continue;
            }
            if (fragment instanceof DueDateSelectorFragment) {
                resultColumns.addResultColumn(((DueDateSelectorFragment) fragment).getData());
                continue;
            }
        }

        Intent intent = new Intent();
        // The caller reads the result back under the same "filters" key it sent.
        intent.putExtra("filters", resultColumns);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Looks up the fragment by the filter name at this position; if no fragment is stored under
     * that key, neither the selection nor the frame changes.
     */
    public void setSelection(int position) {
        Fragment fragment = fragments.get(filterNames.get(position));
        if (fragment == null) return;
        selectedView = position;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replace swaps in the chosen editor; the fragments keep their root views, so switching
        // back shows earlier edits.
        fragmentTransaction.replace(R.id.frame, fragment);
        fragmentTransaction.commit();
        filterListAdapter.notifyDataSetChanged();
    }

    /**
     * Counts filters whose first value is not "-1" on a new thread, then posts the result to the
     * UI thread, where the badge view must be updated; a count of zero hides the badge. Values
     * "-1", "4" and "-2" give a badge of 2.
     */
    public static void setBadgeCount(Activity activity, ImageBadgeView imageBadgeView, ColumnWiseResultHashMap filters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (ResultColumn resultColumn : filters.getValues()) {
                    if (resultColumn.getValues().get(0).equalsIgnoreCase("-1")) continue;
                    count++;
                }
                int finalCount = count;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageBadgeView.setBadgeValue(finalCount);
                        if (finalCount == 0)
                            imageBadgeView.visibleBadge(false);
                        else imageBadgeView.visibleBadge(true);
                    }
                });
            }
        }).start();
    }
}
