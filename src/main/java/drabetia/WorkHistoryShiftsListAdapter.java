/*
 * Shows a paged list of work shifts, with one tile per row of a ColumnWiseResultHashMap and an
 * optional spinner tile at the end while more rows are loading. The host turns loading on and off
 * with setLoading and swaps in new data through notifyDataSetChanged(map). getItemCount and
 * getItemViewType both read the loading flag, so the extra position equal to the row count becomes
 * the spinner. Each ItemViewHolder stores its bound position and reads every column through
 * getData. It first fills the day, the times, the score and the counts, then sets visibility,
 * badges, the foreground tint and touch handlers from the row's status codes. Taps on real shifts
 * and long presses call methods on WorkHistory_Main.
 */
package drabetia;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.PercentageGauge;
import custom_widgets.ScoreView;

import helper_classes.TimezoneHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import pelrevia.ColumnWiseResultHashMap;

public class WorkHistoryShiftsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set to 2 so it differs from TYPE_RECORD. getItemViewType returns only this value or
     * TYPE_RECORD, never TYPE_DATE.
     */
    public static final int VIEW_TYPE_LOADING = 2;

    public Context context;
    ColumnWiseResultHashMap columnWiseResultHashMap;
    public static int TYPE_RECORD = 1, TYPE_DATE = 0;
    boolean loading = false;
    Animation rotate;
    int ScreenID;

    public WorkHistoryShiftsListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
        this.columnWiseResultHashMap = columnWiseResultHashMap;
        this.context = context;
    }

    /**
     * Replaces the backing map, then refreshes the whole list, so visible holders are bound again
     * by position against the new map.
     */
    public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap){
        this.columnWiseResultHashMap = columnWiseResultHashMap;
        notifyDataSetChanged();
    }

    /**
     * Turns a yyMMdd day id into a month heading. The text is parsed as a two-digit year, month
     * and day, then formatted as the full month name plus a four-digit year and upper-cased. The
     * parser is fixed to English, while the output formatter uses the device's default locale, so
     * the month name follows the device language.
     */
    public String getDate(String Date) {
        String parsedDueDate = null;

        DateFormat curFormater = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
        DateFormat postFormater4 = new SimpleDateFormat("MMMM yyyy");

        try {

            parsedDueDate = postFormater4.format(curFormater.parse(Date));


        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDueDate.toUpperCase() + "";
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        int position;
        View view;
        TextView date, ordinal;
        PercentageGauge progress;
        ScoreView scoreView;
        TextView shifttype, activityCount, meetingCount, ticketCount, starttime, endtime, workTime, remarks;
        LinearLayout extradaysll, timell, countll;
        TextView extradays;
        ImageView location;
        ImageView dayratingImg;
        CardView dayRemarksView;
        TextView kmRemarks, checkinLocationRemarks;


        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            kmRemarks = itemView.findViewById(R.id.kmRemarks);
            dayratingImg = view.findViewById(R.id.dayRatingImg);
            dayRemarksView = view.findViewById(R.id.dayRemarksView);
            checkinLocationRemarks = view.findViewById(R.id.checkinLocationRemarks);
            date = view.findViewById(R.id.shiftdate);
            ordinal = view.findViewById(R.id.shiftordinal);
            progress = view.findViewById(R.id.progress);
            scoreView = view.findViewById(R.id.scoreView);


            ticketCount = view.findViewById(R.id.ticketCount);
            meetingCount = view.findViewById(R.id.meetingCount);
            activityCount = view.findViewById(R.id.activityCount);
            starttime = view.findViewById(R.id.starttime);
            endtime = view.findViewById(R.id.endtime);
            timell = view.findViewById(R.id.timell);
            countll = view.findViewById(R.id.countll);
            shifttype = view.findViewById(R.id.shifttype);
            extradaysll = view.findViewById(R.id.extradaysll);
            extradays = view.findViewById(R.id.extradays);
            location = view.findViewById(R.id.location);
            workTime = view.findViewById(R.id.workTime);
            remarks = view.findViewById(R.id.remarks);
        }


        /**
         * setData runs first, so the day, times, score and counts are filled before the visibility
         * rules below. The long-click listener is cleared on every bind because holders are
         * recycled, and only the shift-closure branch attaches a new one.
         */
        public void populateView(final int position) {
            this.position = position;
            setData();
            view.setOnLongClickListener(null);

            int totalCount = 0;
            // All three counts must be integer strings. Their sum decides later whether a closed
            // shift is labelled No Work; for example, 0 + 0 + 0 gives 0, which triggers that
            // label.
            totalCount = Integer.parseInt(getData("MeetingCount")) + Integer.parseInt(getData("ActivityCount"))
                    + Integer.parseInt(getData("TicketCount"));
            String checkinType = getData("CheckinType");
            scoreView.setVisibility(View.GONE);
            // Tags the tile with the upper-case month text for its ShiftDayID. The loading tile
            // uses "#" as its tag instead.
            view.setTag(getDate(getData("ShiftDayID")));
            // A DayRating of "-1" hides both the rating icon and the remarks card. Any other
            // rating shows its icon, and the card appears only when DayRemarks is neither "-1" nor
            // empty.
            if (getData("DayRating").equalsIgnoreCase("-1")) {
                dayratingImg.setVisibility(View.GONE);
                dayRemarksView.setVisibility(View.GONE);
            } else {
                if (getData("DayRemarks").equalsIgnoreCase("-1") || getData("DayRemarks").equalsIgnoreCase("")) {
                    dayRemarksView.setVisibility(View.GONE);
                } else {
                    dayRemarksView.setVisibility(View.VISIBLE);
                }
                dayratingImg.setVisibility(View.VISIBLE);
                dayratingImg.setImageResource(UserInformation.getDayRatingDrawableID(getData("DayRating")));
            }
            // Remarks that are blank after trimming hide the text view. A no-shift day further
            // down sets it visible again and shows "Absent" or the remarks.
            if (getData("Remarks").trim().length() == 0) {
                remarks.setVisibility(View.GONE);
            } else {
                remarks.setVisibility(View.VISIBLE);
                remarks.setText(getData("Remarks"));
            }

            // "-1" marks "no value" for both KMRemarks and CheckinLocationRemarks, and it hides
            // the matching text view.
            if (getData("KMRemarks").equalsIgnoreCase("-1")) {
                kmRemarks.setVisibility(View.GONE);
            } else {
                kmRemarks.setVisibility(View.VISIBLE);
                kmRemarks.setText(getData("KMRemarks"));
            }
            if (getData("CheckinLocationRemarks").equalsIgnoreCase("-1")) {
                checkinLocationRemarks.setVisibility(View.GONE);
            } else {
                checkinLocationRemarks.setVisibility(View.VISIBLE);
                checkinLocationRemarks.setText(getData("CheckinLocationRemarks"));
            }

            // CheckinType picks the location badge. "0", "1" and "2" load the office, field and
            // home work icons through Glide, "-2" loads the edited icon, and "-1" hides the badge.
            // Any other value leaves the badge as this holder last showed it.
            switch (checkinType) {
                case "0": {
                    location.setVisibility(View.VISIBLE);
                    Glide
                            .with(context)
                            .load(R.drawable.org_work)
                            .into(location);
                    break;
                }
                case "1": {
                    location.setVisibility(View.VISIBLE);
                    Glide
                            .with(context)
                            .load(R.drawable.field_work)
                            .into(location);
                    break;
                }
                case "2": {
                    location.setVisibility(View.VISIBLE);
                    Glide
                            .with(context)
                            .load(R.drawable.work_from_home)
                            .into(location);
                    break;

                }
                case "-1": {
                    location.setVisibility(View.GONE);
                    break;
                }
                case "-2": {
                    location.setVisibility(View.VISIBLE);
                    Glide
                            .with(context)
                            .load(R.drawable.edited)
                            .into(location);
                    break;

                }
                default:
                    break;
            }

            String shiftStatus = getData("ShiftStatus");
            // Work time shows only when ShiftStatus is "-1" or "2" and InOfficeMins is not "-1".
            // The minutes go to getTatString with true as its flag, so a status of "1" hides the
            // field.
            if ((shiftStatus.equalsIgnoreCase("-1") || shiftStatus.equalsIgnoreCase("2"))
                    && getData("InOfficeMins") != null
                    && !getData("InOfficeMins").equalsIgnoreCase("-1")) {
                workTime.setVisibility(View.VISIBLE);
                workTime.setText(UserInformation.getTatString(Integer.parseInt(getData("InOfficeMins")), true));
            } else {
                workTime.setVisibility(View.GONE);
            }

            // A ShiftID of "-1" marks a day without a shift. The tile gets no tap handler, the
            // counts, score, times and shift label are hidden, the no-salary tint is applied, and
            // the remarks show "Absent" when they are empty or "-1".
            if (getData("ShiftID").equalsIgnoreCase("-1")) {
                view.setOnClickListener(null);
                if(getData("ShiftID").equalsIgnoreCase("-1")){
                    countll.setVisibility(View.GONE);
                    scoreView.setVisibility(View.GONE);
                    timell.setVisibility(View.GONE);
                    // View.setForeground exists only from API 23 (M), so older devices get the
                    // same drawable set as the background instead. This pattern repeats for every
                    // tint below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                    } else {
                        view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                    }
                    shifttype.setVisibility(View.GONE);
                    remarks.setVisibility(View.VISIBLE);
                    if(getData("Remarks").length() == 0 || getData("Remarks").equalsIgnoreCase("-1"))
                        remarks.setText("Absent");
                    else
                        remarks.setText(getData("Remarks"));
                }
            } else {
                // Only rows with a real ShiftID get a tap handler, which passes the captured
                // position to WorkHistory_Main.onShiftClick.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((WorkHistory_Main) context).onShiftClick(position);
                    }
                });
                countll.setVisibility(View.VISIBLE);
                scoreView.setVisibility(View.VISIBLE);
                timell.setVisibility(View.VISIBLE);
                // Clears any tint left by a previous bind of this recycled holder before the rules
                // below may set a new one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    view.setForeground(null);
                } else {
                    view.setBackground(null);
                }
                // ShiftDayType "1" marks an overtime shift. ApprovalStage "0", "1" and "2" select
                // the pending label with the no-salary tint, the plain Overtime label with the
                // green tint, and the rejected label with the no-salary tint.
                if (getData("ShiftDayType").equalsIgnoreCase("1")) {
                    if (getData("ApprovalStage").equalsIgnoreCase("0")) {
                        shifttype.setText("Overtime Approval Pending");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        } else {
                            view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        }

                    } else if (getData("ApprovalStage").equalsIgnoreCase("1")) {
                        shifttype.setText("Overtime");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setForeground(context.getResources().getDrawable(R.drawable.green_foreground));
                        } else {
                            view.setBackground(context.getResources().getDrawable(R.drawable.green_foreground));
                        }
                    } else if (getData("ApprovalStage").equalsIgnoreCase("2")) {
                        shifttype.setText("Overtime Rejected");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        } else {
                            view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        }
                    }
                    shifttype.setVisibility(View.VISIBLE);
                } else {
                    shifttype.setVisibility(View.GONE);
                }

                // A closed shift (status "-1") is tinted and labelled No Work only when its total
                // count is 0, and otherwise keeps the tint from above. Any other status means the
                // shift is still open, so this branch applies the not-applicable tint, which
                // overrides the overtime tint, along with a pending label.
                if (getData("ShiftStatus").equalsIgnoreCase("-1")) {

                    if (totalCount == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                        } else {
                            view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                        }
                        shifttype.setVisibility(View.VISIBLE);
                        shifttype.setText("No Work");
                    }

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                    } else {
                        view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                    }
                    shifttype.setVisibility(View.VISIBLE);
                    // Status "1" means checkout is pending. Any other open status, such as "2",
                    // means shift closure is pending, and only that case may offer the long-press
                    // cancel.
                    if (getData("ShiftStatus").equalsIgnoreCase("1")) {
                        if (getData("ShiftDayType").equalsIgnoreCase("1")) {
                            shifttype.setText("Overtime Checkout Pending");
                        } else {
                            shifttype.setText("Checkout Pending");
                        }
                    } else {
                        if (getData("ShiftDayType").equalsIgnoreCase("1")) {
                            shifttype.setText("Overtime Shift Closure Pending");
                        } else {
                            shifttype.setText("Shift Closure Pending");
                        }
                        // Long-press cancel is offered only when ShowCancelCheckout is "1", and it
                        // is handed a copy of this row. Returning true consumes the long press.
                        if (getData("ShowCancelCheckout").equalsIgnoreCase("1")) {
                            view.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    ((WorkHistory_Main) context).onCancelCheckoutClicked(columnWiseResultHashMap.copyRowToBlank(position));
                                    return true;
                                }
                            });
                        }
                    }
                    // Open shifts show the times row and hide the counts row.
                    timell.setVisibility(View.VISIBLE);
                    countll.setVisibility(View.GONE);
                }
            }
        }


        public void setData() {
            setDate();
            setTimings();
            // ShiftScore is parsed as a float and passed to ScoreView.setScore with 500 and false.
            // A non-numeric score throws here, before any visibility is set.
            scoreView.setScore(Float.parseFloat(getData("ShiftScore")), 500, false);
            meetingCount.setText(getData("MeetingCount"));
            ticketCount.setText(getData("TicketCount"));
            activityCount.setText(getData("ActivityCount"));


        }

        /**
         * Any exception while reading or converting the times is caught and logged. The time
         * fields then keep whatever this recycled holder showed before. Rows whose ShiftID is "-1"
         * are skipped, since their times row is hidden anyway.
         */
        public void setTimings() {

            try {
                if (getData("ShiftID").equalsIgnoreCase("-1")) {
                    return;
                }
                // OpenTime is converted into the row's Timezone column and shown in 12-hour form.
                // For example, 14:05 in that zone shows as 02:05 PM.
                starttime.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("OpenTime")), getData("Timezone"), "hh:mm a"));
                // extra counts the days between the open and checkout dates in the row's timezone.
                // A checkout on the next day gives 1 and shows "+1".
                int extra = UserInformation.getDaysBetween(UserInformation.getDateFromDateTime(getData("OpenTime")), UserInformation.getDateFromDateTime(getData("CheckoutTime")), getData("Timezone"));
                if (extra == 0) {
                    extradaysll.setVisibility(View.GONE);
                } else {
                    extradaysll.setVisibility(View.VISIBLE);
                    extradays.setText("+" + extra);//Gone in case when checkout date is same as open date;
                }

                // A shift in status "1" has no checkout yet, so the end shows " -- " and the day
                // offset is hidden whatever extra was.
                if (getData("ShiftStatus").equalsIgnoreCase("1")) {
                    endtime.setText(" -- ");
                    extradaysll.setVisibility(View.GONE);
                } else {
                    endtime.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CheckoutTime")), getData("Timezone"), "hh:mm a"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Splits the yyMMdd ShiftDayID into a day of month and a full weekday name. For example, a
         * day id ending in 07 shows 7, because the d pattern drops the leading zero. If parsing
         * fails, the day shows 0 and the weekday stays empty. The d and EEEE formatters use the
         * device's default locale.
         */
        public void setDate() {
            DateFormat curFormater = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
            DateFormat postFormater3 = new SimpleDateFormat("d");
            DateFormat postFormater4 = new SimpleDateFormat("EEEE");

            int shiftdate = 0;
            String ordinaldate = "";
            try {
                shiftdate = Integer.parseInt(postFormater3.format(curFormater.parse(getData("ShiftDayID"))));
                ordinaldate = postFormater4.format(curFormater.parse(getData("ShiftDayID")));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            date.setText(shiftdate + "");
            ordinal.setText(ordinaldate);
        }

        /**
         * Reads the adapter's current map at the position stored by populateView, so every column
         * read above reflects the most recent bind.
         */
        public String getData(String columnName) {
            return columnWiseResultHashMap.getColumnValue(columnName, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null map gives an empty list, and in that case the loading slot is not counted either.
        if (columnWiseResultHashMap == null) return 0;
        int count = 0;
        count = columnWiseResultHashMap.getRowCount();

        // The extra slot sits at index getRowCount(). For example, 10 rows with loading on give 11
        // positions, and position 10 is the spinner.
        if (loading) count++;
        return count;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING)
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.working_history_loading_tile, parent, false));
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_history_shift_tile, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // This must agree with getItemCount, because the only position equal to the row count
        // exists while loading is true. setLoading itself does not refresh the list, so the host
        // has to notify the adapter after changing the flag.
        return loading && position == columnWiseResultHashMap.getRowCount() ? VIEW_TYPE_LOADING : TYPE_RECORD;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerView.ViewHolder viewHolder = holder;
        // Loading holders need no binding, so only shift tiles are populated.
        if (holder instanceof ItemViewHolder)
            ((ItemViewHolder) viewHolder).populateView(position);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Holds the spinner shown in the trailing loading position. Its view is tagged "#" instead of
     * a month heading.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            itemView.setTag("#");
        }

        public void populateView(int position) {
            return;
        }

    }


}
