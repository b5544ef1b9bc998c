/*
 * Shows the signed-in user's payslips in a pull-to-refresh list and downloads a chosen payslip
 * into the device's public Documents folder. The list request goes out through the host
 * MainActivity's fireQuery, tagged with this screen's id. The answer comes back to
 * onMultipleDBResult, which stores the "Payslips" result set in the activities field that the
 * adapter and the download code both read. A row's download button calls onItemClick with that
 * row's position, which posts its SalaryID to the payslip API on a background thread, saves the
 * response body as a file and reports back on the UI thread.
 */
package payroll;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

import tickets.TicketAttachment;

public class MyPayslipsListFragment extends Fragment implements MainActivity.MainActivityListener {

    /**
     * Tags outgoing queries and filters incoming results, so only answers meant for this screen
     * are applied.
     */
    int ScreenID = R.id.payslips;
    View Fragview;
    RecyclerView recyclerView;
    /**
     * Latest "Payslips" result set; the adapter reads its rows from it and onItemClick takes
     * SalaryID from it by position, so it must be set before any row can be tapped.
     */
    ColumnWiseResultHashMap activities;
    PayslipsListAdapter yourActivitiesListAdapter;
    TextView nodata;
    CustomProgressDialog progressDialog;

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Taken from UserInformation.getUniqueID when the fragment is built, so onActivityResult can
     * recognise a result aimed at this screen.
     */
    int REQUEST_NEW_ACTIVITY_SCREEN = UserInformation.getUniqueID();

    /**
     * Both fields are assigned again in onCreateView from the attached activity, and the methods
     * below that use them rely on that having run.
     */
    Context context = getActivity();
    MainActivity mainActivity = (MainActivity) context;

    public MyPayslipsListFragment() {

    }

    /**
     * Turns the refresh spinner on and then sends the list query without waiting for it;
     * onMultipleDBResult turns the spinner off when a result arrives. Posting through
     * runOnUiThread lets this be called from any thread.
     */
    public void getActivityList() {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        String sql = SqlString.format("HRPP_Web_Proc_MyPayslips_GetList @UserID='%s'", UserInformation.getUserID(context), UserInformation.getUserID(context));
        // The category and description strings travel with the query, but onMultipleDBResult only
        // checks the screen id.
        mainActivity.fireQuery(sql, ScreenID, "Activities", "GetList");
    }

