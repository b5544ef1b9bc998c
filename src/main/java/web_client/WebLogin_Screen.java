/*
 * Shows the current user a web login code and lists that user's open web sessions, with options to
 * close one session or all of them. getCode fetches the code over HTTP on a worker thread, and the
 * reply comes back through onHttpResult. The session list and both close actions run stored
 * procedures through sqlService, and their replies come back through OnDBResult. Each reply is
 * matched to its request by one of the three request ids, and every UI change is posted with
 * runOnUiThread. Between onCreate and onDestroy, NotificationService holds a static reference to
 * this activity.
 */
package web_client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import helper_classes.HexLog;

import http_service.HttpServiceV2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class WebLogin_Screen extends AppCompatActivity implements HttpServiceV2.Listener, SqlAPIServiceV2.Listener {

    TextView code, empname, nodata;
    ProgressBar progress;
    /**
     * Request ids that the callbacks compare against to route replies. Closing one session and
     * closing all sessions both use REQUEST_CLOSE_SESSION, so their replies take the same branch
     * in OnDBResult.
     */
    int REQUEST_CODE = UserInformation.getUniqueID(), REQUEST_ACTIVE_SESSIONS = UserInformation.getUniqueID(), REQUEST_CLOSE_SESSION = UserInformation.getUniqueID();
    HttpServiceV2 httpService;
    ImageButton refreshcode, backbtn;
    ImageView empimg;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recycler;
    ListAdapter listAdapter;
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog customProgressDialog;
    Button cancelAllBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_login_screen);

        // Publishes this instance to NotificationService; onDestroy clears it again.
        NotificationService.webLogin_screen = this;
        customProgressDialog = new CustomProgressDialog(this);
        progress = this.findViewById(R.id.progress);
        httpService = new HttpServiceV2(this);
        httpService.setListener(this);
        code = this.findViewById(R.id.code);
        backbtn = this.findViewById(R.id.backbtn);
        empimg = this.findViewById(R.id.empimg);
        nodata = this.findViewById(R.id.nodata);
        refreshcode = this.findViewById(R.id.refresh);
        swipeRefresh = this.findViewById(R.id.swiperefresh);
        recycler = this.findViewById(R.id.recycler);
        nodata.setVisibility(View.GONE);
        cancelAllBtn = this.findViewById(R.id.cancelAllBtn);

        recycler.setLayoutManager(new LinearLayoutManager(this));
        empname = this.findViewById(R.id.empname);
        empimg.setVisibility(View.VISIBLE);
        empname.setText(UserInformation.getFirstName(getApplicationContext()) + " " + UserInformation.getLasttName(getApplicationContext()));
        UserInformation.setEmpPhotoToHolder(this, UserInformation.getUserID(getApplicationContext()), empimg, 200);
        backbtn.setOnClickListener(view -> onBackPressed());
        sqlService = new SqlAPIServiceV2(this, this);
        refreshcode.setOnClickListener(view -> getCode());
        // A swipe reloads only the session list, not the login code.
        swipeRefresh.setOnRefreshListener(() -> {

            getActiveSessions();
        });
        // Both requests start at once on separate threads, so their replies may arrive in either
        // order; each one updates only its own views.
        getCode();
        getActiveSessions();

        cancelAllBtn.setOnClickListener(view -> {

            cancelAllSessions();

        });
    }

    /**
     * Reloads both the code and the session list; no caller inside this class.
     */
    public void onNewSessionLogin() {

        getCode();
        getActiveSessions();
    }

    /**
     * Asks for confirmation first, and the close-all procedure runs only on Yes. Its reply is
     * handled under REQUEST_CLOSE_SESSION, which dismisses the progress dialog shown here.
     */
    public void cancelAllSessions() {

        CustomAlertDialog customAlertDialog = new CustomAlertDialog();
        AlertDialog alertDialog = customAlertDialog.getBuilder(WebLogin_Screen.this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        customProgressDialog.setMessage("Cancelling all sessions...");
                        customProgressDialog.show();
                        // The user id is inserted with SqlString.format, the same helper the other
                        // procedure calls in this class use.
                        String sql = SqlString.format("HRApp_Droid_Proc_User_WebSession_CloseAll_Submit @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                        sqlService.execSql(sql, REQUEST_CLOSE_SESSION, "", "");
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.setMessage("Are you sure you want to cancel all web sessions?");
        alertDialog.show();
    }

    /**
     * Turns on the swipe spinner, then queries the session list on a new thread. OnDBResult turns
     * the spinner off whether or not the query succeeded.
     */
    public void getActiveSessions() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // runOnUiThread lets this method be called from any thread, because the spinner
                // may only be touched on the UI thread.
                swipeRefresh.setRefreshing(true);
            }
        });


        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql = SqlString.format("HRApp_Droid_Proc_User_WebSession_GetList @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql, REQUEST_ACTIVE_SESSIONS, "", "");
            }
        }).start();
    }

    /**
     * Hides the current code behind the progress bar until onHttpResult shows the reply. The
     * request runs on its own thread, with 10000 passed to fireUrl as its timeout.
     */
    public void getCode() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progress.setVisibility(View.VISIBLE);
                code.setVisibility(View.INVISIBLE);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The script name is appended straight onto the API path, so that path must
                // already end with a slash. The user id, org database name and app version go in
                // as query parameters.
                String url = String.format("%snewwebcode.php?userid=%s&orgdbname=%s&appversion=%s", UserInformation.getApiPath(getApplicationContext()), UserInformation.getUserID(getApplicationContext()), UserInformation.getOrgDB(getApplicationContext()), UserInformation.getAppVersion(getApplicationContext()));
                httpService.fireUrl(url, 10000, REQUEST_CODE);
            }
        }).start();
    }

    @Override
    protected void onPause() {

        // The three lifecycle overrides only log and then call the superclass.
        HexLog.e("QRCodeScreen", "on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {

        HexLog.e("QRCodeScreen", "on Resume");
        super.onResume();
    }

    @Override
    protected void onStop() {

        HexLog.e("QRCodeScreen", "on Stop");
        super.onStop();
    }

    @Override
    public void onHttpResult(ColumnWiseResultHashMap columnWiseResultHashMap, int error, int requestCode, String url) {

        // Replies that arrive after the activity started finishing are dropped, so no dialog or
        // view is touched on a closing screen.
        if (isFinishing())
            return;
        // Only the code request is handled here; any other request id is ignored.
        if (requestCode == REQUEST_CODE) {
            if (error == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        code.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        // When getCommand is true, the code is taken from the WebCode column of
                        // row 0. Otherwise dashes are shown in its place.
                        if (columnWiseResultHashMap.getCommand())
                            code.setText(columnWiseResultHashMap.getColumnValue("WebCode", 0));
                        else
                            code.setText("------");
                    }
                });
            } else {
                // On a request error a dialog offers Retry, which calls getCode again, or Cancel,
                // which closes the screen. Because it is not cancelable, the user must pick one of
                // the two.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(WebLogin_Screen.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        getCode();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        finish();
                                    }
                                })
                                .create();
                        alertDialog.setMessage("An error occured, Please retry!");
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the static reference so NotificationService no longer points at a destroyed
        // activity.
        NotificationService.webLogin_screen = null;
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {

        // i is the request id passed to execSql.
        if (i == REQUEST_ACTIVE_SESSIONS) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The spinner stops before the error code is checked, so a failed query still
                    // ends the refresh but leaves the list as it was.
                    swipeRefresh.setRefreshing(false);
                }
            });

            if (sqlQueryResult.getErrorCode().get() == 0) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The empty-list message shows only when the query returned zero rows.
                        if (columnWiseResultHashMap.getRowCount() > 0) {
                            nodata.setVisibility(View.GONE);
                        } else
                            nodata.setVisibility(View.VISIBLE);

                        // The adapter is created on the first successful reply; later replies give
                        // it the new result in place.
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged(columnWiseResultHashMap);
                        } else {
                            listAdapter = new ListAdapter(WebLogin_Screen.this, columnWiseResultHashMap);
                            recycler.setAdapter(listAdapter);
                        }
                    }
                });
            }
        } else if (i == REQUEST_CLOSE_SESSION) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Runs for both close paths, so the progress dialog shown by removeSession or
                    // cancelAllSessions always goes away once a reply arrives.
                    customProgressDialog.cancel();
                }
            });

            // On success the procedure's Msg is shown, and OK reloads the list only when
            // getCommand is true. When the error code is non-zero, nothing beyond dismissing the
            // progress dialog happens.
            if (sqlQueryResult.getErrorCode().get() == 0) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        CustomAlertDialog customAlertDialog = new CustomAlertDialog();
                        AlertDialog alertDialog = customAlertDialog.getBuilder(WebLogin_Screen.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (columnWiseResultHashMap.getCommand()) {
                                            getActiveSessions();
                                        }
                                    }
                                })
                                .create();
                        alertDialog.setMessage(columnWiseResultHashMap.getMsg("Msg"));
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> hashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {

    }

    @Override
    public void onMultipleHttpResult(HashMap<String, ColumnWiseResultHashMap> map, int i, int i1, String s) {

    }

    /**
     * Reached from the long-press dialog on a session tile. It shows a non-cancelable progress
     * dialog, then closes the session given by webcode on a new thread; the reply goes to the
     * REQUEST_CLOSE_SESSION branch.
     */
    public void removeSession(final String webcode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                customProgressDialog.setMessage("Closing session...");
                customProgressDialog.setCancelable(false);
                customProgressDialog.show();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {

                String sql = SqlString.format("HRApp_Droid_Proc_User_WebSession_Close_Submit @UserID='%s',@WebCode='%s'", UserInformation.getUserID(getApplicationContext()), webcode);
                sqlService.execSql(sql, REQUEST_CLOSE_SESSION, "", "");
            }
        }).start();
    }

    /**
     * Shows one tile per row of a ColumnWiseResultHashMap, reading each tile's values by column
     * name and row index.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;
        boolean loading = false;

        public ListAdapter(Context context, ColumnWiseResultHashMap c) {

            this.columnWiseResultHashMap = c;
            this.context = context;
        }

        /**
         * Swaps in the new result and redraws every row, with no per-item change tracking.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap hashMap) {

            this.columnWiseResultHashMap = hashMap;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.web_login_session_tile,
                    parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {

            // Item count is the row count of the current result, so a result with zero rows shows
            // an empty list.
            return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {

            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {

            // All tiles use one layout, so the view type is always 0.
            return 0;
        }

        /**
         * Remembers the row it is bound to, so that getData and the long-press handler read that
         * row's values.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            View view;
            int position;
            TextView lastactive, webcode;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;

                lastactive = view.findViewById(R.id.lastactive);
                webcode = (TextView) this.view.findViewById(R.id.webcode);
            }

            public void populateView(int i) {

                // Must be set before any getData call below, since getData reads this field.
                this.position = i;
                webcode.setText(getData("WebCode"));

                // The LastActive value is parsed, and its distance in days from now decides the
                // wording.
                Date date = UserInformation.getDateFromDateTime(getData("LastActive"));
                Date today = new Date(System.currentTimeMillis());
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                int daysbetween = UserInformation.getDaysBetween(date, today);
                String lastactivestring = "";

                // A gap of 0 days gives "Last active today at 14:05", and a gap of 1 gives "Last
                // active yesterday at 14:05". Any other gap gives the day number and full month
                // name in the device locale, then a comma and the time.
                if (daysbetween == 0) {
                    lastactivestring = "Last active today at ";
                } else if (daysbetween == 1) {
                    lastactivestring = "Last active yesterday at ";
                } else {

                    lastactivestring = "Last active " + formatter.format(date) + ", ";
                }

                // The time is always appended in 24-hour hours and minutes.
                lastactivestring += new SimpleDateFormat("HH:mm").format(date);

                lastactive.setText(lastactivestring);
                // long press offers to close this session
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    // Returns false, so the long press is reported as not consumed.
                    @Override
                    public boolean onLongClick(View view) {

                        CustomAlertDialog customAlertDialog = new CustomAlertDialog();
                        AlertDialog alertDialog = customAlertDialog.getBuilder(WebLogin_Screen.this)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // getData runs when Yes is tapped and uses the row this
                                        // holder is bound to at that moment.
                                        removeSession(getData("WebCode"));
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create();
                        alertDialog.setMessage("Are you sure you want to cancel this session?");
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        return false;
                    }
                });

            }

            /**
             * Looks up a column value for the stored row in the adapter's current result.
             */
            public String getData(String column) {

                return columnWiseResultHashMap.getColumnValue(column, position);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // When the screen was opened with the FromNotification action as the only activity in its
        // task, back starts MainActivity with the same action and closes this screen, so the user
        // lands in the app instead of leaving it. Every other case uses the default back
        // behaviour.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("FromNotification") && isTaskRoot()) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction("FromNotification");
            startActivity(intent);
            finish();
        } else {

            super.onBackPressed();
        }
    }
}
