/*
 * Runs the second step of adding a meeting: the user picks a start time while a list shows the
 * meetings already pending. The list arrives through OnDBResult, which may be called off the UI
 * thread and posts its view changes to it; the result is kept in pendingList and shown through
 * PendingMeetingAdapter. validateData joins AddMeeting_Screen_1's shiftDayID and duration with the
 * picked time and checks that span against every pending meeting. In edit or reschedule mode the
 * time picker is preset from the host's stored ScheduledTime.
 */
package meetings;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import categories.Categories;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;

public class AddMeeting_Screen_2 extends Fragment {

    View Fragview;
    AddMeeting_Main addMeeting_main;
    ProgressBar progress;
    RecyclerView recyclerView;
    PendingMeetingAdapter pendingMeetingAdapter;

    TextView nodata;
    TimePicker timePicker;

    /**
     * Null until the pending-meeting query succeeds; validateData refuses to check clashes before
     * then.
     */
    ColumnWiseResultHashMap pendingList;

    Date selectedStartDate;

    /**
     * The progress bar is hidden for any result, including errors and other query types, but the
     * list is filled only when the error code is 0 and the type is REQUEST_PENDING_MEETING_LIST.
     */
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int type, SQLQueryResult obj, String query, String callbackObj){

        // A detached fragment has no activity to run UI work on, so the result is dropped.
        if(getActivity() == null){return;}

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
            }
        });

        if(obj.getErrorCode().get()==0 && type == AddMeeting_Main.REQUEST_PENDING_MEETING_LIST){

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // pendingList is assigned inside the UI-thread runnable, so it becomes
                    // non-null only once that runnable has run.
                    pendingList = columnWiseResultHashMap;

                    pendingMeetingAdapter = new PendingMeetingAdapter(columnWiseResultHashMap);

                    recyclerView.setAdapter(pendingMeetingAdapter);

                    if(columnWiseResultHashMap.getRowCount() == 0){
                        nodata.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        nodata.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    /**
     * Returns a code string: "-2" when pending meetings have not loaded yet, "-1" when nothing
     * clashes, or else a message naming the first clashing meeting for the caller to show.
     * Example: picker at 9:05 gives "0905", joined with the day as "yyMMdd HHmm"; a duration of 30
     * makes the span 09:05 to 09:35.
     */
    public String validateData(){

        String scheduledDate = addMeeting_main.addMeeting_screen_1.shiftDayID;

        // Clearing focus commits a value still being typed into the picker before the hour and
        // minute are read.
        timePicker.clearFocus();


        String hour;
        String minute;

        // getHour and getMinute exist from API 23 (M); older versions use getCurrentHour and
        // getCurrentMinute instead.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
            hour = String.format("%02d", timePicker.getHour());
            minute = String.format("%02d", timePicker.getMinute());
        }
        else
        {
            hour = String.format("%02d", timePicker.getCurrentHour());
            minute = String.format("%02d", timePicker.getCurrentMinute());
        }

        String ScheduledTime = hour+minute;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd HHmm", Locale.getDefault());
        try {
            selectedStartDate = simpleDateFormat.parse(scheduledDate+" "+ScheduledTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedStartDate);
        calendar.add(Calendar.MINUTE, addMeeting_main.addMeeting_screen_1.duration);
        Date endTime = calendar.getTime();

        if(pendingList==null){
            Toast.makeText(getActivity(),"Please wait for pending meeting to load!",Toast.LENGTH_SHORT).show();
            return "-2";
        }

        // A pending meeting clashes unless the new one lies wholly before its start or wholly
        // after its end. Against a pending 10:00 to 11:00, a new 09:05 to 09:35 passes, while
        // 09:30 to 10:30 clashes. Since before and after are strict, a meeting ending exactly at
        // 10:00 also counts as a clash.
        for (int i=0;i<pendingList.getRowCount();i++){

            Date ScheduledTimePL = UserInformation.getDateFromDateTime(pendingList.getColumnValue("ScheduledTime", i));
            Date EndTimePL = UserInformation.getDateFromDateTime(pendingList.getColumnValue("EndTime", i));

            // No clash when the new meeting lies entirely before or entirely after the pending one
            if(selectedStartDate.before(ScheduledTimePL)&&endTime.before(ScheduledTimePL)){

            }
            else
            {
                if((selectedStartDate.after(EndTimePL)) &&  (endTime.after(EndTimePL))){

                }
                else
                {
                    String Message = "Selected time is clashing with meeting "+pendingList.getColumnValue("Name", i)+"\n\nDo you still want to continue?";
                    return Message;
                }
            }
        }
        // "-1" means the time is free against every loaded pending meeting, and also when the list
        // is empty.
        return "-1";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // As in AddMeeting_Screen_1, the cached view means setup and time presetting run only once
        // per fragment instance.
        if(Fragview==null) {

            addMeeting_main = (AddMeeting_Main) getActivity();

            Fragview = inflater.inflate(R.layout.add_meeting_screen_2, container, false);
            progress = Fragview.findViewById(R.id.progress);
            recyclerView = Fragview.findViewById(R.id.recycler);
            nodata = Fragview.findViewById(R.id.nodata);
            timePicker = Fragview.findViewById(R.id.timepicker);

            nodata.setVisibility(View.GONE);

            if(addMeeting_main.editMode ==true){
                onEditMode();
            }
            else if (addMeeting_main.defDetails!=null){
                onReshedule();
            }

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);

        }
        return Fragview;
    }

    /**
     * Sets the picker to the hour and minute of defDetails row 0's ScheduledTime, using "HH" so
     * the hour is in 24-hour form, which is what the picker setters take.
     */
    public void onReshedule(){
        SimpleDateFormat simpleDateFormatHour = new SimpleDateFormat("HH");
        SimpleDateFormat simpleDateFormatMin = new SimpleDateFormat("mm");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            timePicker.setHour(Integer.parseInt(simpleDateFormatHour.format(UserInformation.getDateFromDateTime(addMeeting_main.defDetails.getColumnValue("ScheduledTime", 0)))));
            timePicker.setMinute(Integer.parseInt(simpleDateFormatMin.format(UserInformation.getDateFromDateTime(addMeeting_main.defDetails.getColumnValue("ScheduledTime", 0)))));
        }
        else
        {
            timePicker.setCurrentMinute(Integer.parseInt(simpleDateFormatMin.format(UserInformation.getDateFromDateTime(addMeeting_main.defDetails.getColumnValue("ScheduledTime", 0)))));
            timePicker.setCurrentHour(Integer.parseInt(simpleDateFormatHour.format(UserInformation.getDateFromDateTime(addMeeting_main.defDetails.getColumnValue("ScheduledTime", 0)))));
        }
    }

    /**
     * Shows one tile per row of the pending-meeting result; getItemCount uses the row count, so an
     * empty result shows no tiles.
     */
    public class PendingMeetingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ColumnWiseResultHashMap columnWiseResultHashMap;

        public PendingMeetingAdapter(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.add_meeting_pending_meeting_tile, parent, false);

            ItemViewHolder itemViewHolder = new ItemViewHolder(v);

            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.populate(position);
        }

        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView participants,meetingname,startendtime;
            ImageView categoryImg;
            int position;
            public ItemViewHolder(View view) {
                super(view);
                participants = view.findViewById(R.id.participants);
                startendtime = view.findViewById(R.id.startendtime);
                meetingname = view.findViewById(R.id.name);
                categoryImg = view.findViewById(R.id.categoryImg);
            }

            /**
             * Stores the row position first because getData reads every column of that row. The
             * times are shown as "hh:mm a", so 14:30 reads as "02:30 PM".
             */
            public void populate(int position){

                this.position=position;

                meetingname.setText(getData("name"));
                participants.setText(getData("Attendees"));

                String startTime = getData("ScheduledTime");
                String endTime = getData("EndTime");

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

                Categories.setCategoryImgToHolderFromName(getActivity(), getData("Category"), categoryImg);

                Date dateStart = UserInformation.getDateFromDateTime(startTime);
                Date dateEnd = UserInformation.getDateFromDateTime(endTime);

                startendtime.setText( simpleDateFormat.format(dateStart)+" - "+simpleDateFormat.format(dateEnd));
            }

            public String getData(String ColumnName){
                return columnWiseResultHashMap.getColumnValue(ColumnName, position);
            }

        }
    }

    /**
     * Same as onReshedule, but the ScheduledTime comes from the host's meeting being edited
     * instead of defDetails.
     */
    public void onEditMode() {
        SimpleDateFormat simpleDateFormatHour = new SimpleDateFormat("HH");
        SimpleDateFormat simpleDateFormatMin = new SimpleDateFormat("mm");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            timePicker.setHour(Integer.parseInt(simpleDateFormatHour.format(UserInformation.getDateFromDateTime(addMeeting_main.getData("ScheduledTime")))));
            timePicker.setMinute(Integer.parseInt(simpleDateFormatMin.format(UserInformation.getDateFromDateTime(addMeeting_main.getData("ScheduledTime")))));
        }
        else
        {
            timePicker.setCurrentMinute(Integer.parseInt(simpleDateFormatMin.format(UserInformation.getDateFromDateTime(addMeeting_main.getData("ScheduledTime")))));
            timePicker.setCurrentHour(Integer.parseInt(simpleDateFormatHour.format(UserInformation.getDateFromDateTime(addMeeting_main.getData("ScheduledTime")))));
        }
    }
}