    /**
     * Pulls the filename value out of a Content-Disposition header; quotes are optional and the
     * value stops at a quote or semicolon. For example, attachment; filename="a.pdf"; x=1 gives
     * a.pdf. Returns null when no filename parameter is present.
     */
    private static String extractFilename(String header) {
        Pattern pattern = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?");
        Matcher matcher = pattern.matcher(header);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Shows a progress dialog, then runs the request and the file write on a new thread so the UI
     * thread is not blocked; all UI updates go back through runOnUiThread.
     */
    public void onItemClick(int position) {
        progressDialog = new CustomProgressDialog(getActivity());
        progressDialog.setMessage("Downloading payslip...");
        progressDialog.show();
        // Captured once, so the background thread keeps using the activity that was attached when
        // the row was tapped.
        final Activity activity = getActivity();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = UserInformation.getApiPath(activity) + "payslipapi.php";
                // Payslips are saved in a fixed sub-folder of Documents; mkdirs also creates any
                // missing parent folders.
                String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                File directory  = new File(directoryPath, "TrackHr/Payslips");

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                File file = null;
                boolean succeed = false;
                Response response = null;
                BufferedSink sink = null;

                try {

                    // The form carries the organisation database name, the tapped row's SalaryID
                    // and the user id.
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("OrgDBName", UserInformation.getOrgDB(activity))
                            .addFormDataPart("SalaryID", activities.getColumnValue("SalaryID", position))
                            .addFormDataPart("UserID", UserInformation.getUserID(activity))
                            .build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();

                    // A new client is built for each download, with a 20 second connect timeout, a
                    // 50 second read timeout and no automatic retry after a connection failure.
                    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
                    httpClientBuilder.connectTimeout(20, TimeUnit.SECONDS);
                    httpClientBuilder.readTimeout(50, TimeUnit.SECONDS);
                    httpClientBuilder.retryOnConnectionFailure(false);
                    OkHttpClient okHttpClient = httpClientBuilder.build();

                    response = okHttpClient.newCall(request).execute();
                    // A non-2xx status is turned into an exception, so the catch leaves succeed
                    // false and the user sees the error toast.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }

                    ResponseBody responseBody = response.body();
                    responseBody.contentLength();
                    BufferedSource source = responseBody.source();

                    String contentDisposition = response.header("Content-Disposition");
                    String filename;

                    // Without a Content-Disposition header the file is named payslip.pdf.
                    if (contentDisposition != null) {
                        filename = extractFilename(contentDisposition);
                    } else {
                        filename = "payslip.pdf";
                    }

                    // getName keeps only the last path component, so a header value such as
                    // dir/x.pdf is saved as x.pdf inside the folder.
                    file = new File(directory, new File(filename).getName());

                    // Rejects any name whose canonical path is not inside the folder. For example,
                    // ".." resolves to the folder's parent, which lacks the
                    // folder-path-plus-separator prefix, so an IOException is thrown.
                    if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + filename);
                    }

                    // A failure here is only logged; Okio.sink opens the file for writing on its
                    // own.
                    try {
                        file.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sink = Okio.buffer(Okio.sink(file));

                    // Pull the whole body into the sink's buffer; it is written out on flush
                    while (source.read(sink.buffer(), 2 * 1024) != -1) {
                    }

                    sink.writeAll(source);
                    sink.flush();
                    sink.close();
                    // Set only after the flush and close succeed, so any earlier exception leaves
                    // the result as failure.
                    succeed = true;

                    // Closes the progress dialog as soon as the file is written; the result
                    // runnable below dismisses it again before showing the outcome.
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            }
                    );

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on both the success and the error path, so the file handle and the HTTP
                    // response are released even after an exception.
                    if (sink != null) {
                        try {
                            sink.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (response != null) {
                        response.close();
                    }
                }

                // Copied into effectively final locals so the anonymous Runnable below can capture
                // them.
                boolean finalSuccess = succeed;
                File finalFile = file;

                activity.runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();

                                // The fragment may have been detached during the download; without
                                // an activity no dialog or toast can be shown.
                                if (getActivity() == null) {
                                    return;
                                }

                                if (finalSuccess) {
                                    // The success dialog shows the saved path and offers to open
                                    // the file through TicketAttachment.openFile.
                                    AlertDialog alert = new CustomAlertDialog().getBuilder(getActivity()).setPositiveButton("Open File", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            TicketAttachment.openFile(getActivity(), finalFile);
                                        }
                                    }).setNegativeButton("OK", null)
                                            .create();
                                    alert.setMessage(Html.fromHtml("Payslip PDF has been saved in <br><b>" + finalFile.getPath() + "</b>"));
                                    alert.show();
                                } else {
                                    Toast.makeText(getActivity(), "Error Occured", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                );
            }
        });

        thread.start();
    }

    /**
     * Only results tagged with this ScreenID are applied. Error code 0 means success, and the
     * "Payslips" set then replaces activities; any other code shows the host's retry button. The
     * spinner is stopped for every callback, whatever its screen id.
     */
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultsHashMap, int screenID, SQLQueryResult sqlQueryResult, String queryCategory, String queryDesc) {

        if (screenID == ScreenID) {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                activities =
                        resultsHashMap.get("Payslips");

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // An empty result shows the no-data text instead of a blank list.
                        if (activities.getRowCount() == 0) {
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            nodata.setVisibility(View.GONE);
                        }

                        // The adapter is created on the first result and is later only handed the
                        // new map, so the RecyclerView keeps a single adapter.
                        if (yourActivitiesListAdapter == null) {
                            yourActivitiesListAdapter = new PayslipsListAdapter(context, activities);
                            recyclerView.setAdapter(yourActivitiesListAdapter);
                        } else {
                            yourActivitiesListAdapter.notifyDataSetChanged(activities);
                        }
                    }
                });
            } else {
                mainActivity.showRetryBtn();
            }
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Left empty because this screen only uses the multi-result callback.
     */
    public void onDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int ScreenID, SQLQueryResult sqlQueryResult, String queryCategory, String queryDesc) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reloads only when the activity started with this request code finished with RESULT_OK.
        if (requestCode == REQUEST_NEW_ACTIVITY_SCREEN) {

            if (resultCode == Activity.RESULT_OK) {
                getActivityList();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the layout and starts the first load only on the first call; later calls reuse the
     * cached view, so the list is not fetched again each time the view is recreated. The refresh
     * listener is set again on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        mainActivity = (MainActivity) context;
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.my_payslips_list_fragment, container, false);
            recyclerView = Fragview.findViewById(R.id.recycler);
            nodata = Fragview.findViewById(R.id.nodata);
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);
            nodata.setVisibility(View.GONE);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(mLayoutManager);

            getActivityList();
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getActivityList();
            }
        });

        return Fragview;
    }

    @Override
    public void onRetryClicked() {
        getActivityList();
    }

    /**
     * Binds each result row to a payslip tile; the row count comes from whichever result map was
     * handed in most recently.
     */
    public class PayslipsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        boolean loading = false;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;
        UserInformation.ReminderHashMap reminderHashMap;
        int ScreenID;
        Animation rotate;

        public PayslipsListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
            reminderHashMap = UserInformation.getReminderHashMap(context);
        }

        /**
         * Swaps in the new result map and redraws every row, because rows are read straight from
         * the map.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap map) {
            columnWiseResultHashMap = map;
            notifyDataSetChanged();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView date;
            TextView payableDays;
            TextView amount;
            ImageButton downloadBtn;
            /**
             * Row index this holder currently shows; getData reads its columns at this index.
             */
            int position;
            View view;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;

                date = itemView.findViewById(R.id.date);
                payableDays = itemView.findViewById(R.id.payableDays);
                amount = itemView.findViewById(R.id.amount);
                downloadBtn = itemView.findViewById(R.id.downloadBtn);
            }

            /**
             * The click listener is bound again on each call because holders are recycled across
             * positions.
             */
            public void populateView(final int position) {
                this.position = position;

                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClick(position);
                    }
                });

                setData();
            }

            /**
             * MonthID with "01" appended gives the first day of that month, shown as the short
             * month name and four-digit year. Days get a " Days" suffix, and PayableSalary must
             * parse as a number; it is shown as currency in the en-IN locale.
             */
            public void setData() {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
                Date dateStr = UserInformation.getDateFromDateID(getData("MonthID") + "01");
                String dateString = sdf.format(dateStr);
                date.setText(dateString);

                payableDays.setText(getData("PayableDays") + " Days");

                NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
                String moneyString = format.format(Double.parseDouble(getData("PayableSalary")));
                amount.setText(moneyString);
            }

            public String getData(String columnName) {
                return columnWiseResultHashMap.getColumnValue(columnName, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.payslip_list_tile, parent, false);

            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.populateView(position);
        }

        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        /**
         * Every row uses the same tile type.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }
    }
}
