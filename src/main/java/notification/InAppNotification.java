/*
 * Shows the signed-in user's in-app notifications as a paged, pull-to-refresh list.
 * getNotificationData runs the list procedure on a background thread. It sends either "-1" for a
 * fresh first page or the LogTime of the last loaded row, and passes that value back so OnDBResult
 * can tell a reload from a next page. A reload replaces the data, while a next page is appended
 * column by column onto the existing result; showData then updates the adapter on the UI thread.
 * Scrolling to the end asks for another page while loadMore is true, and the first visible row's
 * tag drives a floating day label.
 */
package notification;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class InAppNotification extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ImageView backbtn;
    RecyclerView recyclerView;
    RecyclerViewAdapter adapter;
    CustomProgressDialog progressDialog;
    SqlAPIServiceV2 sqlService;
    /**
     * Request code for the list query; OnDBResult handles only replies that carry it.
     */
    int REQUEST_FORM_DATA= UserInformation.getUniqueID();
    ArrayList<String> weekDaysName;
    TextView floatingWeekDay;
    TextView nodata;
    SwipeRefreshLayout refreshLayout;
    /**
     * Loaded rows in column form; null until the first non-empty page, and grown in place by later
     * pages.
     */
    ColumnWiseResultHashMap Notifications=null;
    /**
     * True while a next-page request is in flight, so further scrolling does not send a second
     * one.
     */
    Boolean isLoading = false;
    /**
     * Row count of the latest first page, used as the page size: a next page with fewer rows ends
     * paging.
     */
    int lastDataSize=-1;
    boolean loadMore=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_notification);
        backbtn=findViewById(R.id.back_btn);
        recyclerView=findViewById(R.id.notificationList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        weekDaysName=new ArrayList<>();
        floatingWeekDay=findViewById(R.id.floating_Day);
        nodata=findViewById(R.id.nodata);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            int cheak=-1;
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager=(LinearLayoutManager)recyclerView.getLayoutManager();
                int visibleItemCount=layoutManager.getItemCount();
                int lasVisibleItem=layoutManager.findLastVisibleItemPosition();
                int firstVisibleitem=layoutManager.findFirstVisibleItemPosition();
                Log.d("Mylog",""+firstVisibleitem);
                // Each notification row's tag holds its day label, so the floating header shows
                // the day of the topmost visible row; a row without a tag hides the header.
                if(layoutManager.findViewByPosition(firstVisibleitem).getTag()!=null) {
                    floatingWeekDay.setText((String) layoutManager.findViewByPosition(firstVisibleitem).getTag());
                    floatingWeekDay.setVisibility(View.VISIBLE);
                }
                else{
                    floatingWeekDay.setVisibility(View.GONE);
                }
                // Paging starts when the last visible position is the final item, because position
                // > count-2 means position == count-1; with 10 rows it fires once position 9 is
                // visible. An empty first page sets loadMore to false, so the check stops before
                // the adapter, which is null then, is used.
                if (!isLoading && loadMore && layoutManager!= null && lasVisibleItem>adapter.getItemCount()-2) {
                    // Turning loading on adds one footer row to getItemCount, and
                    // notifyItemInserted shows it at the new last position.
                    adapter.setLoading(true);
                    adapter.notifyItemInserted(adapter.getItemCount()-1);
                    isLoading = true;
                    getNotificationData(false);
                }

            }

        });
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressDialog=new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this, this);
        refreshLayout=findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts again from the first page and replaces what was loaded.
                getNotificationData(true);
            }
        });
        getNotificationData(true);
    }
    void getNotificationData(boolean refreh){
        // The refresh spinner shows only for reloads; next pages use the adapter's footer row
        // instead.
        refreshLayout.setRefreshing(refreh);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String howLotTime="-1";
                // A next page starts after the LogTime of the last loaded row; a reload, or a list
                // with no data yet, sends "-1".
                if(Notifications!=null&&!refreh)howLotTime=Notifications.getColumnValue("LogTime",Notifications.getRowCount()-1);
                String query = SqlString.format("HRApp_Droid_Proc_User_InAppNotification_GetList @UserID='%s',@LastLogTime='%s'",
                        UserInformation.getUserID(getApplicationContext()),howLotTime);
                // The LastLogTime sent is also passed as the third argument, which comes back as
                // loadedLogTime in OnDBResult and marks a first page when it is "-1".
                sqlService.execSql(query, REQUEST_FORM_DATA, ""+howLotTime, "");
            }
        }).start();
    }
    @Override
    public void OnDBResult(ColumnWiseResultHashMap objectResultset, int requestCode, SQLQueryResult objectSQLQueryResult, String loadedLogTime, String TAG) {
        progressDialog.dismiss();
        // View changes here go through runOnUiThread, so they run on the UI thread whichever
        // thread delivers the reply.
        runOnUiThread(() -> refreshLayout.setRefreshing(false));
        if(requestCode==REQUEST_FORM_DATA){
            if (objectSQLQueryResult.getErrorCode().get() == 0) {
                if(loadedLogTime.equalsIgnoreCase("-1")) {
                    lastDataSize=objectResultset.getRowCount();
                    // An empty first page clears the list, shows the no-data text and stops
                    // paging.
                    if(objectResultset.getRowCount()==0) {
                        loadMore=false;
                        runOnUiThread(() -> {
                            floatingWeekDay.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                            recyclerView.setAdapter(null);
                            adapter = null;
                        });
                    }else {
                        runOnUiThread(() -> nodata.setVisibility(View.GONE));
                        // A first page of fewer than 5 rows counts as the whole list: 3 rows turn
                        // paging off, while 10 rows keep it on with a page size of 10.
                        if(lastDataSize<5) {
                            loadMore = false;
                        }else{
                            loadMore=true;
                        }
                        Notifications = objectResultset;
                        showData();
                    }
                }else{
                    // With a page size of 10, a next page of 4 rows is taken as the last one, so
                    // loadMore turns false, but those 4 rows are still appended.
                    if(objectResultset.getRowCount()<lastDataSize)loadMore=false;
                    for(int i=0;i<objectResultset.getRowCount();i++) {
                        // Values are appended to each existing column by its column ID, so row i
                        // of the reply becomes a new last row across all columns, and columns
                        // found only in the reply are dropped.
                        for (ResultColumn resultColumn : Notifications.getValues()) {
                            resultColumn.addValueToArray(objectResultset.getColumnValue(resultColumn.getColumnID(), i));
                        }
                    }
                    showData();
                }
            } else {
                // On a query error, clearing isLoading and the footer lets a later scroll ask for
                // the same page again.
                runOnUiThread(() -> {
                    isLoading = false;
                    if (adapter != null) {
                        adapter.setLoading(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void DBCheck(boolean result) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultsets, int requestcode, SQLQueryResult sqlQueryResult, String msg, String msg2) {

    }
    /**
     * Runs on the UI thread: it ends any next-page wait, builds the adapter on the first data or
     * points it at the current Notifications, and then removes the footer.
     */
    void showData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                if (Notifications.getRowCount() == 0)
                    loadMore=false;
                else {
                    if (adapter == null) {
                        adapter = new RecyclerViewAdapter(Notifications);
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged(Notifications);
                    }
                }
                adapter.setLoading(false);
            }
        });
    }
    /**
     * Lists the notification rows plus, while loading is true, one footer row at index
     * getRowCount() that shows a progress spinner.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        ColumnWiseResultHashMap notifictionList;
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 1 is the footer row at index getRowCount(); every other position is a
            // notification.
            if(viewType==1){
                View view1=LayoutInflater.from(parent.getContext()).inflate(R.layout.working_history_loading_tile,parent,false);
                return new LoadingViewHolder(view1);
            }
            View view=LayoutInflater.from(InAppNotification.this).inflate(R.layout.notification_item_list,parent,false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NotificationViewHolder) {
                ((NotificationViewHolder) holder).populate(position);
            }
        }

        @Override
        public int getItemCount() {
            return loading ? notifictionList.getRowCount() + 1 : notifictionList.getRowCount();
        }
        @Override
        public int getItemViewType(int position) {
            if (position == notifictionList.getRowCount()) return 1;
            return 0;
        }
        /**
         * Starts true, so a newly built adapter counts the footer until showData turns it off.
         */
        boolean loading = true;
        RecyclerViewAdapter(ColumnWiseResultHashMap notifictionList){
            this.notifictionList = notifictionList;
        }
        public void setLoading(boolean loading){
            this.loading =loading;
        }
        /**
         * Replaces the backing result and redraws every row; used after a reload or an appended
         * page.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap data) {
            notifictionList =data;
            notifyDataSetChanged();
        }
        class NotificationViewHolder extends RecyclerView.ViewHolder{
            public NotificationViewHolder(@NonNull View itemView){
                super(itemView);
                Textdate=itemView.findViewById(R.id.date);
                time= itemView.findViewById(R.id.time);
                header= itemView.findViewById(R.id.header);
                message=itemView.findViewById(R.id.message);
                img=itemView.findViewById(R.id.userImage);
                ll=itemView.findViewById(R.id.listll);

            }
            int pos;
            TextView Textdate;
            TextView time;
            TextView header;
            TextView message;
            ImageView img;
            LinearLayout ll;
            /**
             * Reads a column of the row this holder was last populated with.
             */
            String getData(String columnID){
                return notifictionList.getColumnValue(columnID,pos);
            }
            void populate(int pos){
                this.pos=pos;
                Date logDate=UserInformation.getDateFromDateTime(getData("Logtime"));
                String name= getData("ActionByEmpName");
                String actionbyid= getData("ActionByEmpID");
                // A row has no actor when the actor ID is null, "-1" or "0", or when the name is
                // null or the text "null"; then the message shows alone. Otherwise it gets the
                // prefix "You: " when the actor is the signed-in user, or the actor's name.
                if(actionbyid==null||actionbyid.equalsIgnoreCase("-1")||name==null||name.equalsIgnoreCase("null")||actionbyid.equalsIgnoreCase("0")){
                    message.setText(getData("Message"));
                }else if(actionbyid.equalsIgnoreCase(UserInformation.getUserID(InAppNotification.this))){
                    message.setText("You: "+getData("Message"));
                }else {
                    message.setText(name+": "+getData("Message"));
                }
                header.setText(Html.fromHtml(getData("Header")));
                UserInformation.setEmpPhotoToHolder(InAppNotification.this,getData("ActionByEmpID"),img,-1,true);
                // The formatted time is uppercased, so 09:05 pm shows as 09:05 PM.
                time.setText(new SimpleDateFormat("hh:mm a").format(logDate).toUpperCase());
                // Compare whole calendar days so that the same day of another month is not taken as today
                SimpleDateFormat dayFormat=new SimpleDateFormat("yyyyMMdd");
                String logDay=dayFormat.format(logDate);
                if(logDay.equals(dayFormat.format(new Date()))){
                    Textdate.setText("Today");
                }else if(logDay.equals(dayFormat.format(new Date(System.currentTimeMillis()-24L*60*60*1000)))){
                    Textdate.setText("Yesterday");
                }else{
                    Textdate.setText(new SimpleDateFormat( "EEE dd MMMM yy").format(logDate));
                }
                // The day header shows on the first row and wherever the previous row's day ID
                // differs, so rows of one day share a single header.
                if(pos==0){
                    Textdate.setVisibility(View.VISIBLE);
                }else {
                    if(!UserInformation.getDateIDFromDate(UserInformation.getDateFromDateTime(notifictionList.getColumnValue("Logtime",pos-1))).equalsIgnoreCase(UserInformation.getDateIDFromDate(logDate))){
                        Textdate.setVisibility(View.VISIBLE);
                    }else{
                        Textdate.setVisibility(View.GONE);
                    }
                }
                // The tag keeps the day text even when the header is hidden, which lets the
                // floating label name the day of any top row.
                itemView.setTag(Textdate.getText());
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap builds the target intent from this row through
                        // NotificationReciever.getIntent; intents aimed at MainActivity or
                        // SplashScreen are not started, so only other screens open.
                        Intent intent = NotificationService.NotificationReciever.getIntent(InAppNotification.this, notifictionList, pos);
                        intent.setAction(null);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if(intent.getComponent().getClassName().equals(MainActivity.class.getName())||intent.getComponent().getClassName().equals(SplashScreen.class.getName())){}
                        else
                            startActivity(intent);
                    }
                });

            }
        }
        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;
            public LoadingViewHolder(@NonNull View itemView) {
                super(itemView);
                progressBar =itemView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // Because this tag is not null, the floating label shows "#" instead of hiding
                // when the footer is the first visible row.
                itemView.setTag("#");
            }

            public void populateView(int position) {

            }
        }
    }
}
