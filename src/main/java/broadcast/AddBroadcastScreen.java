/*
 * Runs the screen for composing a new broadcast or editing an existing one. It loads the employee
 * list, the groups and, when editing, the saved message, recipients and attachments through
 * stored-procedure calls on SqlAPIServiceV2. The user picks recipients by group or one by one, and
 * attaches images or documents, which are uploaded as soon as they are picked. Submitting sends
 * the message, the days it stays visible, the recipient IDs and the collected attachment IDs. Each
 * result comes back through OnDBResult or onMultipleDBResult and is matched on its request code;
 * the Checked column of empList drives the recipients text and SendToEmpIds, and attachmets backs
 * the attachment grid.
 */
package broadcast;

import ad_mob.BannerAd;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.ImagePickerV3;
import custom_widgets.ListSelector;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.AddTicket_MainV3;
import tickets.TicketAttachment;

/**
 * Acts as the SqlAPIServiceV2 listener for its own queries, so every database answer for this
 * screen comes back through the callbacks below.
 */
public class AddBroadcastScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ImageButton backbtn;
    Button save;
    TextView title;
    HRTextView message, recipientstxt, visibleDays;
    /**
     * The callbacks and onActivityResult compare incoming codes against these fields, so any new
     * kind of request needs a field of its own here.
     */
    int REQUEST_FORM_SUBMIT = UserInformation.getUniqueID(),
            REQUEST_RECIPIENTS = UserInformation.getUniqueID(),
            REQUEST_RECIPIENTS_OPTION = UserInformation.getUniqueID(),
            REQUEST_GROUP = UserInformation.getUniqueID();
    CustomProgressDialog progressDialog;
    /**
     * empList holds one row per employee with EmpID, FirstName, LastName and a Checked flag; data
     * is a single row with Message, SendToEmpIds and DaysVisible; groupList holds GroupName and a
     * comma-separated EmpIDs per group.
     */
    ColumnWiseResultHashMap empList, data, groupList;
    boolean editMode = false;
    /**
     * Stays "-1" unless an "Edit" intent supplies a BID.
     */
    String bid = "-1";
    SqlAPIServiceV2 sqlService;
    int REQUEST_SUBMIT_ATTACHMENT = UserInformation.getUniqueID(), REQUEST_FORM_DATA = UserInformation.getUniqueID(),
            REQUEST_DELETE_ATTACHMENT = UserInformation.getUniqueID(), REQUEST_DOCUMENT = UserInformation.getUniqueID(),
            REQUEST_IMAGE = UserInformation.getUniqueID();

    /**
     * Three parallel columns (AttachmentID, Extension, Filename), one row per uploaded attachment;
     * the grid adapter reads it by row index, so all three must grow and shrink together.
     */
    ColumnWiseResultHashMap attachmets;
    GridAdapter gridAdapter;
    GridView gridView;
    BannerAd ad;

    @Override
    public void DBCheck(boolean available) {

    }

    /**
     * Every UI step is wrapped in runOnUiThread, so this method may be entered from a worker
     * thread.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap resultMap, int REQUEST_CODE, final SQLQueryResult sqlQueryResult,
                           final String filename, String extension) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is closed first, whatever the request code or outcome.
                progressDialog.cancel();
            }
        });
        // Only the failure of the form-data request is handled here; the successful load, with its
        // several named result sets, is read in onMultipleDBResult.
        if (REQUEST_CODE == REQUEST_FORM_DATA) {
            if (sqlQueryResult.getErrorCode().get() != 0) {
                // An error occurred while fetching data
                runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        // A dialog that cannot be cancelled leaves two ways out: Close finishes
                        // the screen and Retry runs getFormData again, so the form is never left
                        // open without its data.
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddBroadcastScreen.this)
                                .setNegativeButton("Close", new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dialog, int id) {
                                        finish();
                                    }
                                }).setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dialog, int id) {
                                        getFormData();
                                    }
                                })
                                .create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
            }

        } else if (REQUEST_CODE == REQUEST_FORM_SUBMIT) {
            // Only a zero error code shows a dialog for the submit request.
            if (sqlQueryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddBroadcastScreen.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The server's command flag decides whether OK returns
                                        // RESULT_OK and closes the screen; when it is false the
                                        // dialog just closes and the user stays on the form.
                                        if (resultMap.getCommand()) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                })
                                .create();
                        alertDialog.setCancelable(false);
                        // Shows the server's message as HTML, falling back to "Success".
                        alertDialog.setMessage(Html.fromHtml(resultMap.getMsg("Success")));
                        alertDialog.show();
                    }
                });
            }
        } else if (REQUEST_CODE == REQUEST_SUBMIT_ATTACHMENT) {
            // The whole branch runs on the main thread because it changes attachmets, which the
            // grid adapter reads while drawing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sqlQueryResult.getErrorCode().get() == 0) {
                            // The ID comes from the first row of the upload result, while
                            // extension and filename are the values passed through execSql;
                            // appending to all three columns keeps the row aligned.
                            attachmets.getColumn("AttachmentID").addValueToArray(resultMap.getColumnValue("AttachmentID", 0));
                            attachmets.getColumn("Extension").addValueToArray(extension);
                            attachmets.getColumn("Filename").addValueToArray(filename);
                            gridAdapter.notifyDataSetChanged();
                    } else {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddBroadcastScreen.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry sends the same bytes again, taken from
                                        // sqlQueryResult.file.
                                        submitAttachment(extension, filename, sqlQueryResult.file);
                                    }
                                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured while uploading document");
                        alertDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Builds the recipient IDs and names from empList on a worker thread, then writes them to the
     * UI on the main thread. IDs are joined with "," and names with ", ", for example checked rows
     * (7, Ann Lee) and (12, Bo Kim) give "7,12" and "Ann Lee, Bo Kim". When nothing is checked
     * both strings stay empty.
     */
    public void updateRecipientDetails() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String finalRecipientsIDS = "", finalRecipientsName = "";
                for (int i = 0; i < empList.getRowCount(); i++) {
                    // Only a Checked value equal to "1" (case-insensitive) counts; any other value
                    // is treated as unchecked.
                    if (empList.getColumnValue("Checked", i).equalsIgnoreCase("1")) {
                        finalRecipientsIDS = finalRecipientsIDS + (finalRecipientsIDS.length() == 0 ? "" : ",") +
                                empList.getColumnValue("EmpID", i);
                        finalRecipientsName = finalRecipientsName + (finalRecipientsName.length() == 0 ? "" : ", ")
                                + empList.getColumnValue("FirstName", i) + " " + empList.getColumnValue("LastName", i);
                    }
                }
                // The inner Runnable needs final copies of the built strings.
                final String finalRecipientsIDS1 = finalRecipientsIDS;
                final String finalRecipientsName1 = finalRecipientsName;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The recipient IDs for submission live in data row 0, not in the text
                        // field, which only shows the names.
                        data.getColumn("SendToEmpIds").update(0, finalRecipientsIDS1);
                        recipientstxt.setText(finalRecipientsName1);
                    }
                });
            }
        }).start();
    }

    /**
     * Receives the form-data load, whose result sets are keyed by name (BroadcastEmpList,
     * GroupList, Data, Attachments).
     */
    @Override
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> resultMap,
                                   int REQUEST_CODE, final SQLQueryResult sqlQueryResult, final String filename, String extension) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        // Only a successful form-data result is handled in this method.
        if ((REQUEST_CODE == REQUEST_FORM_DATA) && sqlQueryResult.getErrorCode().get() == 0) {

            empList = resultMap.get("BroadcastEmpList");
            groupList = resultMap.get("GroupList");
            // When editing, data is replaced by the saved row, and each employee whose EmpID
            // appears in the stored comma list is marked Checked. For example "3,8" sets Checked
            // to "1" on the rows for 3 and 8, and other rows keep the value the server sent.
            if (editMode) {
                data = resultMap.get("Data");
                String sentToEmpIds = data.getColumnValue("sendToEmpIds", 0);
                String[] sentTo = sentToEmpIds.split(",");
                for (int i = 0; i < empList.getRowCount(); i++) {
                    for (int j = 0; j < sentTo.length; j++) {
                        if (empList.getColumnValue("EmpID", i).equalsIgnoreCase(sentTo[j])) {
                            empList.getColumn("Checked").update(i, "1");
                            break;
                        }
                    }
                }
                // Replaces the empty attachment table with the saved attachments, so they appear
                // in the grid.
                attachmets = resultMap.get("Attachments");
            }
            // DaysVisible from the Data result set is copied into row 0 when that column exists;
            // in create mode this overrides the default of "1".
            ColumnWiseResultHashMap map = resultMap.get("Data");
            if (map.getColumn("DaysVisible") != null) {
                data.getColumn("DaysVisible").update(0, map.getColumnValue("DaysVisible", 0));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        visibleDays.setText(data.getColumnValue("DaysVisible", 0));
                    }
                });
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The keyboard is opened on the message field after a 500 ms delay on the main
                    // thread.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddTicket_MainV3.openKeyboard(message.valuetxt, AddBroadcastScreen.this);
                        }
                    }, 500);
                    // Redraws the grid for any attachments loaded above.
                    gridAdapter.notifyDataSetChanged();
                    if (editMode) {
                        message.setText(data.getColumnValue("Message", 0));
                        visibleDays.setText(data.getColumnValue("DaysVisible", 0));
                    }
                    // Derives the recipients text and SendToEmpIds from the Checked flags just
                    // set.
                    updateRecipientDetails();
                }
            });
        }
    }

    /**
     * Only RESULT_OK results are acted on, dispatched by request code; super is still called for
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_RECIPIENTS) {
                // EmployeeSelector returns the whole list with its updated Checked flags, and it
                // replaces empList.
                empList = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                updateRecipientDetails();
            } else if (requestCode == REQUEST_RECIPIENTS_OPTION) {
                // The options list was built as Group (index 0) then Employees (index 1), so 0
                // opens the group picker and any other index opens the employee picker.
                int position = data.getIntExtra("pos", -1);
                if (position == 0) {
                    openGroupPicker();
                } else {
                    openEmpPicker();
                }
            } else if (requestCode == REQUEST_GROUP) {
                // Choosing a group replaces the selection instead of adding to it. Members listed
                // in that group's EmpIDs are checked and everyone else is unchecked, for example
                // EmpIDs "2,5" leaves only the rows for 2 and 5 at "1".
                int p = data.getIntExtra("pos", -1);
                for (int i = 0; i < empList.getRowCount(); i++) {
                    boolean exist = false;
                    String[] selectedEmps = groupList.getColumnValue("EmpIDs", p).split(",");
                    for (int j = 0; j < selectedEmps.length; j++) {
                        if (empList.getColumnValue("EmpID", i).equalsIgnoreCase(selectedEmps[j])) {
                            exist = true;
                            empList.getColumn("Checked").update(i, "1");
                            break;
                        }
                    }
                    if (!exist) {
                        empList.getColumn("Checked").update(i, "0");
                    }
                }
                updateRecipientDetails();
            } else if (requestCode == REQUEST_DOCUMENT) {
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        // The picked document is first copied into one fixed file in the cache,
                        // which each pick overwrites, and then read back as bytes.
                        File newfile = new File(getCacheDir(), "TicketAttachmentTemp");

                        //copy file to local
                        UserInformation.copyUriToDestination(this, uri, newfile);

                        byte[] file;
                        file = UserInformation.getPDFByteArrayString(this, newfile.getPath());
                        String filename = UserInformation.getNameFromURI(this, uri);
                        // The dot is added here so submitAttachment gets the same ".ext" form that
                        // the image branch uses with ".jpeg".
                        String extension = TicketAttachment.getExtension(filename);

                        submitAttachment("." + extension, filename, file);

                    } catch (IOException e) {
                        e.printStackTrace();
                        AlertDialog errorDialog = new CustomAlertDialog().getBuilder(this)
                                .setPositiveButton("OK", null)
                                .create();
                        errorDialog.setMessage("An error occured while reading document");
                        errorDialog.show();
                    }
                }
            } else if ((requestCode == REQUEST_IMAGE) && resultCode == RESULT_OK) {
                String imagePath = data.getStringExtra("data");
                byte[] image = UserInformation.getByteArrayString(this, imagePath);
                // The name is "BA_", the user ID and a yyMMddHHmmss timestamp, so two images from
                // the same user within one second get the same name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                String filename = "BA_" + UserInformation.getUserID(getApplicationContext()) + "_" + sdf.format(new Date()) + ".jpeg";
                String extension = ".jpeg";
                submitAttachment(extension, filename, image);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rejects anything over 5 * 1024 * 1024 = 5,242,880 bytes before any network work; a file of
     * exactly that size passes. Otherwise it shows a blocking progress dialog and starts the
     * upload, passing filename and extension through execSql so OnDBResult can add them to
     * attachmets.
     */
    public void submitAttachment(String extension, String filename, byte[] attachment) {
        if (attachment.length > 5 * 1024 * 1024) {
            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                    .setPositiveButton("OK", null)
                    .create();
            alertDialog.setMessage("Cannot send a file greater than 5MB");
            alertDialog.show();
            return;
        }
        progressDialog.setMessage("Uploading document...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        String command = SqlString.format("HRApp_Droid_Proc_AddAttachment_Submit @ActivityType='%s',@Attachment=$%%$File$%%$," +
                        "@Extension='%s',@Filename='%s',@UserID='%s'",
                "4", extension, filename,
                UserInformation.getUserID(getApplicationContext()));
        // The attachment bytes go to execSql as a separate argument, outside the command text.
        sqlService.execSql(attachment, command, REQUEST_SUBMIT_ATTACHMENT, filename, extension);
    }

    /**
     * ListSelector shows GroupName and returns the chosen row index as "pos", which the
     * REQUEST_GROUP branch uses to read groupList.
     */
    public void openGroupPicker() {
        Intent intent = new Intent(this, ListSelector.class);
        intent.putExtra("data", groupList);
        intent.putExtra("ColumnID", "GroupName");
        intent.putExtra("Title", "Select group");
        startActivityForResult(intent, REQUEST_GROUP);
    }

    /**
     * Wires the views and services, sets create or edit mode from the intent, attaches the click
     * handlers, and then schedules the form-data load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_broadcast);
        backbtn = findViewById(R.id.backbtn);
        save = findViewById(R.id.save);
        title = findViewById(R.id.title);
        message = findViewById(R.id.message);
        recipientstxt = findViewById(R.id.recipientstxt);
        visibleDays = findViewById(R.id.visibleDays);
        ad = findViewById(R.id.ad);
        gridView = findViewById(R.id.grid);
        gridAdapter = new GridAdapter();
        progressDialog = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this,this);
        visibleDays.valuetxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Seeds a one-row form: an empty message, no recipients and one visible day.
        if (data == null) {
            data = new ColumnWiseResultHashMap();
            data.addResultColumn(new ResultColumn().setColumnID("Message").addValueToArray(""));
            data.addResultColumn(new ResultColumn().setColumnID("SendToEmpIds").addValueToArray(""));
            data.addResultColumn(new ResultColumn().setColumnID("DaysVisible").addValueToArray("1"));
        }
        // Starts with no attachments, so the grid shows only the add tile until an upload finishes
        // or the edit-mode load fills it.
        attachmets = new ColumnWiseResultHashMap();
        attachmets.addResultColumn("AttachmentID");
        attachmets.addResultColumn("Extension");
        attachmets.addResultColumn("Filename");
        // Edit mode is chosen by the intent action "Edit" (case-insensitive), with the broadcast's
        // ID in the BID extra.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("Edit")) {
            bid = getIntent().getStringExtra("BID");
            editMode = true;
            title.setText("Edit Broadcast");
            save.setText("Update");
        } else {
            title.setText("Create Broadcast");
            save.setText("Save");
        }
        gridView.setAdapter(gridAdapter);
        // The recipients field cannot take focus, so a tap opens a picker instead of the keyboard.
        recipientstxt.valuetxt.setFocusable(false);
        recipientstxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(AddBroadcastScreen.this);
                // When groups exist the user first chooses between Group and Employees; otherwise
                // the employee picker opens directly.
                if (groupList != null && groupList.getRowCount() > 0) {
                    ColumnWiseResultHashMap options = new ColumnWiseResultHashMap();
                    options.addResultColumn("Option");
                    options.getColumn("Option").addValueToArray("Group").addValueToArray("Employees");
                    Intent intent = new Intent(AddBroadcastScreen.this,
                            ListSelector.class);
                    intent.putExtra("data", options);
                    intent.putExtra("ColumnID", "Option");
                    intent.putExtra("Title", "Select");
                    startActivityForResult(intent, REQUEST_RECIPIENTS_OPTION);
                } else {
                    openEmpPicker();
                }
            }
        });
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each checkValid runs as its own statement, so every field is checked and can
                // show its own error, instead of stopping at the first failure.
                boolean error1 = !message.checkValid();
                boolean error2 = !recipientstxt.checkValid();
                boolean error3 = error1 || error2;
                boolean error4 = !visibleDays.checkValid();
                boolean error = error3 || error4;
                if (!error) {
                    if (editMode) {
                        progressDialog.setMessage("Editing broadcast...");
                    } else {
                        progressDialog.setMessage("Creating broadcast...");
                    }
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Joins the uploaded attachment IDs with commas, giving an empty
                            // string when there are none.
                            String attachmentIDs = "";
                            if (attachmets != null) {
                                for (int i = 0; i < attachmets.getRowCount(); i++) {
                                    if (attachmentIDs.length() != 0) {
                                        attachmentIDs = attachmentIDs + ",";
                                    }
                                    attachmentIDs = attachmentIDs + attachmets.getColumnValue("AttachmentID", i);
                                }
                            }

                            // The edit procedure also takes the BID. Recipients come from data row
                            // 0 and the message and days from the live fields.
                            String query = editMode ? SqlString.format("HRApp_Droid_Proc_EditBroadcast_SubmitV2 @BID='%s',@Message='%s',@UserID='%s',@SendToEmpIds='%s',@DaysVisible='%s',@AttachmentIds = '%s'",
                                    bid, message.getValue(), UserInformation.getUserID(getApplicationContext()),
                                    data.getColumnValue("SendToEmpIDs", 0), visibleDays.getValue(), attachmentIDs) :
                                    SqlString.format("HRApp_Droid_Proc_AddBroadcast_SubmitV2 @Message='%s',@UserID='%s',@SendToEmpIds='%s',@DaysVisible='%s',@AttachmentIds = '%s'",
                                            message.getValue(), UserInformation.getUserID(getApplicationContext()),
                                            data.getColumnValue("SendToEmpIDs", 0), visibleDays.getValue(), attachmentIDs);
                            // The answer comes back in OnDBResult under REQUEST_FORM_SUBMIT.
                            sqlService.execSql(query, REQUEST_FORM_SUBMIT, "", "");
                        }
                    }).start();
                }
            }
        });
        // The form-data load starts 200 ms after setup.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFormData();
            }
        }, 200);
    }

    /**
     * Hides the soft keyboard using the window token of the focused view; when nothing has focus,
     * a new View stands in so there is still a view to ask for a token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //check if no view has focus:
        View v = activity.getCurrentFocus();
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Passes the current list with its Checked flags so the selector opens with the existing
     * choice; the result replaces empList.
     */
    public void openEmpPicker() {
        Intent intent = new Intent(this, EmployeeSelector.class);
        intent.putExtra("data", empList);
        startActivityForResult(intent, REQUEST_RECIPIENTS);
    }

    /**
     * Runs the form-data query off the main thread behind a blocking progress dialog; create mode
     * sends BID '-1'.
     */
    public void getFormData() {
        progressDialog.setMessage("Loading data...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = editMode ? SqlString.format("HRApp_Droid_Proc_EditBroadcast_GetFormData @BID='%s',@UserID='%s'",
                        bid, UserInformation.getUserID(getApplicationContext())) :
                        SqlString.format("HRApp_Droid_Proc_AddBroadcast_GetFormData @BID='-1',@UserID='%s'",
                                UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(query, REQUEST_FORM_DATA, "", "");
            }
        }).start();
    }

    /**
     * Asks before leaving: Yes finishes the screen and Cancel keeps the form. The on-screen back
     * button also comes through here.
     */
    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.setMessage("Are you sure you want to discard this broadcast?");
        alertDialog.show();
    }

    /**
     * If storage permission was denied once before, shows a dialog pointing to app settings;
     * otherwise, on Android 6.0 or later, asks the system for the permission.
     */
    public void requestStoragePermission() {
        if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
            // A dialog already shown is dismissed first, so they do not stack.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = new CustomAlertDialog().getBuilder(this).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
                    .setPositiveButton("Settings", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserInformation.openAppSettings(AddBroadcastScreen.this, UserInformation.getUniqueID());
                        }
                    }).create();
            alertDialog.setMessage("To share documents allow TrackHr access to your device's photos, media and files, " +
                    "Tap Settings > Permissions and turn \"Files and media\" on.");
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, UserInformation.getUniqueID());
        }
    }

    /**
     * Holds the current permission dialog, so a later call can dismiss it before showing another.
     */
    AlertDialog alertDialog;

    public void onDeleteDocClick(final int position) {
        if(!editMode) {
            String command = SqlString.format("HRApp_Droid_Proc_DeleteAttachment_Submit @ActivityType='%s',@AttachmentID='%s',@UserID='%s'", "4",
                    attachmets.getColumnValue("AttachmentID", position),
                    UserInformation.getUserID(getApplicationContext()));
            sqlService.execSql(command, REQUEST_DELETE_ATTACHMENT, "", "");
        }
        for (ResultColumn column : attachmets.getValues()) {
            // The same index is removed from every column so the three stay aligned.
            column.getValues().remove(position);
        }
        gridAdapter.notifyDataSetChanged();
    }

    public void onAddDocClick() {
        ImagePickerV3.selectAttachment(this, REQUEST_IMAGE, REQUEST_DOCUMENT);
    }

    /**
     * Draws one tile per attachment plus a final add tile; with 2 attachments getCount is 3,
     * positions 0 and 1 are attachments and 2 is the add tile.
     */
    public class GridAdapter extends BaseAdapter {

        public GridAdapter() {
        }

        @Override
        public int getCount() {
            return attachmets.getRowCount() + 1;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            if (position == getCount() - 1) {
                view = LayoutInflater.from(AddBroadcastScreen.this).inflate(R.layout.broadcast_add_attachment_grid_tile, parent, false);
                view.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddDocClick();
                    }
                });
            } else {

                view = LayoutInflater.from(AddBroadcastScreen.this).inflate(R.layout.broadcast_attachment_grid_tile, parent, false);
                ((TextView) view.findViewById(R.id.extension)).setText(attachmets.getColumnValue("Extension", position).toUpperCase());
                ((TextView) view.findViewById(R.id.filename)).setText(attachmets.getColumnValue("Filename", position));
                ((ImageView) view.findViewById(R.id.deleteBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is fixed when the tile is bound; after a deletion
                        // notifyDataSetChanged rebinds the tiles with the new indexes.
                        onDeleteDocClick(position);
                    }
                });
            }
            return view;
        }
    }

    @Override
    protected void onPause() {
        // The banner ad follows the activity's lifecycle: pause and resume are passed on before
        // super, and destroy after it.
        ad.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ad.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ad.onDestroy();
    }
}
