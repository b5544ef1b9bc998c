/*
 * Shows one shift's history: a header with the shift date, check-in and check-out places, times,
 * day rating, remarks, timezone and selfies, then a list of the shift's activities and a bar of
 * filled time against working time. The caller must hand in the shift row through setData before
 * onCreateView, which fills the header from it and then calls getData to fire a stored-procedure
 * query through the host activity. Results return via onMultipleDBResult; sortData then adds
 * heading rows and sums filled time, and showData redraws the header. Values of "-1" in shift
 * columns mean "absent" and hide the matching view.
 */
package drabetia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CategoryStackedBar;

import helper_classes.TimezoneHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import location_classes.LocationService;

import location_tracker.LiveTrackerTimelineMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class HistoryActivitiesListFragment extends Fragment {
    /**
     * shiftDetails is read only at row 0 and is replaced by the fresh "ShiftDetails" set on each
     * matching result; rawactivities holds activity rows as returned, and sortedactivities holds
     * the same rows with heading rows inserted and a ViewType column added.
     */
    ColumnWiseResultHashMap shiftDetails, rawactivities, sortedactivities;
    RecyclerView recyclerView;
    /**
     * Inflated once and reused, so a second onCreateView returns the same view without rebinding
     * widgets or refetching.
     */
    View Fragview;
    /**
     * Total of FilledTAT across raw activity rows; sortData resets it to 0, so it reflects only
     * the latest result.
     */
    int workTimeSum = 0;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView shiftdate, shiftmonthyear, shiftordinal, time, dayRatingRemarks, nodata , kmRemarks, checkinLocationRemarks,
        checkoutLocationRemarks, timezoneTxt;
    ImageView dayRatingImg ;
    LinearLayout dayRatingll;
    FloatingActionButton editShiftBtn;
    WorkHistory_Main mainActivity;

    CategoryStackedBar categoryStackedBar ;
    TextView checkinlocation, checkoutlocation, checkintxt, checkouttxt ;
    Context context;
    ExtendedFloatingActionButton locationlogs;
    ImageView checkinSelfie, checkoutSelfie;


    /**
     * Must run before onCreateView; if shiftDetails is still null there, the host activity is
     * finished instead of loading.
     */
    public void setData(ColumnWiseResultHashMap data) {
        this.shiftDetails = data;
    }

    /**
     * Starts a refresh by showing the spinner and firing the query; the spinner is stopped again
     * by either result callback.
     */
    public void getData() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // A fresh ID is stored on the activity so onMultipleDBResult accepts only the reply to
        // this latest request; replies to earlier requests carry other IDs and are ignored.
        mainActivity.REQUEST_ACTIVITY_HISTORY_DATA  = UserInformation.getUniqueID();
        // ShiftID comes from row 0 of the current shift details, so shiftDetails must be non-null
        // here.
        String query = SqlString.format("HRApp_Droid_Proc_User_History_ShiftActivity_GetListV3 @UserID='%s',@ShiftID='%s'",
                UserInformation.getUserID(context), shiftDetails.getColumnValue("ShiftID", 0));
        mainActivity.fireQuery(query, mainActivity.REQUEST_ACTIVITY_HISTORY_DATA, "Subordinates", "GetList");

    }

    /**
     * Builds a one-column, one-value chart input holding worked time as a percentage of the
     * shift's working minutes, and writes both durations into the time label.
     */
    public void setStackedData() {
        try {
            ColumnWiseResultHashMap chartData = new ColumnWiseResultHashMap();
            ResultColumn d = new ResultColumn().setColumnID("IT");
            chartData.addResultColumn(d);

            // WorkingMins is read from the first activity row; an empty result or a non-numeric
            // value throws, the catch below prints it, and neither the label nor the chart is
            // updated.
            float sum = Float.parseFloat(rawactivities.getColumnValue("WorkingMins", 0));
            time.setText(UserInformation.getTatString(workTimeSum , false) + " / " + UserInformation.getTatString((int) sum, false) );
            // workTimeSum is an int but sum is a float, so this is float division: 240 filled
            // minutes against 480 working minutes gives 240 / 480 × 100 = 50.0. A sum of 0 yields
            // Infinity or NaN rather than an exception.
            d.addValueToArray(workTimeSum / sum * 100.0f + "");

            categoryStackedBar.setChartData(chartData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-result replies carry no data for this screen; only the spinner is cleared.
     */
    public void onDBResult(ColumnWiseResultHashMap d, int requestID, SQLQueryResult r, String extra, String extra2) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> dataList, int requestID, SQLQueryResult result, String extra, String extra2) {
        // Data is applied only when the reply matches the latest request ID and the error code is
        // 0; otherwise the screen keeps its old content.
        if (requestID == mainActivity.REQUEST_ACTIVITY_HISTORY_DATA && result.getErrorCode().get() == 0) {
            rawactivities = dataList.get("ShiftActivities");
            // The header is rebuilt from the freshly returned shift row, not from the one passed
            // to setData.
            shiftDetails = dataList.get("ShiftDetails");
            // sortData posts its adapter update before the showData runnable below is posted, so
            // the list and bar are set before the header is redrawn.
            sortData();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showData();
                    if (rawactivities.getRowCount() == 0)
                        nodata.setVisibility(View.VISIBLE);
                    else
                        nodata.setVisibility(View.GONE);
                }
            });

        }
        // Runs whether or not the reply was accepted, so a failed or stale reply still clears the
        // spinner.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Copies every raw row into sortedactivities and adds a ViewType per row; whenever
     * ActivityType differs from the previous row, a duplicate of the row tagged as a heading goes
     * in first. For types 0, 0, 1 the output is heading, activity, activity, heading, ticket:
     * three raw rows become five.
     */
    public void sortData() {
        // A blank copy with the same columns, so each column can be appended to by ID in the loops
        // below.
        sortedactivities = rawactivities.getBlankCopy();
        workTimeSum = 0;
        ResultColumn viewType = new ResultColumn().setColumnID("ViewType");
        sortedactivities.addResultColumn(viewType);

        for (int index = 0; index < rawactivities.getRowCount(); index++) {
            boolean isNormalActivity = rawactivities.getColumnValue("ActivityType", index).equalsIgnoreCase("0");
            boolean ticketHeadingRequired = false;
            // The first row always gets a heading because there is no previous row to compare
            // against.
            if (index == 0) {
                ticketHeadingRequired = true;
            } else if (!rawactivities.getColumnValue("ActivityType", index).
                    equalsIgnoreCase(rawactivities.getColumnValue("ActivityType", index- 1))) {
                ticketHeadingRequired = true;
            }


            // The heading row repeats the current row's values; only its ViewType differs, so
            // every column stays the same length.
            if (ticketHeadingRequired) {
                for (ResultColumn clmn: rawactivities.getValues()) {
                    sortedactivities.getColumn(clmn.getColumnID()).addValueToArray(clmn.getValues().get(index));
                }
                sortedactivities.getColumn("ViewType").addValueToArray(WorkHistoryActivityListAdapter.TYPE_HEADING + "");
            }

            for (ResultColumn clmn: rawactivities.getValues()) {
                sortedactivities.getColumn(clmn.getColumnID()).addValueToArray(clmn.getValues().get(index));
            }

            // Summed once per raw row, never for heading copies; a non-numeric FilledTAT throws
            // here and stops the sort.
            workTimeSum = workTimeSum + Integer.parseInt(rawactivities.getColumnValue("FilledTAT", index));

            // ActivityType "0" marks a normal activity; any other value is shown as a ticket row.
            if (isNormalActivity) {
                sortedactivities.getColumn("ViewType").addValueToArray(WorkHistoryActivityListAdapter.TYPE_ACTIVITY + "");
            } else {
                sortedactivities.getColumn("ViewType").addValueToArray(WorkHistoryActivityListAdapter.TYPE_TICKET + "");
            }
        }


        // Widgets are touched only on the UI thread, because sortData is reached from the result
        // callback.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WorkHistoryActivityListAdapter adapter = new WorkHistoryActivityListAdapter(context, sortedactivities);
                recyclerView.setAdapter(adapter);
                 setStackedData();
            }
        });

    }

    /**
     * Fills the header from row 0 of shiftDetails and ends by setting check-in and check-out
     * times; it is called both from onCreateView with the handed-in row and after each accepted
     * reply.
     */
    public void showData() {

        // ShiftDayID is parsed as a six-digit yyMMdd value; the output formats use the default
        // locale, so month names follow the device language.
        SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
        SimpleDateFormat dateOfMonth = new SimpleDateFormat("d");
        SimpleDateFormat matchMonthFormat = new SimpleDateFormat("MMMM yyyy");

        String dateofmonth = "";
        int datenum = 0;
        try {
            // On a ParseException, dateofmonth stays empty and datenum stays 0, so the date label
            // shows "0".
            dateofmonth = matchMonthFormat.format( fromDateFormat.parse(shiftDetails.getColumnValue("ShiftDayID", 0)));
            datenum = Integer.parseInt(dateOfMonth.format(fromDateFormat.parse(shiftDetails.getColumnValue("ShiftDayID", 0))));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        shiftdate.setText(datenum + "");
        // The ordinal table is indexed by day number, from 0 on parse failure up to 31.
        shiftordinal.setText(UserInfo_Main_v3.ordinals[datenum]);
        shiftmonthyear.setText(" " + dateofmonth);


        // A missing check-in place hides both location lines; the check-out block further down
        // then decides checkoutlocation's visibility again from its own column, so its outcome
        // rests on CheckOutLocation alone.
        if (!shiftDetails.getColumnValue("CheckInLocation", 0).equalsIgnoreCase("-1")) {
            LocationService.setAddressToTextview(getActivity(), LocationService.getLatLang(shiftDetails.getColumnValue("CheckInLocation", 0)),
                    checkinlocation);
            checkinlocation.setVisibility(View.VISIBLE);
            checkoutlocation.setVisibility(View.VISIBLE);
            checkinlocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocationService.openMaps(getActivity(), shiftDetails.getColumnValue("CheckInLocation", 0));
                }
            });

        } else {
            checkinlocation.setVisibility(View.GONE);
            checkoutlocation.setVisibility(View.GONE);
        }

        // The rating strip is shown only when a rating exists; the dialog listener is attached
        // only when remarks are also present.
        if (!shiftDetails.getColumnValue("DayRating", 0).equalsIgnoreCase("-1")) {
             dayRatingll.setVisibility(View.VISIBLE);
             dayRatingImg.setImageResource(UserInformation.getDayRatingDrawableID(shiftDetails.getColumnValue("DayRating", 0)));

             if (shiftDetails.getColumnValue("DayRemarks", 0).equalsIgnoreCase("-1") || shiftDetails.getColumnValue("DayRemarks", 0).equalsIgnoreCase("")) {
                 dayRatingRemarks.setVisibility(View.GONE);
             } else {
                 String str = shiftDetails.getColumnValue("DayRemarks", 0);
                 // Remarks longer than 25 characters are cut to 24 plus "...": a 30-character
                 // remark becomes 27 characters. The full text appears in the dialog.
                 if (str.length() > 25) {
                     str = str.substring(0, 24) + "...";
                 }
                 dayRatingRemarks.setText(str);
                 dayRatingRemarks.setVisibility(View.VISIBLE);
                 // Tapping hides the strip while a dialog shows the full remarks and rating icon;
                 // dismissing the dialog shows the strip again.
                 dayRatingll.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         dayRatingll.setVisibility(View.GONE);
                         Dialog d = new Dialog(getActivity());
                         d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                         d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                         d.setCancelable(true);

                         d.setContentView(R.layout.dayrating_viewer_dialog);
                         TextView dayRatingRemarks = d.findViewById(R.id.dayRatingRemarks);
                         dayRatingRemarks.setText(shiftDetails.getColumnValue("DayRemarks", 0));

                         ImageView dayRatingImg = d.findViewById(R.id.dayRatingImg);
                         dayRatingImg.setImageResource ( UserInformation.getDayRatingDrawableID(shiftDetails.getColumnValue("DayRating", 0)));

                         d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                             @Override
                             public void onDismiss(DialogInterface d) {
                                 dayRatingll.setVisibility(View.VISIBLE);                             }
                         });
                         d.show();
                     }
                 });

             }
        } else {
            dayRatingll.setVisibility(View.GONE);
        }

        if (!shiftDetails.getColumnValue("CheckOutLocation", 0).equalsIgnoreCase("-1")) {
            LocationService.setAddressToTextview(getActivity(), LocationService.getLatLang(shiftDetails.getColumnValue("CheckOutLocation", 0)),
                    checkoutlocation);
            checkoutlocation.setVisibility(View.VISIBLE);
            checkoutlocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocationService.openMaps(getActivity(), shiftDetails.getColumnValue("CheckOutLocation", 0));
                }
            });
        } else {
            checkoutlocation.setVisibility(View.GONE);
        }

        // These remark and timezone lines follow the same pattern: "-1" hides the view, and any
        // other value is shown as is.
        if (shiftDetails.getColumnValue("CheckinLocationRemarks", 0).equalsIgnoreCase("-1")) {
            checkinLocationRemarks.setVisibility(View.GONE);
        } else {
            checkinLocationRemarks.setVisibility(View.VISIBLE);
            checkinLocationRemarks.setText(shiftDetails.getColumnValue("CheckinLocationRemarks", 0));
        }

        if (shiftDetails.getColumnValue("KmRemarks", 0).equalsIgnoreCase("-1")) {
            kmRemarks.setVisibility(View.GONE);
        } else {
            kmRemarks.setVisibility(View.VISIBLE);
            kmRemarks.setText(shiftDetails.getColumnValue("KmRemarks", 0));
        }

        if (shiftDetails.getColumnValue("CheckoutLocationRemarks", 0).equalsIgnoreCase("-1")) {
            checkoutLocationRemarks.setVisibility(View.GONE);
        } else {
            checkoutLocationRemarks.setVisibility(View.VISIBLE);
            checkoutLocationRemarks.setText(shiftDetails.getColumnValue("CheckoutLocationRemarks", 0));
        }

        // Only the value "1" shows the live-location button, which opens the timeline map with the
        // user details and this shift's row as extras.
        if (shiftDetails.getColumnValue("ViewLiveLocation", 0).equalsIgnoreCase("1")) {
            locationlogs.setVisibility(View.VISIBLE);
            locationlogs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), LiveTrackerTimelineMap.class);
                    intent.putExtra("userdetails", mainActivity.userDetsils);
                    intent.putExtra("data", shiftDetails);
                    startActivity(intent);
                }
            });
        } else {
            locationlogs.setVisibility(View.GONE);
        }

        if (shiftDetails.getColumnValue("Timezone", 0).equalsIgnoreCase("-1")) {
            timezoneTxt.setVisibility(View.GONE);
        } else {
            timezoneTxt.setVisibility(View.VISIBLE);
            timezoneTxt.setText(shiftDetails.getColumnValue("Timezone", 0));
        }

        // Selfie views are shown only when an ID exists; the click listeners below are attached
        // either way, but a hidden view receives no clicks.
        if (shiftDetails.getColumnValue("CheckinSelfieID", 0).equalsIgnoreCase("-1")) {
            checkinSelfie.setVisibility(View.GONE);
        } else {
            checkinSelfie.setVisibility(View.VISIBLE);
        }


        if (shiftDetails.getColumnValue("CheckoutSelfieID", 0).equalsIgnoreCase("-1")) {
            checkoutSelfie.setVisibility(View.GONE);
        } else {
            checkoutSelfie.setVisibility(View.VISIBLE);
        }

        checkinSelfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), SelfieViewer.class);
                // The title uses the first name from row 0 of the activity's user details.
                i.putExtra("Title", mainActivity.userDetsils.getColumnValue("FirstName", 0) + "'s Checkin Selfie");
                i.putExtra("SelfieID", shiftDetails.getColumnValue("CheckinSelfieID", 0));

                startActivity(i);
            }
        });


        checkoutSelfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), SelfieViewer.class);
                i.putExtra("Title", mainActivity.userDetsils.getColumnValue("FirstName", 0) + "'s Checkout Selfie");
                i.putExtra("SelfieID", shiftDetails.getColumnValue("CheckoutSelfieID", 0));

                startActivity(i);
            }
        });
        // Runs last, so the times reflect the same shiftDetails the rest of the header was drawn
        // from.
        setTimings();

    }

    /**
     * Converts open and checkout times into the shift's own timezone in 12-hour form, for example
     * "09:05 pm" uppercased to "09:05 PM", and shows a "+N" badge when checkout falls on a later
     * day.
     */
    public void setTimings() {
        Date checkInDate = UserInformation.getDateFromDateTime(shiftDetails.getColumnValue("OpenTime", 0));
        Date checkoutDate = UserInformation.getDateFromDateTime(shiftDetails.getColumnValue("CheckoutTime", 0));
        String checkInTime = TimezoneHelper.convertISTDateToCustomTimezone(checkInDate, shiftDetails.getColumnValue("Timezone", 0), "hh:mm a");
        String checkOutTime = TimezoneHelper.convertISTDateToCustomTimezone(checkoutDate, shiftDetails.getColumnValue("Timezone", 0), "hh:mm a");

        checkintxt.setText("Check In " + checkInTime.toUpperCase());

        // The day difference is worked out in the shift's timezone; a value of 1 shows "+1".
        int extraDays = UserInformation.getDaysBetween(checkInDate, checkoutDate, shiftDetails.getColumnValue("Timezone", 0));

        TextView extradays = Fragview.findViewById(R.id.extradays);
        LinearLayout extradaysll = Fragview.findViewById(R.id.extradaysll);

        if (extraDays == 0 ) {
            extradaysll.setVisibility(View.GONE);
        } else {
            extradaysll.setVisibility(View.VISIBLE);
            extradays.setText("+" + extraDays);
        }

        // ShiftStatus "1" shows check-out as "--" and hides the day badge even if it was just
        // shown, so this check must come after the badge step.
        if (shiftDetails.getColumnValue("ShiftStatus", 0).equalsIgnoreCase("1")) {
            checkouttxt.setText("Check Out  -- ");
            extradaysll.setVisibility(View.GONE);
        } else {
            checkouttxt.setText("Check Out " + checkOutTime.toUpperCase());
        }
    }


    /**
     * The activity and context are refreshed on every call, but the widgets are bound only on the
     * first, while Fragview is still null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedinstance) {
        mainActivity = (WorkHistory_Main) getActivity();
        context = getActivity();
        if (Fragview == null) {
            Fragview   = inflater.inflate(R.layout.work_history_activity_list_fragment_v2, parent, false);
            recyclerView = Fragview.findViewById(R.id.recycler);
            dayRatingRemarks = Fragview.findViewById(R.id.dayRatingRemarks);
            dayRatingImg = Fragview.findViewById(R.id.dayRatingImg);
            dayRatingll = Fragview.findViewById(R.id.dayRatingll);
            kmRemarks = Fragview.findViewById(R.id.kmRemarks);
            checkinLocationRemarks = Fragview.findViewById(R.id.checkinLocationRemarks);
            checkoutLocationRemarks = Fragview.findViewById(R.id.checkoutLocationRemarks);
            nodata = Fragview.findViewById(R.id.nodata);
            timezoneTxt = Fragview.findViewById(R.id.timezoneTxt);

            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);
            shiftdate = Fragview.findViewById(R.id.shiftdate);
            shiftordinal = Fragview.findViewById(R.id.shiftordinal);
            shiftmonthyear = Fragview.findViewById(R.id.shiftmonthyear);
            editShiftBtn = Fragview.findViewById(R.id.editShiftbtn);

            categoryStackedBar  = Fragview.findViewById(R.id.categoryStackedBar);

            checkinlocation = Fragview.findViewById(R.id.checkinlocation);
            checkintxt = Fragview.findViewById(R.id.checkintxt);
            checkoutlocation = Fragview.findViewById(R.id.checkoutlocation);
            checkouttxt = Fragview.findViewById(R.id.checkouttxt);
            time = Fragview.findViewById(R.id.time);
            locationlogs = Fragview.findViewById(R.id.locationlogs);

            checkoutSelfie = Fragview.findViewById(R.id.checkoutSelfie);
            checkinSelfie = Fragview.findViewById(R.id.checkinSelfie);

            // Header fields start blank or hidden so nothing stale shows before showData runs.
            locationlogs.setVisibility(View.GONE);
            shiftmonthyear.setText("");
            shiftordinal.setText("");
            shiftdate.setText("");
            timezoneTxt.setText("");
            nodata.setVisibility(View.GONE);
            dayRatingll.setVisibility(View.GONE);

            LinearLayoutManager manager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(manager);


            if (shiftDetails != null) {
                // The edit button appears only when Editable is "1" in the handed-in row; it is
                // not re-evaluated when a reply replaces shiftDetails.
                if (shiftDetails.getColumnValue("Editable", 0).equalsIgnoreCase("1") ) {
                    editShiftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((WorkHistory_Main)getActivity()).onEditShiftClick();
                        }
                    });
                    editShiftBtn.setVisibility(View.VISIBLE);
                } else {
                    editShiftBtn.setVisibility(View.GONE);
                }

                // Draws the header at once from the handed-in row, before the network reply
                // arrives.
                showData();

                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getData();
                    }
                });
                // Pull-to-refresh and the first load both go through getData, so each gets a new
                // request ID.
                getData();
            } else {
                // No shift was passed in; close the screen
                mainActivity.finish();
            }
        }

        // Returned even after finish() was called for a missing shift row.
        return Fragview;


    }



}
