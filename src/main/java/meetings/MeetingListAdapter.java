/*
 * Shows meetings in a RecyclerView, with a name search driven by the fragment's SearchView. data
 * holds the full table and filteredData holds the rows shown. Each query change, close or new data
 * set goes through onSearchCallled, which schedules a Timer task that runs the Filter on the UI
 * thread; publishResults then swaps in filteredData and redraws. Each tile formats times and dates
 * from its row, labels the meeting stage, and sends taps to MeetingsListFragment.onMeetingClick
 * with a one-row copy.
 */
package meetings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class MeetingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    public Context context;
    MeetingsListFragment meetingsListFragment;
    ColumnWiseResultHashMap data;
    ColumnWiseResultHashMap filteredData;

    private Timer timer;
    /**
     * Each keystroke cancels the pending timer, so filtering runs only 100 ms after the last
     * change.
     */
    private final long DELAY = 100; // milliseconds

    SearchView searchView;
    String searchText;

    public MeetingListAdapter(Context c, MeetingsListFragment frag, ColumnWiseResultHashMap results) {
        context = c;
        meetingsListFragment = frag;
        data = results;
        // Both fields start as the same object, so the full set is shown before any search.
        filteredData = results;

        searchView = frag.searchView;

        // The fragment's searchView and recycler must already exist, because the constructor wires
        // both here.
        setRecycler(frag.recycler);
    }

    public void setRecycler(RecyclerView view) {
        initSearch();

        view.setAdapter(this);
    }

    public void initSearch() {
        // Any query already in the box is read and, when non-blank, reapplied without delay.
        searchText = searchView.getQuery().toString();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchText = query;
                onSearchCallled(true);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                onSearchCallled(true);
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchText = "";
                onSearchCallled(true);
                return false;
            }
        });

        if (!searchText.trim().isEmpty()) {
            onSearchCallled(false);
        }
    }

    public void onSearchCallled(boolean timerdelay) {
        // Cancelling the earlier timer means only the latest query gets filtered. Each search gets
        // its own Timer thread.
        if (timer != null) timer.cancel();
        final Timer t = new Timer();
        timer = t;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFilter().filter(searchText);
                    }
                });
                // The timer cancels itself after its single run so its thread ends.
                t.cancel();
            }
        }, timerdelay ? DELAY : 0);
    }

    public void notifyDataSetChanged(ColumnWiseResultHashMap newdata)
    {
        // Replaces the full table and reapplies the current search text at once, so the visible
        // rows follow the new data.
        data = newdata;
        onSearchCallled(false);
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charString) {
                String charSequence = charString.toString();
                // The blank copy has the same columns but no rows, so matching rows can be
                // appended column by column.
                ColumnWiseResultHashMap filtered = data.getBlankCopy();

                if (charSequence.isEmpty()) {
                    // An empty query shows the full table unchanged.
                    filtered = data;
                } else {
                    for (int i = 0; i < data.getRowCount(); i++) {
                        // Only the Name column is matched, using UserInformation.checkContains.
                        // For a matching row, the value from every column is copied so the columns
                        // stay aligned.
                        if (UserInformation.checkContains(data.getColumnValue("Name", i), charSequence)) {
                            for (ResultColumn col :
                                    data.getValues()) {
                                filtered.getColumn(col.getColumnID()).addValueToArray(col.getValues().get(i));
                            }
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown set and redraws every row.
                filteredData = (ColumnWiseResultHashMap) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.meeting_list_tile, viewGroup, false);

        return new MeetingListAdapter.ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((MeetingListAdapter.ItemViewHolder) viewHolder).populateView(position);
    }

    @Override
    public int getItemCount() {
        // The count follows the filtered rows, not the full table.
        return filteredData.getRowCount();
    }

    public int getItemViewType(int i) {
        return 0;
    }

    boolean updating = false;
    boolean searching = false;
    boolean loading = false;

    public void setLoading(boolean load) {
        loading = load;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView name, participants, date, statustxt, startendtime;
        ImageView hostImg, statusImg, mom;
        int position;

        public ItemViewHolder(View v) {
            super(v);

            view = v;

            name = v.findViewById(R.id.meetingname);
            startendtime = v.findViewById(R.id.meetingstartendtime);
            participants = v.findViewById(R.id.participants);
            hostImg = v.findViewById(R.id.hostImg);
            date = v.findViewById(R.id.date);
            statustxt = v.findViewById(R.id.statustxt);
            statusImg = v.findViewById(R.id.statusimg);
            mom = v.findViewById(R.id.mom);
        }

        public void populateView(final int position) {
            this.position = position;

            // Holders are reused, so visibility and layout params are reset on each bind.
            view.setVisibility(View.VISIBLE);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            name.setText(getData("Name"));

            participants.setText(getData("Attendees"));

            UserInformation.setEmpPhotoToHolder(context,getData("HostEmpID"),hostImg,100);

            // "hh:mm a" gives 12-hour time, and the text is uppercased. For example, 14:05 becomes
            // "02:05 PM".
            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMMM", Locale.getDefault());

            String s = sdfTime.format(UserInformation.getDateFromDateTime(getData("ScheduledTime"))).toUpperCase();
            String e = sdfTime.format(UserInformation.getDateFromDateTime(getData("EndTime"))).toUpperCase();
            Date scheduledTime = UserInformation.getDateFromDateTime(getData("ScheduledTime"));
            String startDate = sdfDate.format(scheduledTime);

            startendtime.setText(s + " - " + e);

            // A day difference of 0 shows "Today" and -1 shows "Tomorrow". Any other difference
            // shows day and full month name, such as "05 March".
            int dayDiff = UserInformation.getDaysBetween(scheduledTime, new Date(System.currentTimeMillis()));

            if (dayDiff == 0) {
                startDate = "Today";
            } else if (dayDiff == -1) {
                startDate = "Tomorrow";
            }
            date.setText(startDate);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The one-row copy comes from filteredData, so the position matches what is on
                    // screen, not the full table.
                    meetingsListFragment.onMeetingClick(filteredData.copyRowToBlank(position));
                }
            });

            // Stage "0" shows text only. Stage "1" shows text plus a dot, green when Joined is "1"
            // and red otherwise. Any other stage hides both.
            if (getData("Stage").equalsIgnoreCase("0"))//Scheduled
            {
                statustxt.setText("Scheduled");
                statustxt.setVisibility(View.VISIBLE);
                statusImg.setVisibility(View.GONE);
            } else if (getData("Stage").equalsIgnoreCase("1"))//started
            {
                statustxt.setText("Meeting Started");

                statusImg.setVisibility(View.VISIBLE);
                statustxt.setVisibility(View.VISIBLE);

                if (getData("Joined").equalsIgnoreCase("1")) {
                    statusImg.setImageResource(R.drawable.green_dot);
                } else {
                    statusImg.setImageResource(R.drawable.red_dot);
                }
            } else { //ended
                statustxt.setVisibility(View.GONE);
                statusImg.setVisibility(View.GONE);
            }

            // The MOM icon shows only when HasMOM is "1".
            if (getData("HasMOM").equalsIgnoreCase("1")) {
                mom.setVisibility(View.VISIBLE);
            } else {
                mom.setVisibility(View.GONE);
            }
        }

        public String getData(String column) {
            // Reads from filteredData at the bound position, so values match the visible row.
            return filteredData.getColumnValue(column, position);
        }
    }
}
