/*
 * Drives a form for filing one expense claim: it loads pick lists from the server, lets the user
 * fill the fields through picker screens, can upload one attachment, and submits the claim as a
 * stored-procedure call. The screen first requests form data, whose result sets fill the approver,
 * employee, expense type and currency lists and pre-select defaults by feeding built results into
 * onActivityResult. Each picker result writes an ID into the single-row expenseDetails table and a
 * label into its field, so that table is the shared state that submission later reads. Database
 * calls start on background threads, and the result callbacks make their UI changes through
 * runOnUiThread.
 */
package expense;

import ad_mob.BannerAd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;
import custom_widgets.ImagePickerV3;
import custom_widgets.ListSelector;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.AsynchronousResultHandler;
import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;

/**
 * Serves as the listener for sqlService, so the form-data load and the submit both arrive in
 * OnDBResult or onMultipleDBResult and are told apart by request code; the attachment upload uses
 * its own listener instead.
 */
public class AddExpenseScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ImageButton backbtn;
    Button save;

    /**
     * Each field's valuetxt is made unfocusable below and opens a picker on click, except
     * descriptionTxt, remarksTxt and expenseAmountTxt, whose typed text is read directly at
     * submit.
     */
    HRTextView expenseFor;
    HRTextView descriptionTxt;
    HRTextView remarksTxt;
    HRTextView approverTxt;
    HRTextView expenseOnTxt;
    HRTextView expenseTypeTxt;
    HRTextView currencyTxt;
    HRTextView attachmentTxt;
    HRTextView expenseAmountTxt;


    /*
    Temporary data
     */
    ColumnWiseResultHashMap expenseTypeDetails;
    /**
     * These lists, with expenseTypeDetails above, stay null until onMultipleDBResult succeeds, and
     * the click handlers pass them to the pickers as they are.
     */
    ColumnWiseResultHashMap approverList;
    ColumnWiseResultHashMap expenseForDetails;
    ColumnWiseResultHashMap currencyDetails;

    /*
    Final Data
     */
    ColumnWiseResultHashMap expenseDetails;


    /**
     * One dialog is shared by the form load, the submit and the upload; each result callback
     * dismisses or cancels it.
     */
    CustomProgressDialog progressDialog;
    SqlAPIServiceV2 sqlService;

    BannerAd ad;

    /**
     * Request codes are drawn once per instance while fields initialize, before onCreate runs, and
     * route both picker results and database callbacks; REQUEST_FORM_DATA, declared further down,
     * is set in the same pass.
     */
    int REQUEST_FORM_SUBMIT = UserInformation.getUniqueID();
    int REQUEST_APPROVER = UserInformation.getUniqueID();
    int REQUEST_GPASS_FOR = UserInformation.getUniqueID();
    int REQUEST_EXPENSE_TYPE = UserInformation.getUniqueID();
    int REQUEST_CURRENCY = UserInformation.getUniqueID();
    int REQUEST_DATE = UserInformation.getUniqueID();
    int REQUEST_SUBMIT_ATTACHMENT = UserInformation.getUniqueID();

    /**
     * Display format for the expense date: abbreviated weekday, two-digit day, full month name,
     * then a spaced comma and the four-digit year; the stored value stays in epoch milliseconds.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMMM , yyyy");

    /**
     * Holds one replaceable listener; onActivityResult forwards every result to it first, which is
     * how the attachment handler built on each click receives picker results.
     */
    AsynchronousResultHandler asynchronousResultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expense);
        // Created before any click handler can run, since the attachment handler assigns its
        // listener on this object.
        asynchronousResultHandler = new AsynchronousResultHandler(this);

        backbtn = findViewById(R.id.backbtn);
        save = findViewById(R.id.save);
        ad = findViewById(R.id.ad);

        /* 1.Expense for
        2.Approver
        3.Remarks
        4.Description
        5.ExpenseOn
        6.Expense Type
        7.Expense Amount
        8. attatchment
        9.currency
         */

        expenseFor = findViewById(R.id.expenseFor);
        approverTxt = findViewById(R.id.approvertxt);
        remarksTxt = findViewById(R.id.remarksTxt);
        descriptionTxt = findViewById(R.id.expenseDesc);
        expenseOnTxt = findViewById(R.id.expenseOn);
        expenseTypeTxt = findViewById(R.id.expenseType);
        expenseAmountTxt = findViewById(R.id.expenseAmount);
        attachmentTxt = findViewById(R.id.expenseAttachment);
        currencyTxt = findViewById(R.id.currency);

        progressDialog = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this, this);

        // Single-row table of everything submitted by ID; every column starts at "-1", the value
        // the date click and attachment removal treat as nothing chosen.
        expenseDetails = new ColumnWiseResultHashMap();
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("ApprovalEmpID").addValueToArray("-1"));
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray("-1"));
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("ExpenseTypeID").addValueToArray("-1"));
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("ExpenseOn").addValueToArray("-1"));
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("Description").addValueToArray("-1"));
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("Remarks").addValueToArray("-1"));
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("CurrencyID").addValueToArray("-1"));
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("ExpenseAmount").addValueToArray("-1"));
        expenseDetails.addResultColumn(new ResultColumn().setColumnID("AttachmentID").addValueToArray("-1"));

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Focus is turned off so a tap opens the picker rather than editing the text, the same
        // pattern used for every picker field below.
        expenseOnTxt.valuetxt.setFocusable(false);
        expenseOnTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AddExpenseScreen.this, HashDatePicker.class);
                // The picker opens at the current time until a date is stored; afterwards the
                // stored milliseconds reopen it at the chosen day.
                if (expenseDetails.getColumnValue("ExpenseOn", 0).equalsIgnoreCase("-1")) {
                    i.putExtra("millis", System.currentTimeMillis());
                } else {
                    i.putExtra("millis", Long.parseLong(expenseDetails.getColumnValue("ExpenseOn", 0)));
                }
                startActivityForResult(i, REQUEST_DATE);

            }
        });
        approverTxt.valuetxt.setFocusable(false);
        approverTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AddExpenseScreen.this, EmployeeSelector.class);
                // approverList is null until the form load succeeds, so a tap before then sends a
                // null extra; the pick returns through REQUEST_APPROVER.
                i.putExtra("data", approverList);
                i.putExtra("SingleMode", true);
                startActivityForResult(i, REQUEST_APPROVER);
            }
        });

        expenseFor.valuetxt.setFocusable(false);
        expenseFor.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AddExpenseScreen.this, EmployeeSelector.class);
                i.putExtra("data", expenseForDetails);
                i.putExtra("SingleMode", true);
                startActivityForResult(i, REQUEST_GPASS_FOR);
            }
        });
        expenseTypeTxt.valuetxt.setFocusable(false);
        expenseTypeTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AddExpenseScreen.this, ListSelector.class);
                i.putExtra("data", expenseTypeDetails);
                // ColumnID names the column the list shows; onActivityResult reads the chosen row
                // from the "pos" extra and maps it back to ExpenseTypeID.
                i.putExtra("ColumnID", "Description");
                i.putExtra("Title", "Select type");

                startActivityForResult(i, REQUEST_EXPENSE_TYPE);
            }
        });
        currencyTxt.valuetxt.setFocusable(false);
        currencyTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AddExpenseScreen.this, ListSelector.class);
                i.putExtra("data", currencyDetails);
                // Same list picker, showing ISO codes; the chosen row is mapped back to CurrencyID
                // in onActivityResult.
                i.putExtra("ColumnID", "ISOCode");
                i.putExtra("Title", "Select currency");

                startActivityForResult(i, REQUEST_CURRENCY);
            }
        });
        attachmentTxt.valuetxt.setFocusable(false);
        attachmentTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fresh codes are made on every click, so only results from the picker opened by
                // this click match the listener below.
                final int REQUEST_DOCUMENT = UserInformation.getUniqueID();
                final int REQUEST_IMAGE = UserInformation.getUniqueID();

                AsynchronousResultHandler.Listener attachmentListener = new AsynchronousResultHandler.Listener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Ignores results for any other request and any cancelled pick; every
                        // result reaches this check because onActivityResult forwards all of them.
                        if ((requestCode == REQUEST_IMAGE || requestCode == REQUEST_DOCUMENT) && resultCode == RESULT_OK) {
                            try {
                                // A document result without data is skipped silently, with no
                                // dialog.
                                if (!(requestCode == REQUEST_DOCUMENT && data == null)) {
                                    Uri uri = null;
                                    String picturePath;
                                    byte[] bb;
                                    String ext;
                                    String filename;
                                    if (requestCode == REQUEST_DOCUMENT) {
                                        uri = data.getData();
                                        // The picked document is first copied into a fixed cache
                                        // file so it can be read by path; the shown name comes
                                        // from the Uri, and its extension, with a leading dot, is
                                        // sent separately.
                                        File extractedPath = new File(getCacheDir(), "TicketAttachmentTemp");
                                        UserInformation.copyUriToDestination(AddExpenseScreen.this, uri, extractedPath);
                                        picturePath = extractedPath.getPath();
                                        bb = UserInformation.getPDFByteArrayString(AddExpenseScreen.this, picturePath);
                                        filename = UserInformation.getNameFromURI(AddExpenseScreen.this, uri);
                                        ext = "." + TicketAttachment.getExtension(filename);
                                    } else {
                                        // Image results carry a file path in the "data" extra; the
                                        // name is EA_, the user ID, an underscore, a 12-digit
                                        // yyMMddHHmmss stamp and .jpeg, so user 7 gets EA_7_
                                        // followed by twelve digits and .jpeg.
                                        picturePath = data.getStringExtra("data");
                                        bb = UserInformation.getByteArrayString(AddExpenseScreen.this, picturePath);
                                        ext = ".jpeg";
                                        SimpleDateFormat name = new SimpleDateFormat("yyMMddHHmmss");
                                        filename = "EA_" + UserInformation.getUserID(getApplicationContext()) + "_" + name.format(new Date()) + ext;
                                    }
                                    // A separate service with its own listener keeps the upload
                                    // result out of the screen's OnDBResult, which has no branch
                                    // for REQUEST_SUBMIT_ATTACHMENT.
                                    SqlAPIServiceV2 properServiceDocUpload = new SqlAPIServiceV2(AddExpenseScreen.this, new SqlAPIServiceV2.Listener() {
                                        @Override
                                        public void DBCheck(boolean connected) {

                                        }

                                        @Override
                                        public void OnDBResult(final ColumnWiseResultHashMap rows, int requestCode, final SQLQueryResult result, final String label, String extra) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                    // On success the server's AttachmentID replaces the
                                                    // stored value in expenseDetails, so the next submit
                                                    // carries it; on failure the stored ID is left as it
                                                    // was.
                                                    if (result.getErrorCode().get() == 0) {
                                                        expenseDetails.getColumn("AttachmentID").update(0, rows.getColumnValue("AttachmentID", 0));
                                                        attachmentTxt.setText(label);
                                                    } else {
                                                        AlertDialog dialog = new CustomAlertDialog().getBuilder(AddExpenseScreen.this)
                                                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                                    }
                                                                })
                                                                .create();
                                                        dialog.setCancelable(false);
                                                        dialog.setMessage("An error occured while uploading document");
                                                        dialog.show();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> rows, int requestCode, SQLQueryResult result, String label, String extra) {

                                        }
                                    });

                                    // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, checked
                                    // after the whole file is read; a 6 MB file is refused here
                                    // and no request is sent.
                                    if (bb.length > 5 * 1024 * 1024) {
                                        AlertDialog a = new CustomAlertDialog().getBuilder(AddExpenseScreen.this).setPositiveButton("OK", null).create();
                                        a.setMessage("Cannot send a file greater than 5MB");
                                        a.show();
                                    } else if (filename.contains(":")) {
                                        AlertDialog a = new CustomAlertDialog().getBuilder(AddExpenseScreen.this).setPositiveButton("OK", null).create();
                                        a.setMessage("Invalid filename(contains ':')");
                                        a.show();
                                    } else {
                                        progressDialog.setMessage("Uploading document...");
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();

                                        // The bytes are sent alongside the command text; the
                                        // callback shows its label argument as the attachment
                                        // field's text.
                                        properServiceDocUpload.execSql(bb, SqlString.format("HRApp_Droid_Proc_AddAttachment_Submit @ActivityType='%s',@Attachment=$%%$File$%%$," +
                                                        "@Extension='%s',@Filename='%s',@UserID='%s'",
                                                "5", ext, filename, UserInformation.getUserID(getApplicationContext())), REQUEST_SUBMIT_ATTACHMENT, filename, ext);

                                    }

                                }
                            } catch (IOException e) {
                                // Read failures are reported in a dialog, and the stored
                                // AttachmentID is left unchanged.
                                e.printStackTrace();
                                AlertDialog a = new CustomAlertDialog().getBuilder(AddExpenseScreen.this).setPositiveButton("OK", null).create();
                                a.setMessage("An error occured while reading the attachment");
                                a.show();
                            }
                        }
                    }
                };

                // Replaces any listener from an earlier click, so only the latest picker session
                // is handled.
                asynchronousResultHandler.listener = attachmentListener;

                // With an attachment already shown, the user chooses between picking again and
                // removing; removal only resets the ID to "-1" and clears the text, with no server
                // call.
                if (attachmentTxt.getValue().length() > 0) {
                    new CustomAlertDialog().getBuilder(AddExpenseScreen.this)
                            .setPositiveButton("Update Attachment", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ImagePickerV3.selectAttachment(AddExpenseScreen.this, REQUEST_IMAGE, REQUEST_DOCUMENT);
                                }

                            }).setNegativeButton("Remove Attachment", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            expenseDetails.getColumn("AttachmentID").update(0,"-1");
                            attachmentTxt.setText("");
                        }
                    }).show();

                } else {
                    ImagePickerV3.selectAttachment(AddExpenseScreen.this, REQUEST_IMAGE, REQUEST_DOCUMENT);
                }
            }
        });


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set to true when any field fails validation
                boolean isValid = false;
                // Each check runs in turn with no early exit, so every field is validated even
                // after one fails; attachmentTxt is not checked, so the attachment stays optional.
                isValid = !approverTxt.checkValid() ? true : isValid;
                isValid = !expenseFor.checkValid() ? true : isValid;
                isValid = !remarksTxt.checkValid() ? true : isValid;
                isValid = !descriptionTxt.checkValid() ? true : isValid;
                isValid = !expenseOnTxt.checkValid() ? true : isValid;
                isValid = !expenseTypeTxt.checkValid() ? true : isValid;
                isValid = !expenseAmountTxt.checkValid() ? true : isValid;
                isValid = !currencyTxt.checkValid() ? true : isValid;


                if (isValid) {
                    return;
                }
                // The dialog is shown on the main thread before the background thread starts;
                // OnDBResult cancels it.
                progressDialog.setMessage("Adding Expense...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Values picked from lists come from expenseDetails by ID, typed ones
                        // straight from the fields; ExpenseOn is turned from stored milliseconds
                        // back into a Date for getDateTimeFromDate, and RefTicketID is always "-1"
                        // here.
                        String proc = SqlString.format("HRApp_Droid_Proc_AddExpense_Submit @UserID = '%s',\n" +
                                        "@EmpID = '%s',\n" +
                                        "@ExpenseOn = '%s',\n" +
                                        "@ExpenseTypeID = '%s',\n" +
                                        "@Description = '%s',\n" +
                                        "@Remarks = '%s',\n" +
                                        "@CurrencyID = '%s',\n" +
                                        "@ExpenseAmount = '%s',\n" +
                                        "@AttachmentID = '%s',\n" +
                                        "@ApprovalEmpID = '%s',\n" +
                                        "@RefTicketID = '%s'",
                                UserInformation.getUserID(getApplicationContext()), getData("EmpID"), UserInformation.getDateTimeFromDate(new Date(Long.parseLong(getData("ExpenseOn")))), getData("ExpenseTypeID"),
                                descriptionTxt.getValue(), remarksTxt.getValue(),
                                getData("CurrencyID"), expenseAmountTxt.getValue(), getData("AttachmentID"), getData("ApprovalEmpID"), "-1");

                        // Runs off the main thread; the answer arrives in OnDBResult under
                        // REQUEST_FORM_SUBMIT.
                        sqlService.execSql(proc, REQUEST_FORM_SUBMIT, "", "");
                    }
                }).start();


            }
        });

        // The Handler is built on the main thread, so the form load starts there after a 200 ms
        // delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getFormData();
            }
        }, 200);
    }


    /**
     * Falls back to a new unattached View when nothing has focus, so getWindowToken always has a
     * View to call on.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads row 0 of expenseDetails, its only row; a column that was never set returns "-1".
     */
    public String getData(String ColumnID) {
        return expenseDetails.getColumnValue(ColumnID, 0);
    }

    public void getFormData() {
        progressDialog.setMessage("Loading data...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String proc = SqlString.format("HRApp_Droid_Proc_AddExpense_GetFormData @EmpID='%s',@UserID='%s'",
                        UserInformation.getUserID(getApplicationContext()), UserInformation.getUserID(getApplicationContext()));
                // Error handling for this code lives in OnDBResult and success handling in
                // onMultipleDBResult.
                sqlService.execSql(proc, REQUEST_FORM_DATA, "", "");
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Both the system back key and the on-screen back button ask for confirmation; only Yes
        // closes the screen, and nothing entered is kept.
        AlertDialog a = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setNegativeButton("Cancel", null).create();
        a.setMessage("Are you sure you want to discard this expense?");
        a.show();
    }

    @Override
    protected void onPause() {
        // Keeps the banner ad in step with the activity's pause and resume.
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
        // The ad is destroyed after the activity's own teardown.
        ad.onDestroy();
    }

    /**
     * Declared here but initialized with the other request codes during construction, before
     * onCreate or getFormData use it.
     */
    int REQUEST_FORM_DATA = UserInformation.getUniqueID();

    @Override
    public void DBCheck(boolean connected) {

    }

    @Override
    public void OnDBResult(final ColumnWiseResultHashMap rows, int requestCode, final SQLQueryResult result, final String msg, String extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is cancelled for every result, whatever its request code.
                progressDialog.cancel();
            }
        });

        if (requestCode == REQUEST_FORM_DATA) {
            // A failed load blocks the screen with a non-cancelable dialog: Retry calls
            // getFormData again, Close finishes the activity.
            if (result.getErrorCode().get() != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog a = new CustomAlertDialog().getBuilder(AddExpenseScreen.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getFormData();
                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create();
                        a.setCancelable(false);
                        a.setMessage("An error occured\nPlease check internet connection and try again");
                        a.show();
                    }
                });
            }
        } else if (requestCode == REQUEST_FORM_SUBMIT) {
            // On success the server message is shown as HTML; OK closes the screen with RESULT_OK
            // only when rows.getCommand() is true, otherwise the dialog closes and the form stays
            // open.
            if (result.getErrorCode().get() == 0) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog a = new CustomAlertDialog().getBuilder(AddExpenseScreen.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (rows.getCommand()) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }).create();
                        a.setCancelable(false);
                        a.setMessage(Html.fromHtml(rows.getMsg("Success")));
                        a.show();
                    }
                });

            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> rows, int requestCode, SQLQueryResult result, String extra0, String label) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });

        // Named result sets arrive here, and each key supplies one pick list used by the click
        // handlers.
        if (requestCode == REQUEST_FORM_DATA) {
            if (result.getErrorCode().get() == 0) {
                approverList = rows.get("ApprovalDetails");
                expenseTypeDetails = rows.get("ExpenseType");
                expenseForDetails = rows.get("ExpenseForDetails");
                currencyDetails = rows.get("CurrencyType");


                /*
                Fill Default data
                 */
                String todayID = UserInformation.getUserID(getApplicationContext());

                // Finds the row whose EmpID equals the signed-in user's ID, compared as text
                // ignoring case; -1 means no row matched and no default is set.
                int todayPosition = -1;
                int IRPosition = -1;
                for (int i = 0; i < expenseForDetails.getRowCount(); i++) {
                    if (expenseForDetails.getColumnValue("EmpID", i).equalsIgnoreCase(todayID)) {
                        todayPosition = i;
                        break;
                    }
                }

                // Same search for the INR row in the currency list's ISOCode column.
                for (int i = 0; i < currencyDetails.getRowCount(); i++) {
                    if (currencyDetails.getColumnValue("ISOCode", i).equalsIgnoreCase("INR")) {
                        IRPosition = i;
                        break;
                    }
                }

                // Copied into finals for the Runnable; defaults are then applied by calling
                // onActivityResult with built intents, so they take the same path as a real pick.
                final int finalPos = todayPosition;
                final int finalInrCurrencyPos = IRPosition;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalPos != -1) {
                            Intent i = new Intent();
                            // copyRowToBlank hands over one row, which the REQUEST_GPASS_FOR
                            // branch reads at row 0; the field is locked when that row is the only
                            // choice.
                            i.putExtra("data", expenseForDetails.copyRowToBlank(finalPos));
                            onActivityResult(REQUEST_GPASS_FOR, RESULT_OK, i);

                            if (expenseForDetails.getRowCount() == 1) {
                                expenseFor.setEnabled(false);
                            }
                        }
                        // With exactly one approver the whole list is passed, since the
                        // REQUEST_APPROVER branch only reads row 0, and the field is then locked.
                        if (approverList.getRowCount() == 1) {
                            Intent i = new Intent();
                            i.putExtra("data", approverList);
                            onActivityResult(REQUEST_APPROVER, RESULT_OK, i);
                            approverTxt.setEnabled(false);
                        }

                        if (finalInrCurrencyPos != -1) {
                            Intent i = new Intent();
                            // Uses the same "pos" extra as a list pick, so if INR is at row 2, row
                            // 2's CurrencyID is stored and its ISO code shown.
                            i.putExtra("pos", finalInrCurrencyPos);
                            onActivityResult(REQUEST_CURRENCY, RESULT_OK, i);
                        }

                        // The date always defaults to now, so after a successful load ExpenseOn no
                        // longer holds "-1".
                        Intent i = new Intent();
                        i.putExtra("millis", new Date().getTime());
                        onActivityResult(REQUEST_DATE, RESULT_OK, i);

                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, real or built, goes to asynchronousResultHandler first, which is how
        // attachment picks reach the listener set in the click handler.
        asynchronousResultHandler.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_APPROVER) {
            if (resultCode == RESULT_OK) {
                // Row 0 of the returned table supplies both the ID saved for submit and the name
                // shown; the photo is then loaded from the just-saved ID.
                ColumnWiseResultHashMap result = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                expenseDetails.getColumn("ApprovalEmpID").update(0, result.getColumnValue("EmpID", 0));
                approverTxt.setText(result.getColumnValue("EmpName", 0));
                approverTxt.setEmpPhoto(getData("ApprovalEmpID"));
            }
        } else if (requestCode == REQUEST_GPASS_FOR) {
            if (resultCode == RESULT_OK) {
                ColumnWiseResultHashMap result = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                expenseDetails.getColumn("EmpID").update(0, result.getColumnValue("EmpID", 0));
                expenseFor.setText(result.getColumnValue("EmpName", 0));
                expenseFor.setEmpPhoto(getData("EmpID"));

            }
        } else if (requestCode == REQUEST_EXPENSE_TYPE) {
            if (resultCode == RESULT_OK) {
                // pos falls back to -1 when the extra is absent; the same row supplies both the
                // label and ExpenseTypeID.
                int position = data.getIntExtra("pos", -1);
                expenseTypeTxt.setText(expenseTypeDetails.getColumnValue("Description", position));
                expenseDetails.getColumn("ExpenseTypeID").update(0, expenseTypeDetails.getColumnValue("ExpenseTypeID", position));


            }
        } else if (requestCode == REQUEST_CURRENCY) {
            if (resultCode == RESULT_OK) {
                int position = data.getIntExtra("pos", -1);
                currencyTxt.setText(currencyDetails.getColumnValue("ISOCode", position));
                expenseDetails.getColumn("CurrencyID").update(0, currencyDetails.getColumnValue("CurrencyID", position));

            }
        } else if (requestCode == REQUEST_DATE) {
            if (resultCode == RESULT_OK) {
                // Milliseconds are stored as a string so the date click can reopen the picker
                // there and submit can rebuild the Date; 0 is used if the extra is missing.
                Long millis = data.getLongExtra("millis", 0);
                expenseDetails.getColumn("ExpenseOn").update(0, String.valueOf(millis));
                Date date = new Date(millis);
                expenseOnTxt.setText(sdf.format(date));

            }
        }
        // super is called last, after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
