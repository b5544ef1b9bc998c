/*
 * Shows a grid of attachment tiles for the attachment ids passed in the launching intent, either
 * as the "Attachments" string extra or as the "attachmentids" query parameter of the intent's data
 * URI. onCreate sets up the views and services, then getData asks the database for the rows that
 * describe those attachments. OnDBResult puts the returned rows into the adapter's table on the UI
 * thread, and the adapter builds one tile per row. Tapping a tile opens the file if
 * AttachmentManager already holds it; otherwise a download starts, and the download callback finds
 * the row again and repeats the click path. A failed query or download shows a dialog that cannot
 * be dismissed without choosing Retry or Close/Cancel.
 */
package custom_widgets;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import attachment.AttachmentManager;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class AttachmentViewerDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener, AttachmentManager.Listener {


    ProgressBar progress;
    GridView grid;

    /**
     * Request tag set once per instance from UserInformation.getUniqueID; OnDBResult only acts on
     * results that carry this exact id.
     */
    int REQUEST_ATTACHMENT_INFO = UserInformation.getUniqueID();


    GridAdapter gridAdapter;
    CustomProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_viewer_dialog);
        // A transparent window background lets only the layout's own shapes show, so the activity
        // looks like a floating dialog.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progress = findViewById(R.id.progress);
        grid = findViewById(R.id.grid);
        progressDialog = new CustomProgressDialog(AttachmentViewerDialog.this);
        // Both services take this activity as context and as listener, so query and download
        // results come back through the callbacks below; they must exist before getData runs.
        sqlService = new SqlAPIServiceV2(this, this);
        attachmentManager = new AttachmentManager(this, this);

        attachmentIds = getIntent().getStringExtra("Attachments");

        // If there is no extra, the URI query parameter is used; if there is no URI either, a
        // toast is shown and the activity finishes, and the return skips the adapter setup and the
        // query.
        if (attachmentIds == null) {
            Uri data = getIntent().getData();

            if (data != null) {
                attachmentIds = data.getQueryParameter("attachmentids");
            } else {
                Toast.makeText(getApplicationContext(), "No data", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // An empty table gives the adapter something to read before the query result arrives;
        // OnDBResult replaces it later.
        attachmets = new ColumnWiseResultHashMap();
        gridAdapter = new GridAdapter();
        grid.setAdapter(gridAdapter);
        getData();


    }

    String attachmentIds;
    SqlAPIServiceV2 sqlService;
    AttachmentManager attachmentManager;


    /**
     * Shows the spinner and sends the attachment-info query; the Retry button of the error dialog
     * calls it again. The answer comes back through OnDBResult under REQUEST_ATTACHMENT_INFO.
     */
    public void getData() {

        progress.setVisibility(View.VISIBLE);

        // SqlString.format fills the two '%s' slots in order: the comma-joined id string from the
        // intent, then the current user's id.
        String SQL = SqlString.format("HRApp_Droid_Proc_User_GetAttachmentInfo @AttachmentIds='%s',@UserID = '%s'", attachmentIds, UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(SQL, REQUEST_ATTACHMENT_INFO, "", "");
    }

    ColumnWiseResultHashMap attachmets;

    /**
     * Left empty, since only single-table results are used here.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> tables, int requestId, SQLQueryResult errrorCode, String msg, String bundle) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap records, int requestId, SQLQueryResult errrorCode, String msg, String bundle) {
        // The spinner is hidden for every result, whatever its request id and whether it succeeded
        // or failed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
            }
        });
        if (requestId == REQUEST_ATTACHMENT_INFO) {
            // A non-zero error code means the query failed; zero means the records are good to
            // show.
            if (errrorCode.getErrorCode().get() != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Retry runs getData again, which shows the spinner and resends the same
                        // query; Close finishes the activity.
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(AttachmentViewerDialog.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getData();
                                    }
                                })
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        // Not cancellable, so the user has to choose Retry or Close.
                        dialog.setCancelable(false);
                        dialog.setMessage("An error occured\nPlease check internet connection and try again");

                        dialog.show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The table swap and the notify both run on the UI thread, because the
                        // adapter reads attachmets while it draws.
                        attachmets = records;
                        gridAdapter.notifyDataSetChanged();
                    }
                });

            }

        }
    }

    /**
     * Left empty; this connection-check callback is not used.
     */
    @Override
    public void DBCheck(boolean success) {

    }

    /**
     * One tile per result row; getItem and getItemId return placeholders because the tiles work
     * only with their position in attachmets.
     */
    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return attachmets.getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new tile is inflated on every call and convertView is ignored. The extension is
            // shown upper-cased ("pdf" becomes "PDF"), and the delete button is hidden because
            // this viewer only opens files.
            View view = LayoutInflater.from(AttachmentViewerDialog.this).inflate(R.layout.broadcast_attachment_grid_tile, parent, false);
            ((TextView) view.findViewById(R.id.extension)).setText(attachmets.getColumnValue("Extension", position).toUpperCase());
            ((TextView) view.findViewById(R.id.filename)).setText(attachmets.getColumnValue("Filename", position));
            ((ImageView) view.findViewById(R.id.deleteBtn)).setVisibility(View.GONE);

            // The click listener is set on the tile's root layout and passes the row position on
            // to onAttachmentClick.
            view.findViewById(R.id.cl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAttachmentClick(position);
                }
            });
            return view;
        }
    }

    /**
     * Reads the row's id, extension and file name. If the file is already stored, its URI opens
     * the document viewer, and a null URI does nothing. Otherwise a blocking progress dialog
     * appears and a download starts, which ends in onAttachmentDownloaded or
     * onAttachmentDownloadError.
     */
    public void onAttachmentClick(int position) {
        String attachmentid = attachmets.getColumnValue("AttachmentID", position);
        String extension = attachmets.getColumnValue("Extension", position);
        String filename = attachmets.getColumnValue("Filename", position);
        if (attachmentManager.doesAttachmenttExist(attachmentid, extension)) {
            Uri uri = attachmentManager.getAttachmentUri(attachmentid, extension);
            if (uri != null) {
                attachmentManager.openDocViewer(filename, uri, attachmentid, extension);
            }
        } else {
            progressDialog.setMessage("Downloading attachment...");
            progressDialog.show();
            attachmentManager.getAttachment(attachmentid);
        }
    }


    /**
     * The extension argument is not read; the row's own Extension column is used when the click
     * path runs again.
     */
    @Override
    public void onAttachmentDownloaded(String attachmentid, String extension) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
        // Rows are compared case-insensitively and only the first match is used; running
        // onAttachmentClick on that row now takes the "already stored" branch if the manager finds
        // the file. If no row matches, nothing opens.
        for (int i = 0; i < attachmets.getRowCount(); i++) {
            if (attachmets.getColumnValue("AttachmentID", i).equalsIgnoreCase(attachmentid)) {
                onAttachmentClick(i);
                break;
            }
        }
    }

    @Override
    public void onAttachmentDownloadError(String attachmentID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
        // Retry passes the id to onAttachmentDownloaded with an empty extension, which finds the
        // row again and re-enters the click path, so a new download starts if the file is still
        // missing. Cancel only closes the dialog.
        AlertDialog dialog = new CustomAlertDialog().getBuilder(AttachmentViewerDialog.this)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAttachmentDownloaded(attachmentID, "");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        // Not cancellable, so the progress state is always settled by one of the two buttons.
        dialog.setCancelable(false);
        dialog.setMessage("An error occured\nPlease check internet connection and try again");
        dialog.show();
            }
        });
    }
}
