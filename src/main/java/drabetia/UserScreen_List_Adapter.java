/*
 * Turns a keyed, ordered map of result sets into a scrolling list of profile tiles, one tile per
 * kept entry, in the map's insertion order. setData drops entries whose key has no tile type and
 * drops a current-leaves set with no rows. getItemViewType and onBindViewHolder both map an
 * adapter position back to a key through the same ordered key list. onCreateViewHolder picks a
 * layout and holder class per type, and each holder draws itself through the shared ViewHolder
 * interface. Most holders skip redrawing when checkSame finds the bound set's content unchanged,
 * using the item view's tag as the cache; the user's basicInfo row feeds the tiles' extras for the
 * screens they open.
 */
package drabetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.AllScoreViewV2;
import custom_widgets.AutosizedGridView;
import custom_widgets.CategoryStackedBar;
import custom_widgets.WrapListView;

import expense.ExpenseListScreen;

import field_pass.FieldPassListScreen;

import flag.FlagsListActivity;

import brarinix.BarGraphView;

import helper_classes.TimezoneHelper;

import home.HomeWebViewTile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kpi.KPIPendencyList_Activity;

import leaves.LeavesList_Activity;

import location_classes.LocationServiceV2;

import location_tracker.LiveTrackerTimelineMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

import tickets.TicketsList_Activity;

import todo.Activity_ToDoList;

/**
 * Every tile type is an int taken from UserInformation.getUniqueID() when the adapter is built, so
 * type values belong to one adapter instance and are compared only with each other, never with
 * fixed constants.
 */
