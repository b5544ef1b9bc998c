/*
 * Shows a meeting's activity log as a RecyclerView list, turning each logged row into a
 * stage-change tile, a minutes-of-meeting tile or a chat bubble, with date headers between days.
 * Rows arrive as column-wise results: addMessage stores them in rawData and keys the sorted map
 * msgPosns by UpdateID minus one, then notifyChange rebuilds posToRecID so that adapter position 0
 * holds the highest UpdateID. Every bind reads through getDataFromTempPosition, which follows
 * position to record key to row index to column value. Loads and refreshes run on the UI thread.
 * The adapter attaches itself to the list after its first load, so msgPosns exists before the list
 * asks for a count or a bind.
 */
package meetings;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class MeetingChatListAdapterV2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * details holds meeting-level values read from row 0. rawData holds every log row loaded so
     * far, column by column, and grows as addMessage appends new UpdateIDs.
     */
    ColumnWiseResultHashMap details, rawData;
    /**
     * Maps adapter position to record key. It is rebuilt on each notifyChange, and position 0 maps
     * to the largest key.
     */
    HashMap<Integer, Integer> posToRecID;
    /**
     * True from an addMessage call until the UI update it posts has been applied.
     */
    boolean sorting = false;
    int lastSize = 0;
    /**
     * Maps record key (UpdateID minus one) to row index in rawData. The TreeMap keeps keys
     * ascending, and notifyChange relies on that order to assign positions.
     */
    Map<Integer, Integer> msgPosns;
    Context context;
    /**
     * View type codes shared by getItemViewType and onCreateViewHolder. getItemViewType returns
     * only TYPE_MOM or TYPE_STAGECHANGE.
     */
    static int TYPE_LEFT_CHATHEAD = 0;
    static int TYPE_Right_CHATHEAD = 1;
    static int TYPE_STAGECHANGE = 2;
    static int TYPE_MOM = 3;
    String startTime;
    /**
     * These IDs are compared with userID case-insensitively, so messages can say You or you for
     * the current user.
     */
    String createdByEmpID, createdByEmpName, hostedByEmpID, hostedByEmpName, userID;
    RecyclerView recyclerView;

    /**
     * Creator, host and schedule are read from row 0 of details. Message loading is posted here to
     * the UI thread, and the adapter attaches itself to recyclerView when it finishes.
     */
    public MeetingChatListAdapterV2(Context context, ColumnWiseResultHashMap data, ColumnWiseResultHashMap details, RecyclerView recyclerView){
        this.context = context;
        this.details = details;
        // Later branches call equalsIgnoreCase on these values, so a null in row 0 of details
        // fails there rather than here.
        createdByEmpID = details.getColumnValue("CreatedByEmpID", 0);
        createdByEmpName = details.getColumnValue("CreatedByEmpName", 0);
        hostedByEmpID = details.getColumnValue("HostEmpID", 0);
        hostedByEmpName = details.getColumnValue("HostEmpName", 0);
        userID = UserInformation.getUserID(context);
        startTime = new SimpleDateFormat("hh:mm a , dd MMMM").format(UserInformation.getDateFromDateTime(details.getColumnValue("ScheduledTime", 0))).toUpperCase();
        this.recyclerView = recyclerView;
        addMessage(data, true);
    }

    /**
     * Builds the HTML text of a stage-change tile for one action code and sets the from and to
     * photos and the middle icon to match. The caller passes the result through Html.fromHtml, so
     * <br> renders as a line break. The subject is You when the relevant person is the current
     * user, else that person's name. An action code with no branch returns the empty string.
     */
    public String getStageMessage(ImageView fromImg, ImageView toImg, ImageView icon, int action, String actionByEmpID, String actionByEmpName, String data){
        String key = "";
        String date ="";
        String s = "You";
        // Created: the creator is the subject. When creator and host differ, both photos and the
        // host icon are shown.
        if(action==0){//Created
            date = new SimpleDateFormat("hh:mm aa , dd MMMM").format(UserInformation.getDateFromDateTime(data)).toUpperCase();
            if(!createdByEmpID.equalsIgnoreCase(userID))
                s= "" + createdByEmpName;
            if(hostedByEmpID.equalsIgnoreCase(createdByEmpID)){
                key = s+" scheduled a meeting at "+date;
                UserInformation.setEmpPhotoToHolder(context, createdByEmpID, fromImg, 100);
                toImg.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            }else{
                key = s+" scheduled a meeting at "+date+" to be hosted by ";
                if(hostedByEmpID.equalsIgnoreCase(userID))
                    key = key+"you";
                else
                    key = key+hostedByEmpName;

                UserInformation.setEmpPhotoToHolder(context, createdByEmpID, fromImg, 100);
                UserInformation.setEmpPhotoToHolder(context, hostedByEmpID, toImg,100);
                icon.setImageResource(R.drawable.host);
                fromImg.setVisibility(View.VISIBLE);
                toImg.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
            }
        }else if(action==1){//Started
            // Started: the You-or-name check uses the host's ID, while the photo is the acting
            // employee's.
            UserInformation.setEmpPhotoToHolder(context, actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!hostedByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            key = s+" started the meeting";
        }else if(action==2){//Joined
            UserInformation.setEmpPhotoToHolder(context, actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!actionByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            key = s+" joined the meeting";
            // Join data is comma separated: inviting employee ID, that employee's name, minutes
            // late. Example: "E7,Name,3" from someone other than E7 gives "... joined the meeting
            // via Name<br>3 mins late", or "via you" when E7 is the current user. A count of 1
            // gives "min late", and 0 adds nothing.
            String[] msgs = data.split(",");
            // A missing field or a non-numeric minute count stops the text where it got to,
            // without failing the bind.
            try {
                if (!msgs[0].equalsIgnoreCase(actionByEmpID)) {
                    key = key + " via ";
                    if (msgs[0].equalsIgnoreCase(userID))
                        key = key + "you";
                    else
                        key = key + msgs[1];

                    toImg.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, msgs[0], toImg, 100);
                }

                if (Integer.parseInt(msgs[2]) > 0) {
                    key = key + "<br>" + msgs[2];
                    if (Integer.parseInt(msgs[2]) > 1)
                        key = key + " mins late";
                    else
                        key = key + " min late";
                }
            }catch (Exception e){}
        }else if(action==3){//Closed
            // Closed: the name check and the photo both use the host from details, whatever
            // actionByEmpID holds.
            UserInformation.setEmpPhotoToHolder(context, hostedByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!hostedByEmpID.equalsIgnoreCase(userID))
                s=hostedByEmpName;
            key = s+" closed the meeting";
        }else if(action==5){//Left
            UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!actionByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            key = s+" left the meeting";
        }else if(action==6){//Cancelled
            UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!actionByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            key = s+" cancelled the meeting";
        }else if(action==7){//Updated
            UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!actionByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            key = s+" updated meeting information";
        }else if(action==8){//ChangedLoc
            UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!actionByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            // Location and duration are read from the current meeting details, not from the log
            // row, so each such tile shows the value now held in details.
            key = s+" changed meeting location to "+details.getColumnValue("Location", 0);
        }else if(action==9){//ChangedTime
            UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!actionByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            String scheduledTime = "";
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a , dd MMMM");
            try{
                // The new time is the second ';' field of data. If it is missing or unparsable,
                // the text ends with an empty time.
                scheduledTime = sdf.format(UserInformation.getDateFromDateTime(data.split(";")[1])).toUpperCase();
            }catch (Exception e){e.printStackTrace();}
            key = s+" changed scheduled time to<br>"+scheduledTime;
        }else if(action==11){//ChangedDuration
            UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!actionByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            key = s+" changed duration to "+UserInformation.getTatString(Integer.parseInt(details.getColumnValue("Duration", 0)), false);
        }else if(action==13){//GoogleMeetCreated
            UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
            icon.setVisibility(View.GONE);
            toImg.setVisibility(View.GONE);
            if(!actionByEmpID.equalsIgnoreCase(userID))
                s=actionByEmpName;
            key = s+" created google meet for this meeting";
        }else if(action==10){//Added or removed entries
            try {
                // This fallback text stays if any parsing step below throws.
                key = "Old Version Message";
                UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
                icon.setVisibility(View.GONE);
                toImg.setVisibility(View.GONE);
                HashMap<String, String> newData, oldData, totalData;
                newData = new HashMap<>();
                oldData = new HashMap<>();
                // Data holds four ';' sections: old keys, old values, new keys, new values. Each
                // is comma separated, and keys pair with values by index.
                String vals[] = data.split(";")[3].split(",");
                String keys[] = data.split(";")[2].split(",");
                String oldVals[] = data.split(";")[1].split(",");
                String oldKeys[] = data.split(";")[0].split(",");
                // Loops to the longer value list and fills each side only while its index is in
                // range, so totalData ends up with every key from both sides.
                int length = vals.length > oldVals.length ? vals.length : oldVals.length;

                totalData = new HashMap<>();

                for (int i = 0; i < length; i++) {
                    if(i<vals.length) {
                        newData.put(keys[i], vals[i]);
                        totalData.put(keys[i], vals[i]);
                    }
                    if(i<oldVals.length) {
                        oldData.put(oldKeys[i], oldVals[i]);
                        totalData.put(oldKeys[i], oldVals[i]);
                    }
                }

                String rmvstr = "", addstr = "";
                // A key absent from the new side was removed, and one absent from the old side was
                // added; keys present on both sides are skipped. Example: old keys 1,2 with A,B
                // and new keys 2,3 with B,C give removed A and added C. Names appear in HashMap
                // iteration order.
                for(String dataKey: totalData.keySet()) {
                    if (newData.get(dataKey) == null) {
                        if (rmvstr.length() != 0)
                            rmvstr = rmvstr + " , ";
                        rmvstr = rmvstr + totalData.get(dataKey);
                    } else if (oldData.get(dataKey) == null) {
                        if (addstr.length() != 0)
                            addstr = addstr + " , ";
                        addstr = addstr + totalData.get(dataKey);
                    }
                }

                if(!actionByEmpID.equalsIgnoreCase(userID))
                    s=actionByEmpName;
                // Result shape: "You removed A<br>added C". With nothing removed it becomes "You
                // added C".
                if(rmvstr.length()!=0)
                    s = s+" removed "+rmvstr+"<br>";
                else
                    s = s+" ";
                if(addstr.length()!=0)
                    s = s + "added "+addstr;
                key = s;
            }catch ( Exception e){}
        }else if(action==12){//Hosted
            try {
                key = "Old Version Message";
                UserInformation.setEmpPhotoToHolder(context,actionByEmpID, fromImg, 100);
                UserInformation.setEmpPhotoToHolder(context,hostedByEmpID, toImg, 100);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.host);
                toImg.setVisibility(View.VISIBLE);
                if(!actionByEmpID.equalsIgnoreCase(userID))
                    s=actionByEmpName;
                // The new host's name is the second comma field of data, while the target photo
                // shows the host from details.
                key = s+" changed the host to "+data.split(",")[1];
            }catch (Exception e){}
        }

        return key;
    }

    /**
     * Resolves an adapter position to a column value in two lookups: position to record key
     * through posToRecID, then key to row index through msgPosns. A position with no mapping
     * yields a null that fails on unboxing, so callers must stay within 0 to getItemCount() minus
     * one.
     */
    public String getDataFromTempPosition(String columnID, int pos){
        int loc = msgPosns.get(posToRecID.get(pos));
        return rawData.getColumnValue(columnID, loc);
    }

    public void notifyChange(boolean first){
        // Keys come out of the TreeMap ascending while indexCntr counts down, which reverses the
        // order. Example: keys 0, 1, 2 map to positions 2, 1, 0, so the newest update sits at
        // position 0.
        posToRecID = new HashMap<>();
        int indexCntr = msgPosns.size()-1;
        for(int recID : msgPosns.keySet()) {
            posToRecID.put(indexCntr, recID);
            indexCntr--;
        }
        // The first load attaches this adapter to the list instead of notifying, and later loads
        // only notify. Both run on the UI thread through runOnUiThread, so context must be an
        // Activity.
        if(!first)
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no list reference nothing is shown, and sorting stays true.
                    if(recyclerView!=null) {
                        recyclerView.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                        sorting = false;
                    }
                }
            });
        else
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recyclerView!=null) {
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(MeetingChatListAdapterV2.this);
                        sorting = false;
                    }
                }
            });
    }

    /**
     * Loads or merges rows on the UI thread, then refreshes the list through notifyChange.
     * sorting is true from here until the UI thread has applied the change.
     */
    public void addMessage(ColumnWiseResultHashMap data, boolean first){
        sorting = true;
        final boolean finalFirst = first;
        final ColumnWiseResultHashMap newData = data;
        // The merge runs on the main looper, so rawData and msgPosns change only on the UI thread,
        // in post order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // First load, or no data yet: the new result is taken as it is, and its rows are
                // indexed by UpdateID minus one.
                if(rawData==null || msgPosns == null){
                    rawData = newData;
                    msgPosns = new TreeMap<>();
                    for(int i=0;i<newData.getRowCount();i++)
                        msgPosns.put(Integer.parseInt(newData.getColumnValue("UpdateID", i))-1, i);
                }else{
                    for(int i=0;i<newData.getRowCount();i++){
                        // An UpdateID not yet indexed is appended as a new row to each column of
                        // rawData. Its index is read back from getRowCount after the append, which
                        // makes it the last row.
                        if(msgPosns.get(Integer.parseInt(newData.getColumnValue("UpdateID", i))-1)==null){
                            for(ResultColumn col: rawData.getValues())
                                col.addValueToArray(newData.getColumnValue(col.getColumnID(), i));
                            msgPosns.put(Integer.valueOf(newData.getColumnValue("UpdateID", i))-1, rawData.getRowCount() - 1);
                        }else{
                            // A known UpdateID updates its existing row in place, and only for the
                            // columns the new result contains.
                            int rawPos = msgPosns.get(Integer.valueOf(newData.getColumnValue("UpdateID", i))-1);
                            for(ResultColumn col: rawData.getValues())
                                if(newData.getColumn(col.getColumnID())!=null)
                                    col.update(rawPos, newData.getColumnValue(col.getColumnID(), i));
                        }
                    }
                }
                // This already runs on the UI thread, so runOnUiThread in notifyChange runs its
                // work at once. With no context, nothing is refreshed and sorting stays true.
                if(context!=null)
                    notifyChange(finalFirst);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each view type inflates its own layout. Any code other than the two chat types and the
        // stage type falls through to the minutes-of-meeting layout.
        if(viewType == TYPE_LEFT_CHATHEAD){
            View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ticket_left_chathead, viewGroup, false);
            LeftViewHolder ret = new LeftViewHolder(root);
            return ret;
        }else if(viewType==TYPE_Right_CHATHEAD){
            View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ticket_right_chathead, viewGroup, false);
            RightViewHolder ret = new RightViewHolder(root);
            return ret;
        }else if(viewType==TYPE_STAGECHANGE){
            View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ticket_stage_change_tile, viewGroup, false);
            StageChangeViewHolder ret = new StageChangeViewHolder(root);
            return ret;
        }else{
            View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.meeting_mom, viewGroup, false);
            MOMViewHolder ret = new MOMViewHolder(root);
            return ret;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the holder's class. Any holder that is not Left, Right or MOM is cast to a
        // stage-change holder.
        if(viewHolder instanceof LeftViewHolder)
            ((LeftViewHolder)viewHolder).populate(position);
        else if(viewHolder instanceof RightViewHolder)
            ((RightViewHolder)viewHolder).populate(position);
        else if(viewHolder instanceof MOMViewHolder)
            ((MOMViewHolder)viewHolder).populate(position);
        else
            ((StageChangeViewHolder)viewHolder).populate(position);
    }

    @Override
    public int getItemCount() {
        // Counts indexed records. msgPosns is null until the first posted load has run.
        return msgPosns.size();
    }

    @Override
    public int getItemViewType(int position) {
        // ActionType 4 rows are minutes of meeting, and every other action type gets the
        // stage-change tile.
        if(getDataFromTempPosition("ActionType", position).equalsIgnoreCase("4"))
            return TYPE_MOM;
        else//Others
            return TYPE_STAGECHANGE;
    }

    /**
     * Puts a date header into the item's ll container when the item starts a new day. Position i+1
     * holds the next older record, so a header appears on the oldest item and on any item whose
     * calendar day differs from the item at i+1.
     */
    public void checkDayChange(int i , View view){
        LinearLayout ll = view.findViewById(R.id.ll);
        // Cleared first because a recycled view may still hold an earlier header.
        ll.removeAllViews();
        String LastMessageDate = getDataFromTempPosition("LogTime", i);
        String touchDate=LastMessageDate;
        boolean datediff=false;
        if (i== msgPosns.size()-1)//First
            datediff = true;
        if(!datediff) {
            int nextPos = i + 1;
            // A parse failure is printed and leaves datediff false, so no header is added.
            try {
                String CurrentMessageDate = getDataFromTempPosition("LogTime", nextPos);
                String currentDateTime = CurrentMessageDate;
                LastMessageDate = getDataFromTempPosition("LogTime", i);
                SimpleDateFormat fromDbf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                SimpleDateFormat showDbf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                // Days are compared as dd/MM/yyyy strings, so two times on the same day match.
                String CurrD = fromDbf.format(UserInformation.getDateFromDateTime(currentDateTime));
                String LastD = fromDbf.format(UserInformation.getDateFromDateTime(LastMessageDate));
                showDbf.format(UserInformation.getDateFromDateTime(LastMessageDate));
                if(!CurrD.equalsIgnoreCase(LastD)){
                    datediff = true;
                }
            }catch (Exception e){e.printStackTrace();}
        }

        if (datediff) {
            SimpleDateFormat ddf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
            // yyyyMMdd strings for today and for one day back serve as the keys that turn a
            // message day into Today or Yesterday.
            DateFormat df = new SimpleDateFormat("yyyyMMdd");
            String currentDate = df.format(new Date());
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            String yesterdayDate = df.format(cal.getTime());
            Date lstmsgdate = UserInformation.getDateFromDateTime(touchDate);

            String msgdate= ddf.format(lstmsgdate);
            String msgDay = df.format(lstmsgdate);

            // The message's calendar day is compared with today and with yesterday. Those show
            // Today and Yesterday, and any other day keeps the dd MMMM text.
            if (msgDay.equals(currentDate)) {
                msgdate="Today";
            } else  if (msgDay.equals(yesterdayDate)){
                msgdate="Yesterday";
            }

            // Inflated without a parent and added at index 0, so the header comes before anything
            // else in ll.
            View v = LayoutInflater.from(context).inflate(R.layout.ticket_date_tile, null);
            TextView tv = v.findViewById(R.id.date);
            tv.setText(msgdate);
            ll.addView(v,0);
        }
    }

    /**
     * Chat bubble that groups consecutive messages from one sender by hiding repeated names, times
     * and photos.
     */
    public class LeftViewHolder extends RecyclerView.ViewHolder{
        View view;
        int position;

        TextView name,msg,time;

        ImageView actionEmpImage;

        public LeftViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            name = view.findViewById(R.id.name);
            msg = view.findViewById(R.id.msg);
            time = view.findViewById(R.id.time);
            actionEmpImage = view.findViewById(R.id.actionEmpImage);
        }

        public void populate(int position){
            this.position = position;


            msg.setText(getData("Remarks"));
            // The sender name shows only when the older record at position+1 has a different
            // sender, and it always shows on the oldest record.
            if (position != msgPosns.size()-1) {

                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position+1))) {
                    name.setVisibility(View.GONE);
                }else{
                    name.setVisibility(View.VISIBLE);
                    name.setText(getData("ActionByEmpName"));
                }
            }else{
                name.setVisibility(View.VISIBLE);
                name.setText(getData("ActionByEmpName"));
            }



            // The time is hidden when the newer record at position-1 has the same sender and the
            // same hh:mm, so a burst of messages shows one time.
            if (position!=0) {
                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1)) && getTimeStr(getData("LogTime")).equalsIgnoreCase(getTimeStr(getDataFromTempPosition("LogTime",position-1)))) {
                    time.setVisibility(View.GONE);
                }else{
                    time.setVisibility(View.VISIBLE);
                    time.setText(getTimeStr(getData("LogTime")));
                }
            }else {
                time.setVisibility(View.VISIBLE);
                time.setText(getTimeStr(getData("LogTime")));
            }

            if (position!=0) {
                //show the photo when the sender changes or the previous item is a stage change
                if (!getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1)) || MeetingChatListAdapterV2.this.getItemViewType(position-1)==TYPE_STAGECHANGE) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"),actionEmpImage,100);
                    checkDayChange(position, itemView);
                    // Returning here skips the block below, which would otherwise hide the photo
                    // again.
                    return;
                }
            }

            if(position==0){
                actionEmpImage.setVisibility(View.VISIBLE);
                UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"),actionEmpImage,100);
            }else {
                // INVISIBLE rather than GONE keeps the photo's space in the layout.
                actionEmpImage.setVisibility(View.INVISIBLE);
            }
            checkDayChange(position, itemView);
        }

        /**
         * 12-hour hh:mm with no AM/PM marker. It is used both for display and for the same-minute
         * test.
         */
        public String getTimeStr(String logTime){
            SimpleDateFormat formatT = new SimpleDateFormat("hh:mm", Locale.getDefault());
            Date dateTime = UserInformation.getDateFromDateTime(logTime);
            return formatT.format(dateTime).toUpperCase();
        }

        public String getData(String key){
            return getDataFromTempPosition(key, position);
        }
    }

    /**
     * Bubble showing only text and time, with the same time grouping and date header as
     * LeftViewHolder.
     */
    public class RightViewHolder extends RecyclerView.ViewHolder{
        View view;
        int position;

        TextView msg,time;

        public RightViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            msg = view.findViewById(R.id.msg);
            time = view.findViewById(R.id.time);
        }

        public void populate(int position){
            this.position = position;
            msg.setText(getData("Remarks"));

            if (position!=0) {
                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1)) && getTimeStr(getData("LogTime")).equalsIgnoreCase(getTimeStr(getDataFromTempPosition("LogTime",position-1)))) {
                    time.setVisibility(View.GONE);
                }else{
                    time.setVisibility(View.VISIBLE);
                    time.setText(getTimeStr(getData("LogTime")));
                }
            }else {
                time.setVisibility(View.VISIBLE);
                time.setText(getTimeStr(getData("LogTime")));
            }
            checkDayChange(position, itemView);
        }

        public String getTimeStr(String logTime){
            SimpleDateFormat formatT = new SimpleDateFormat("hh:mm", Locale.getDefault());
            Date dateTime = UserInformation.getDateFromDateTime(logTime);
            return formatT.format(dateTime).toUpperCase();
        }

        public String getData(String key){
            return getDataFromTempPosition(key, position);
        }
    }

    public class StageChangeViewHolder extends RecyclerView.ViewHolder{

        View view;
        int position;

        TextView stagemsg,date,time,remarks;

        ImageView fromImg,toImg,icon;

        public StageChangeViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;

            stagemsg = view.findViewById(R.id.stagemsg);
            date = view.findViewById(R.id.date);
            time = view.findViewById(R.id.time);
            remarks = view.findViewById(R.id.remarksTxt);
            fromImg = view.findViewById(R.id.fromImg);
            toImg = view.findViewById(R.id.toImg);
            icon = view.findViewById(R.id.icon);
        }

        public void populate(int position){
            this.position = position;

            // getDataI gives -1 for an unparsable ActionType. That matches no branch in
            // getStageMessage, so the text is empty.
            stagemsg.setText(Html.fromHtml(getStageMessage(fromImg,toImg,icon,getDataI("ActionType"),getData("ActionByEmpID"),getData("ActionByEmpName"),getData("Data"))));
            // Closed entries (ActionType 3) also show a remarks line, read from the data column as
            // HTML.
            if(getData("ActionType").equalsIgnoreCase("3")){
                remarks.setText(Html.fromHtml(getData("data")));
                remarks.setVisibility(View.VISIBLE);
            }else{
                remarks.setVisibility(View.GONE);
            }

            String LogTime = getData("LogTime");
            String date;
            String time;
            SimpleDateFormat dbf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat tf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            DateFormat currentDateFormat = new SimpleDateFormat("dd");
            int currentdate = Integer.parseInt(currentDateFormat.format(new Date()));
            Date msgDate = UserInformation.getDateFromDateTime(LogTime);
            date = dbf.format(msgDate);
            time = tf.format(msgDate);
            String hours = time;

            // The time shows as hh:mm with AM/PM, uppercased.
            this.time.setText(hours.toUpperCase());
            checkDayChange(position, itemView);

        }

        public String getData(String key){
            return getDataFromTempPosition(key, position);
        }
        /**
         * A parse failure is printed and returns -1.
         */
        public int getDataI(String key){
            try{
                return Integer.parseInt(getDataFromTempPosition(key, position));
            }catch (Exception e){
                e.printStackTrace();
                return -1;
            }
        }
    }

    public class MOMViewHolder extends RecyclerView.ViewHolder{

        View view;
        int position;

        ImageButton edit;
        TextView mom;

        public MOMViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            mom = view.findViewById(R.id.mom);
            edit = view.findViewById(R.id.edit);
        }

        public void populate(int position){
            this.position = position;
            // Shows the data column as plain text. The edit button appears only when row 0 of
            // details names the current user as host, compared case-insensitively.
            mom.setText(getData("data"));
            if(details.getColumnValue("hostEmpID", 0).equalsIgnoreCase(userID))
                edit.setVisibility(View.VISIBLE);
            else
                edit.setVisibility(View.GONE);
        }

        public String getData(String key){
            return getDataFromTempPosition(key,position);
        }
    }
}