public class UserScreen_List_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Single-row result set for the user shown on the screen; the adapter-level getData reads its
     * first row, and most tiles pass it as an intent extra when they open another screen.
     */
    ColumnWiseResultHashMap basicInfo;
    /**
     * These are instance field initialisers, so Java runs them before the constructor body; that
     * is why setData, called from the constructor, already sees every type value set.
     */
    public int TYPE_SCORE = UserInformation.getUniqueID();
    public int TYPE_WORK_TREND = UserInformation.getUniqueID();
    public int TYPE_TICKET_COUNT = UserInformation.getUniqueID();
    public int TYPE_BIRTHDAY = UserInformation.getUniqueID();
    public int TYPE_YEAR_FILLED = UserInformation.getUniqueID();
    public int TYPE_FLAGS = UserInformation.getUniqueID();
    public int TYPE_ATTENDANCE = UserInformation.getUniqueID();
    public int TYPE_LOCATION = UserInformation.getUniqueID();
    public int TYPE_TEAM_SCORE = UserInformation.getUniqueID();
    public int TYPE_TODO_LIST = UserInformation.getUniqueID();
    public int TYPE_LEAVES_SUMMARY = UserInformation.getUniqueID();
    public int TYPE_MANAGER = UserInformation.getUniqueID();
    public int TYPE_WEBVIEW = UserInformation.getUniqueID();
    public int TYPE_OTHER = UserInformation.getUniqueID();
    public int TYPE_LEAVE_LIST = UserInformation.getUniqueID();
    public int TYPE_KPI_COUNT = UserInformation.getUniqueID();
    /**
     * Only the filtered entries kept by setData; position N in the list is the Nth key in this
     * map's insertion order.
     */
    LinkedHashMap<String, ColumnWiseResultHashMap> resultsets;

    /**
     * setData runs before basicInfo is assigned, which is fine because setData and the type lookup
     * it calls never read basicInfo.
     */
    public UserScreen_List_Adapter(Context context, ColumnWiseResultHashMap basicInfo, LinkedHashMap<String, ColumnWiseResultHashMap> resultSets) {
        this.context = context;
        setData(resultSets);
        this.basicInfo = basicInfo;

    }

    /**
     * Builds a fresh LinkedHashMap holding only entries that map to a tile type, keeping the
     * caller's key order. Example: keys Score, Unknown and CurLeaves with 0 rows keep only Score,
     * so the list shows one tile.
     */
    public void setData(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets) {
        LinkedHashMap<String, ColumnWiseResultHashMap> newResultSets = new LinkedHashMap<>();
        for (String key : resultSets.keySet()) {
            // A key mapped to a null set throws a NullPointerException here, because its row count
            // is read before the type check.
            int viewType = getItemViewType(key, resultSets.get(key).getRowCount());

            if (viewType != -1)
                newResultSets.put(key, resultSets.get(key));
        }
        // The field is replaced, not changed in place, so edits to the caller's map after this
        // call do not reach the list.
        this.resultsets = newResultSets;
    }

    /**
     * Refilters the data before the framework redraws; calling the plain notifyDataSetChanged
     * alone would redraw the old filtered map.
     */
    public void notifyDataSetChanged(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets) {
        setData(resultSets);
        notifyDataSetChanged();
    }

   /**
    * Returns the value in the first row of the named basicInfo column, or the text "-1" when the
    * column is absent. The isComp flag is not read, so both calls with true and false give the
    * same result.
    */
   public String getData(String COLname, boolean isComp) {
        if (basicInfo.getColumn(COLname) != null) {
            return basicInfo.getColumnValue(COLname, 0);
        }
        return "-1";

    }

    /**
     * Maps a set code to a tile type by exact, case-sensitive match; any code not listed gives -1,
     * which setData treats as "do not show". The row count matters only for CurLeaves.
     */
    public int getItemViewType(String setCode, int rowCount) {

        int type = -1;
        switch (setCode) {
            case "Score":
                type = TYPE_SCORE;
                break;
            case "Flags":
                type = TYPE_FLAGS;
                break;
            case "Birthday":
                type = TYPE_BIRTHDAY;
                break;
            case "TicketCount":
                type = TYPE_TICKET_COUNT;
                break;
            case "KPICount":
                type = TYPE_KPI_COUNT;
                break;

            case "WorkTrend":
                type = TYPE_WORK_TREND;
                break;
            case "YearFilled":
                type = TYPE_YEAR_FILLED;
                break;
            case "Attendance":
                type = TYPE_ATTENDANCE;
                break;
            case "LiveLocation":
                type = TYPE_LOCATION;
                break;
            case "Team":
                type = TYPE_TEAM_SCORE;
                break;
            case "ToDoSummary":
                type = TYPE_TODO_LIST;
                break;
            case "Leaves":
                type = TYPE_LEAVES_SUMMARY;
                break;
            case "CurLeaves":
                // An empty current-leaves set has no tile at all; every other code gets its tile
                // even with zero rows, and some tiles then hide themselves.
                if(rowCount==0)
                    type=-1;
                else type = TYPE_LEAVE_LIST;
                break;
            case "Manager":
                type = TYPE_MANAGER;
                break;
            case "Other":
                type = TYPE_OTHER;
                break;
            case "WebView":
                type = TYPE_WEBVIEW;
                break;
        }

        return type;
    }

    @Override
    public int getItemViewType(int position) {
        // Copies the key set into a list on every call to index it by position; the cost grows
        // with the number of tiles, and onBindViewHolder repeats the same lookup so the type and
        // the bound data come from the same key.
        List<String> resultSets = new ArrayList<String>(resultsets.keySet());
        String setCode = resultSets.get(position);

        return getItemViewType(setCode, resultsets.get(setCode).getRowCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_BIRTHDAY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_birthday_tile, parent, false);
            return new BirthdayViewHolder(view);

        } else if (viewType == TYPE_FLAGS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_flagcount_tile_v2, parent, false);
            return new RedFlagViewHolder(view);
        } else if (viewType == TYPE_SCORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_scores_tile, parent, false);
            return new ScoreViewHolder(view);
        } else if (viewType == TYPE_TICKET_COUNT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_ticketcount_tile, parent, false);
            return new TicketCountViewHolder(view);
        } else if (viewType == TYPE_KPI_COUNT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_kpicount_tile, parent, false);
            return new KPICountViewHolder(view);
        } else if (viewType == TYPE_WORK_TREND) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_usage_tile, parent, false);
            return new WorkTrendViewHolder(view);
        } else if (viewType == TYPE_YEAR_FILLED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_workpercent_tile, parent, false);
            return new YearFilledViewHolder(view);
        } else if (viewType == TYPE_ATTENDANCE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_attendance_tile, parent, false);
            return new AttendanceViewHolder(view);
        } else if (viewType == TYPE_LOCATION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_livelocation_tile, parent, false);
            return new LocationViewHolder(view);
        } else if (viewType == TYPE_TEAM_SCORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_team_tile, parent, false);
            return new TeamViewHolder(view);
        } else if (viewType == TYPE_TODO_LIST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_todo_tile, parent, false);
            return new ToDoViewHolder(view);
        } else if (viewType == TYPE_LEAVES_SUMMARY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_leave_tile, parent, false);
            return new LeavesViewHolder(view);
        } else if (viewType == TYPE_MANAGER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_manager_tile, parent, false);
            return new ManagerViewHolder(view);
        } else if (viewType == TYPE_OTHER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_other_tile, parent, false);
            return new OtherViewHolder(view);
        } else if (viewType == TYPE_LEAVE_LIST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_leave_list_tile, parent, false);
            return new LeavesListViewHolder(view);
        } else if (viewType == TYPE_WEBVIEW) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_webview_tile, parent, false);
            return new WebviewViewHolder(view);



        }

        // Reached only for a type value no branch matches; setData keeps only keys whose type has
        // a branch.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Same position-to-key mapping as getItemViewType, so the set bound here is the one whose
        // type chose this holder.
        List<String> resultSets = new ArrayList<String>(resultsets.keySet());
        String setCode = resultSets.get(position);
        ColumnWiseResultHashMap item = resultsets.get(setCode);
        // Every holder class in this adapter implements ViewHolder, so the cast holds for any
        // holder created by onCreateViewHolder.
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.populateView(item);
    }

    @Override
    public int getItemCount() {
        // Counts only the filtered entries, matching the positions used by the two lookups above.
        return resultsets.size();
    }

    /**
     * Lets onBindViewHolder draw any tile without knowing its class; each holder reads its own
     * columns from the set it is given.
     */
    public interface ViewHolder {
        public void populateView(ColumnWiseResultHashMap item);
    }

    /**
     * Shows the first-row DOB value, rendered as HTML.
     */
    private class BirthdayViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        TextView datetxt;
        View view;

        public BirthdayViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            datetxt = itemView.findViewById(R.id.date);

        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            // The tag holds the last set drawn; an untagged view, or one whose tagged set differs
            // in content, is redrawn, and an identical set is skipped. The same guard is used by
            // most holders below.
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {

                view.setTag(column);
                datetxt.setText(Html.fromHtml(column.getColumnValue("DOB", 0)));
            }

        }
    }

    /**
     * Shows red, yellow and green flag counts for all time, the current month and the previous
     * month, plus both month names, all from row 0.
     */
    private class RedFlagViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        TextView totalRed, totalGreen, totalYellow, currRed, currGreen, currYellow, prevRed, prevGreen, prevYellow, currMonth, prevMonth;
        View view;
        Button viewticket;
        ColumnWiseResultHashMap columnWiseResultHashMap;

        public RedFlagViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            totalRed = view.findViewById(R.id.totalRed);
            totalYellow = view.findViewById(R.id.totalYellow);
            totalGreen = view.findViewById(R.id.totalGreen);
            prevRed = view.findViewById(R.id.prevRed);
            prevYellow = view.findViewById(R.id.prevYellow);
            prevGreen = view.findViewById(R.id.prevGreen);
            currRed = view.findViewById(R.id.currRed);
            currYellow = view.findViewById(R.id.currYellow);
            currGreen = view.findViewById(R.id.currGreen);
            currMonth = view.findViewById(R.id.currMonth);
            prevMonth = view.findViewById(R.id.prevMonth);
            viewticket = view.findViewById(R.id.flagviewall);

        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {
                // Must be stored before the getData calls below, because this holder's getData
                // reads this field, not the column argument.
                this.columnWiseResultHashMap = column;

                view.setTag(column);
                // The listener is attached again on each redraw; it reads the adapter's basicInfo
                // when clicked, not when attached.
                viewticket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FlagsListActivity.class);
                        intent.putExtra("data",basicInfo);
                        context.startActivity(intent);
                    }
                });

                totalRed.setText(getData("RedTotalCount"));
                totalYellow.setText(getData("YellowTotalCount"));
                totalGreen.setText(getData("GreenTotalCount"));
                currRed.setText(getData("RedMonthCount"));
                currYellow.setText(getData("YellowMonthCount"));
                currGreen.setText(getData("GreenMonthCount"));
                prevRed.setText(getData("RedPrevMonthCount"));
                prevYellow.setText(getData("YellowPrevMonthCount"));
                prevGreen.setText(getData("GreenPrevMonthCount"));
                currMonth.setText(getData("MonthName"));
                prevMonth.setText(getData("PrevMonthName"));

            }

        }

       /**
        * Reads row 0 of the set last given to populateView and parses it as HTML for the text
        * views.
        */
       public Spanned  getData(String COLname) {
            return Html.fromHtml(columnWiseResultHashMap.getColumnValue(COLname, 0));
        }
    }

    /**
     * Draws the score widget and a title, and hides the whole tile when the set has no rows.
     */
    private class ScoreViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        AllScoreViewV2 allScoreView;
        TextView title;
        View view;

        public ScoreViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            allScoreView = itemView.findViewById(R.id.allscoreview);
            title = view.findViewById(R.id.title);

        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {

                if (column.getRowCount() > 0) {
                    view.setVisibility(View.VISIBLE);
                    // The EmpID comes from basicInfo, not from the score set; the flag passed is
                    // ignored by getData.
                    allScoreView.setScores(getData("EmpID", view.getTag() == null),column);
                    // The tag is set only when there are rows, so an empty set is never cached and
                    // is checked again on the next bind.
                    view.setTag(column);
                    // Input is read with English rules, while the month name is written in the
                    // device's default locale.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyMM", Locale.ENGLISH);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM");
                    // A Title column, when present, wins over the derived month title.
                    if(column.getColumn("Title")==null) {
                        try {
                            // Example: MonthID "2403" parses as year 24, month 03, and the title
                            // becomes "Scores March".
                            Date date = inputFormat.parse(column.getColumnValue("MonthID", 0));
                            String output = outputFormat.format(date);
                            title.setText("Scores " + output);
                        } catch (ParseException e) {
                            // A MonthID that does not fit yyMM leaves the title as "Invalid"
                            // instead of failing the bind.
                            e.printStackTrace();
                            title.setText("Invalid");
                        }
                    }else{
                        title.setText(Html.fromHtml(column.getColumnValue("Title",0)));
                    }
                }else {
                    // GONE hides the tile's content while its slot stays in the list.
                    view.setVisibility(View.GONE);
                }

            }

        }


    }

    /**
     * Shows closed and pending ticket counts from row 0; the button opens the ticket list for the
     * basicInfo user.
     */
    private class TicketCountViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        TextView closedcount, pendingcount;
        View view;
        Button viewticket;

        public TicketCountViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            closedcount = view.findViewById(R.id.closedcount);
            pendingcount = view.findViewById(R.id.pendingcount);
            viewticket = view.findViewById(R.id.ticketviewall);

        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {

                view.setTag(column);
                viewticket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TicketsList_Activity.class);
                        intent.putExtra("data",basicInfo);
                        context.startActivity(intent);
                    }
                });

                closedcount.setText(Html.fromHtml(column.getColumnValue("ClosedTickets",0)));
                pendingcount.setText(Html.fromHtml(column.getColumnValue("PendingTickets",0)));

            }

        }
    }
    /**
     * Same layout pattern as the ticket tile, with closed and pending KPI counts and a button that
     * opens the KPI pendency list.
     */
    private class KPICountViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        TextView closedcount, pendingcount;
        View view;
        Button viewticket;

        public KPICountViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            closedcount = view.findViewById(R.id.closedcount);
            pendingcount = view.findViewById(R.id.pendingcount);
            viewticket = view.findViewById(R.id.ticketviewall);

        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {

                view.setTag(column);
                viewticket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, KPIPendencyList_Activity.class);
                        intent.putExtra("data",basicInfo);
                        context.startActivity(intent);
                    }
                });

                closedcount.setText(Html.fromHtml(column.getColumnValue("ClosedKPIs",0)));
                pendingcount.setText(Html.fromHtml(column.getColumnValue("PendingKPIs",0)));

            }

        }
    }

    /**
     * Hands the whole set to the bar graph and wires the button to the work history screen for the
     * basicInfo user.
     */
    private class WorkTrendViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        BarGraphView barGraphView;
        Button workhistory;
        View view;

        public WorkTrendViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            barGraphView = view.findViewById(R.id.graph);
            workhistory = view.findViewById(R.id.workhistory);
        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {

                view.setTag(column);
                barGraphView.setColumnWiseResultHashMap(column);

                workhistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, WorkHistory_Main.class);
                        intent.putExtra("data",basicInfo);
                        context.startActivity(intent);
                    }
                });
            }

        }
    }

    /**
     * Draws a single-segment stacked bar whose category follows the year-filled percentage.
     */
    private class YearFilledViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        CategoryStackedBar categoryStackedBar;
        View view;

        public YearFilledViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            categoryStackedBar = view.findViewById(R.id.stackedBar);

        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {

                view.setTag(column);
                // The value is parsed as a float and truncated, so "89.7" becomes 89. Text that is
                // not a number throws a NumberFormatException, and a missing value throws from
                // Float.parseFloat.
                int percent = (int) Float.parseFloat(column.getColumnValue("YearFilledPercentage", 0));

                String category = "Miscellaneous";
                // Below 30 is Miscellaneous, 30 to 89 is Training, 90 and above is IT; for example
                // 89 gives Training and 90 gives IT.
                if (percent < 30)
                    category = "Miscellaneous";
                else if (percent < 90)
                    category = "Training";
                else
                    category = "IT";
                // Builds a one-column set, with the category as the column ID and the percent text
                // as its only value, which is the shape handed to setChartData.
                ColumnWiseResultHashMap stackData = new ColumnWiseResultHashMap();
                ResultColumn resultColumn = new ResultColumn().setColumnID(category).addValueToArray("" + percent);
                stackData.addResultColumn(resultColumn);

                categoryStackedBar.setChartData(stackData);

            }

        }
    }

    /**
     * Shows attendance figures from row 0; getData reads the stored set, so the field is set
     * before any lookup.
     */
    private class AttendanceViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        TextView present, expected, latemarks, halfdays, earlycheckout, title;
        View view;
        ColumnWiseResultHashMap columnWiseResultHashMap;

        public AttendanceViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            title = view.findViewById(R.id.title);
            present = view.findViewById(R.id.present);
            expected = view.findViewById(R.id.expected);
            halfdays = view.findViewById(R.id.halfdays);
            latemarks = view.findViewById(R.id.latemarks);
            earlycheckout = view.findViewById(R.id.earlycheckout);
        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {
                this.columnWiseResultHashMap = column;
                view.setTag(column);
                // The title is set as plain text, while the count fields are parsed as HTML.
                title.setText(column.getColumnValue("Title", 0));
                present.setText(Html.fromHtml(getData("Present")));
                expected.setText(Html.fromHtml(getData("ExpAtt")));
                halfdays.setText(Html.fromHtml(getData("HalfDays")));
                latemarks.setText(Html.fromHtml(getData("LateMarks")));
                earlycheckout.setText(Html.fromHtml(getData("EarlyCheckout")));

            }

        }

        public String getData(String colName) {
            return columnWiseResultHashMap.getColumnValue(colName,0);
        }
    }

    /**
     * Shows when and where the user was last located, with an office or field icon, and opens the
     * timeline map on click.
     */
    private class LocationViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        TextView time, locationname;
        ImageView locationtype;
        Button viewtimeline;
        View view;
        ColumnWiseResultHashMap columnWiseResultHashMap;

        public LocationViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            time = view.findViewById(R.id.time);
            locationname = view.findViewById(R.id.locationname);
            locationtype = view.findViewById(R.id.locationtype);
            viewtimeline = view.findViewById(R.id.viewtimeline);
        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {

            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {
                this.columnWiseResultHashMap = column;
                view.setTag(column);

                // The time is written in the default locale and upper-cased, for example "09:15
                // AM, 04 MAR" after the prefix.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a, dd MMM");
                time.setText("Updated : " + sdf.format(UserInformation.getDateFromDateTime(getData("PhoneLogTime"))).toUpperCase());

                // Only the exact value "1", case ignored, shows the office icon; any other value
                // shows the field icon.
                if (getData("LocationInOffice").equalsIgnoreCase("1")) {
                    locationtype.setImageResource(R.drawable.org_work);

                } else {
                    locationtype.setImageResource(R.drawable.field_work);
                }
                // A coordinates value of "-1" counts as no coordinates, and the message text is
                // shown as it is.
                if (!getData("GPSCoordinates").equalsIgnoreCase("-1")) {
                    // When the message is only the raw coordinates, an address is looked up for
                    // them and written into the text view instead; this path casts the context to
                    // Activity, so the adapter must be built with an Activity there.
                    if (getData("Message").equalsIgnoreCase(getData("GPSCoordinates")))
                        LocationServiceV2.setAddressToTextview((Activity) context, LocationServiceV2.getLatLang(getData("GPSCoordinates")), locationname);
                    else
                        locationname.setText(getData("Message"));
                } else {
                    locationname.setText(getData("Message"));
                }
                // The timeline screen gets both the user row and this location set, read from the
                // field when clicked.
                viewtimeline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LiveTrackerTimelineMap.class);
                        intent.putExtra("userdetails", basicInfo);
                        intent.putExtra("data", columnWiseResultHashMap);
                        context.startActivity(intent);
                    }
                });

            }

        }

        public String getData(String colName) {
            return columnWiseResultHashMap.getColumnValue(colName,0);
        }
    }

    /**
     * Shows team title, size and score from row 0; tapping the team row opens the subordinates
     * list for the basicInfo user.
     */
    private class TeamViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        TextView size, score, title;
        View view;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        LinearLayout teamll;

        public TeamViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;

            title = view.findViewById(R.id.title);
            size = view.findViewById(R.id.size);
            score = view.findViewById(R.id.score);
            teamll = view.findViewById(R.id.teamll);
        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {
                this.columnWiseResultHashMap = column;
                view.setTag(column);

                title.setText(Html.fromHtml(getData("Title")));
                size.setText(Html.fromHtml(getData("Size")));
                score.setText(Html.fromHtml(getData("Score")));
                teamll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SubordinatesListActivity.class);
                        intent.putExtra("userdetails", basicInfo);
                        context.startActivity(intent);
                    }
                });

            }

        }

        public String getData(String colName) {
            return columnWiseResultHashMap.getColumnValue(colName,0);
        }
    }

    /**
     * Shows ticket, meeting, activity and overdue to-do counts; every tap target opens the same
     * to-do list.
     */
    private class ToDoViewHolder extends RecyclerView.ViewHolder implements ViewHolder {
        View view;
        ColumnWiseResultHashMap columnWiseResultHashMap;

        public ToDoViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {
                this.columnWiseResultHashMap = column;
                view.setTag(column);

                // Views are looked up on each redraw, not cached in the constructor, so each
                // redraw pays for these lookups.
                CardView cardView = view.findViewById(R.id.todoCard);
                TextView ticketCount = view.findViewById(R.id.ticketCount);
                TextView activityCount = view.findViewById(R.id.activityCount);
                TextView meetingCount = view.findViewById(R.id.meetingCount);
                TextView overdueCount = view.findViewById(R.id.overdueCount);
                Button viewAll = view.findViewById(R.id.todoViewall);
                LinearLayout actToDoLL = view.findViewById(R.id.actToDoll);
                LinearLayout ticketToDoLL = view.findViewById(R.id.ticketToDoll);
                LinearLayout meetingToDoLL = view.findViewById(R.id.meetingToDoll);
                LinearLayout overdueToDoLL = view.findViewById(R.id.overdueToDoll);

                // One listener shared by the button and the four count rows; it passes the user's
                // EmpID and the full basicInfo row.
                View.OnClickListener openToDoList= new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, Activity_ToDoList.class);
                        intent.putExtra("EmpID",basicInfo.getColumnValue("EmpID",0));
                        intent.putExtra("userdetails",basicInfo);
                        context.startActivity(intent);
                    }
                };

                cardView.setVisibility(View.VISIBLE);
                ticketCount.setText(column.getColumnValue("TicketCount",0));
                meetingCount.setText(column.getColumnValue("MeetingCount",0));
                activityCount.setText(column.getColumnValue("ActivityCount",0));
                overdueCount.setText(column.getColumnValue("OverdueCount",0));
                viewAll.setOnClickListener(openToDoList);
                actToDoLL.setOnClickListener(openToDoList);
                ticketToDoLL.setOnClickListener(openToDoList);
                meetingToDoLL.setOnClickListener(openToDoList);
                overdueToDoLL.setOnClickListener(openToDoList);

            }
        }
        public String getData(String colName) {
            return columnWiseResultHashMap.getColumnValue(colName,0);
        }
    }

    /**
     * Shows pending and approved leave totals in days, and opens the leave list for the basicInfo
     * user.
     */
    private class LeavesViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        View view;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        TextView pendingCount, approvedCount;
        Button viewAllBtn;

        public LeavesViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            pendingCount = view.findViewById(R.id.pendingcount);
            approvedCount = view.findViewById(R.id.approvedcount);
            viewAllBtn = view.findViewById(R.id.leaveviewall);
        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {
                this.columnWiseResultHashMap = column;
                view.setTag(column);

                // The value is shown as given with " Days" appended, so "2.5" shows as "2.5 Days".
                pendingCount.setText(getData("Pending") + " Days");
                approvedCount.setText(getData("Approved") + " Days");
                viewAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, LeavesList_Activity.class);
                        i.putExtra("data", basicInfo);
                        context.startActivity(i);
                    }
                });
            }

        }

        public String getData(String colName) {
            return columnWiseResultHashMap.getColumnValue(colName,0);
        }
    }

    /**
     * Shows the manager's name and photo, and an info line only when one is present.
     */
    private class ManagerViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        View view;
        TextView name, info;
        ImageView img;

        public ManagerViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            name = view.findViewById(R.id.name);
            img = view.findViewById(R.id.img);
            info = view.findViewById(R.id.info);


        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {

                view.setTag(column);
                name.setText(Html.fromHtml(column.getColumnValue("ManagerEmpName", 0)));
                // The info line is shown only when the value is non-null, non-empty and not "-1";
                // any of those cases hides it.
                if (column.getColumnValue("Info", 0) != null && column.getColumnValue("Info", 0).length() != 0 && !column.getColumnValue("Info", 0).equalsIgnoreCase("-1")) {
                    info.setVisibility(View.VISIBLE);
                    info.setText(Html.fromHtml(column.getColumnValue("Info", 0)));
                } else {
                    info.setVisibility(View.GONE);
                }
                // The photo is loaded by EmpID from the ManagerEmpID column into the image view.
                UserInformation.setEmpPhotoToHolder(context, column.getColumnValue("ManagerEmpID", 0), img, -1, true, false, true, false);


            }

        }
    }

    /**
     * Shows a grid of shortcut buttons, one per feature the set enables.
     */
    private class OtherViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        View view;
        AutosizedGridView grid;

        public OtherViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            grid = view.findViewById(R.id.grid);
        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            // This holder has no tag check, so the grid and its adapter are rebuilt on every bind.
            ArrayList<GridItem> gridBtns = new ArrayList<>();
            for (ResultColumn resultColumn : column.getValues()) {
                // A feature is added when its column ID matches, case ignored, and the column's
                // first value is "1"; a matching column with no values throws from get(0). Buttons
                // follow the set's column order.
                if (resultColumn.getColumnID().equalsIgnoreCase("Expense") && resultColumn.getValues().get(0).equalsIgnoreCase("1")) {
                    GridItem item = new GridItem();
                    item.setTitle("Expense");
                    item.setIcon(R.drawable.expense_icon);
                    item.setIconColor(R.color.ExpenseColor);
                    Intent i = new Intent(context, ExpenseListScreen.class);
                    i.putExtra("data",basicInfo);
                    item.setIntent(i);
                    gridBtns.add(item);
                } else if (resultColumn.getColumnID().equalsIgnoreCase("FieldInOutPass") && resultColumn.getValues().get(0).equalsIgnoreCase("1")) {
                    GridItem item = new GridItem();
                    item.setTitle("Field Pass");
                    item.setIcon(R.drawable.fieldpass_icon);
                    item.setIconColor(R.color.FieldPassColor);
                    Intent i = new Intent(context, FieldPassListScreen.class);
                    i.putExtra("data",basicInfo);
                    item.setIntent(i);
                    gridBtns.add(item);
                }
            }

            // A new adapter replaces the old one, so the grid always shows the buttons from this
            // bind only.
            GridAdapter adapter = new GridAdapter(gridBtns);
            grid.setAdapter(adapter);
        }

        /**
         * Serves GridItem entries to the grid, by index into the list built in populateView.
         */
        public class GridAdapter extends BaseAdapter {
            ArrayList<GridItem> gridItems;

            public GridAdapter(ArrayList<GridItem> gridItems) {
                this.gridItems = gridItems;
            }

            @Override
            public int getCount() {
                return gridItems.size();
            }

            @Override
            public Object getItem(int i) {
                // Neither getItem nor getItemId is used for drawing here; getView reads the list
                // directly by index.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // A new view is inflated on each call and the recycled view is ignored, so getView
                // never shares state between cells.
                View view = LayoutInflater.from(context).inflate(R.layout.user_profile_other_grid_item, parent, false);

                ImageButton btn = view.findViewById(R.id.btn);
                ConstraintLayout cl = view.findViewById(R.id.cl);
                TextView title = view.findViewById(R.id.title);

                btn.setImageDrawable(context.getResources().getDrawable(gridItems.get(i).getIcon()));
                btn.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(gridItems.get(i).getIconColor())));
                title.setText(gridItems.get(i).getTitle());
                // The lambda captures this call's index, so each cell starts the intent built for
                // its own item.
                cl.setOnClickListener(view1 -> {
                    context.startActivity(gridItems.get(i).getIntent());
                });

                return view;
            }
        }

        /**
         * Holds one button's title, drawable resource, colour resource and the intent to start;
         * the intent is built at bind time with the basicInfo row as extra.
         */
        public class GridItem {
            String title;
            int icon;
            int iconColor;
            Intent intent;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public int getIconColor() {
                return iconColor;
            }

            public void setIconColor(int iconColor) {
                this.iconColor = iconColor;
            }

            public Intent getIntent() {
                return intent;
            }

            public void setIntent(Intent intent) {
                this.intent = intent;
            }

            public int getIcon() {
                return icon;
            }

            public void setIcon(int icon) {
                this.icon = icon;
            }
        }
    }

    /**
     * Lists current leaves grouped under headers, and hides the tile when the set has no rows.
     */
    private class LeavesListViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        View view;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        WrapListView list;
        Button viewAllBtn;

        public LeavesListViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            list = view.findViewById(R.id.list);
            viewAllBtn = view.findViewById(R.id.leaveviewall);

        }

        @Override
        public void populateView(ColumnWiseResultHashMap column) {
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {
                // The inner adapter reads this field rather than a copy, so it must be set before
                // setAdapter below.
                this.columnWiseResultHashMap = column;
                view.setTag(column);

                viewAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, LeavesList_Activity.class);
                        i.putExtra("data", basicInfo);
                        context.startActivity(i);
                    }
                });
                // A new inner adapter is made on each content change; the old one is dropped with
                // its list.
                LeavesListAdapter adapter = new LeavesListAdapter();
                list.setAdapter(adapter);
                // setData already drops an empty CurLeaves set, so the GONE branch applies only if
                // an empty set reaches this holder some other way.
                view.setVisibility(column.getRowCount() == 0 ? View.GONE : View.VISIBLE);
            }

        }

        /**
         * Draws one leave per row of the holder's stored set; the row count gives the item count.
         */
        public class LeavesListAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return columnWiseResultHashMap.getRowCount();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row view is reused when given, so every branch below sets every
                // visibility and text it uses, leaving nothing from the previous row.
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.user_info_leave_list_item_v2, null);
                }
                TextView headerTxt = view.findViewById(R.id.headerTxt);
                TextView fromDate = view.findViewById(R.id.fromDate);
                TextView toDate = view.findViewById(R.id.toDate);
                TextView duration = view.findViewById(R.id.duration);
                TextView substituteTxt = view.findViewById(R.id.substituteTxt);
                TextView substituteName = view.findViewById(R.id.substituteEmpName);
                ImageView substituteImg = view.findViewById(R.id.substituteEmpImg);
                TextView timezoneTxt = view.findViewById(R.id.timezoneTxt);
                ImageView line = view.findViewById(R.id.line);

                // From and To are parsed, converted with TimezoneHelper using the row's Timezone
                // value, and formatted; the doubled quote is a literal apostrophe, giving text
                // like "09:30 AM, 04 Mar'24".
                fromDate.setText(Html.fromHtml(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(columnWiseResultHashMap.getColumnValue("From", i)), columnWiseResultHashMap.getColumnValue("Timezone", i), "hh:mm a, dd MMM''yy")));
                toDate.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(columnWiseResultHashMap.getColumnValue("To", i)), columnWiseResultHashMap.getColumnValue("Timezone", i), "hh:mm a, dd MMM''yy"));
                duration.setText(columnWiseResultHashMap.getColumnValue("TotalDays", i));

                substituteName.setText(columnWiseResultHashMap.getColumnValue("SubEmpName", i));
                UserInformation.setEmpPhotoToHolder(context, columnWiseResultHashMap.getColumnValue("SubstituteEmpID", i), substituteImg, -1, true, false, true, false);

                // The timezone label is shown only when the row's zone differs from the user's
                // own, so same-zone rows stay uncluttered.
                if (TimezoneHelper.checkSameTimezoneAsUser(context,columnWiseResultHashMap.getColumnValue("Timezone", i))) {
                    timezoneTxt.setVisibility(View.GONE);
                } else {
                    timezoneTxt.setVisibility(View.VISIBLE);
                    timezoneTxt.setText(columnWiseResultHashMap.getColumnValue("Timezone", i));
                }

                // A row whose Header equals the previous row's, case ignored, continues that
                // group: a divider line shows, and the header and substitute label hide. Example:
                // headers A, A, B give a header on rows 0 and 2 and a line on row 1.
                if (i != 0 && columnWiseResultHashMap.getColumnValue("Header", i).equalsIgnoreCase(columnWiseResultHashMap.getColumnValue("Header", i - 1))) {
                    line.setVisibility(View.VISIBLE);
                    headerTxt.setVisibility(View.GONE);
                    substituteTxt.setVisibility(View.GONE);

                } else {
                    // The substitute label is shown on row 0 only; later group heads use
                    // INVISIBLE, which keeps its space so the layout stays aligned.
                    if (i == 0)
                        substituteTxt.setVisibility(View.VISIBLE);
                    else
                        substituteTxt.setVisibility(View.INVISIBLE);
                    line.setVisibility(View.GONE);
                    headerTxt.setVisibility(View.VISIBLE);
                    headerTxt.setText(Html.fromHtml(columnWiseResultHashMap.getColumnValue("Header", i)));
                }

                return view;
            }
        }
    }

    /**
     * Shows one web tile per row of the set inside a linear layout, reusing existing tiles when
     * the count matches.
     */
    private class WebviewViewHolder extends RecyclerView.ViewHolder implements ViewHolder {

        View view;
        LinearLayout webViewll;

        public WebviewViewHolder(@NonNull View itemView) {
            super(itemView);

            this.view = itemView;
            webViewll = view.findViewById(R.id.webviewll);
        }

        /**
         * Same logic as populateView without the tag check; it is called to rebuild after a failed
         * reuse.
         */
        public void inflateWebview(ColumnWiseResultHashMap column) {
            if (column != null && column.getRowCount() > 0) {
                // Reuse is chosen purely by count: equal child and row counts re-init each child
                // in place. This path expects each child's tag to be its HomeWebViewTile.
                if (webViewll.getChildCount() == column.getRowCount()) {
                    for (int i = 0; i < column.getRowCount(); i++) {
                        try {
                            ((HomeWebViewTile) webViewll.getChildAt(i).getTag())
                                    .initTile(column.copyRowToBlank(i));

                        } catch (Exception e) {
                            // Any failure during reuse, such as a missing or wrong tag, clears the
                            // layout and rebuilds it from scratch.
                            webViewll.removeAllViews();
                            inflateWebview(column);
                        }
                    }

                } else {
                    // Different counts discard all tiles and build one new tile per row in row
                    // order.
                    webViewll.removeAllViews();
                    for (int i = 0; i < column.getRowCount(); i++) {
                        // The context is cast to Activity and to UserInfo_Main_v3, so with any
                        // other context these casts throw ClassCastException.
                        HomeWebViewTile homeWebViewTile = new HomeWebViewTile((Activity) context, null);
                        homeWebViewTile.listener = (UserInfo_Main_v3) context;
                        homeWebViewTile.initTile(column.copyRowToBlank(i));
                        webViewll.addView(homeWebViewTile.getView());

                    }
                }

            } else {
                // A null or empty set removes all tiles, leaving the layout empty.
                webViewll.removeAllViews();
            }
        }


        @Override
        public void populateView(ColumnWiseResultHashMap column) {

            // The tag is set before the null check, so a null set is also cached as the last set
            // drawn.
            if (view.getTag() == null || !checkSame((ColumnWiseResultHashMap) view.getTag(), column)) {
                view.setTag(column);
                if (column != null && column.getRowCount() > 0) {
                    // As in inflateWebview, an equal count re-inits the existing tiles in place
                    // instead of creating new ones.
                    if (webViewll.getChildCount() == column.getRowCount()) {
                        for (int i = 0; i < column.getRowCount(); i++) {
                            try {
                                ((HomeWebViewTile) webViewll.getChildAt(i).getTag())
                                        .initTile(column.copyRowToBlank(i));

                            } catch (Exception e) {
                                // Recovery rebuilds through inflateWebview. Like the branch
                                // below, that path gives its new tiles the context as listener.
                                webViewll.removeAllViews();
                                inflateWebview(column);
                            }
                        }

                    } else {
                        // A count change rebuilds every tile, so a rise from 2 rows to 3 rows
                        // creates 3 new tiles, not 1.
                        webViewll.removeAllViews();
                        for (int i = 0; i < column.getRowCount(); i++) {
                            HomeWebViewTile homeWebViewTile = new HomeWebViewTile((Activity) context, null);
                            homeWebViewTile.listener = (UserInfo_Main_v3) context;
                            homeWebViewTile.initTile(column.copyRowToBlank(i));
                            webViewll.addView(homeWebViewTile.getView());

                        }
                    }

                } else {
                    // No rows means no tiles; the layout stays in the tile but is emptied.
                    webViewll.removeAllViews();
                }

            }
        }
    }

    /**
     * Two result sets count as the same when both serialise with Gson to the same JSON text,
     * compared exactly. So equality here means equal content, not the same instance. If
     * either argument is null the result is false, which forces a redraw.
     */
    public boolean checkSame(ColumnWiseResultHashMap object1, ColumnWiseResultHashMap object2) {

        if (object1 != null && object2 != null) {
            // Both sets are serialised in full on each call, so every guarded bind pays for two
            // Gson passes over its data.
            String json1 = new Gson().toJson(object1);
            String json2 = new Gson().toJson(object2);
            if (json1.equals(json2)) {
                return true;
            } else
                return false;
        } else {
            return false;
        }

    }



}
