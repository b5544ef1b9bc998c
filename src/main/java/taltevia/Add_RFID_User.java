/*
 * Collects a new user's first name, last name, date of birth, profile photo and manager, then
 * registers the user through a stored procedure sent with SqlAPIServiceV2 along with the photo
 * bytes. On creation it requests form data in the background, and the manager list from that
 * response feeds the employee picker. The date, image and manager screens report back through
 * onActivityResult, which fills dob, imagearr and imgclicked, and managerEmpID. fireSubmit checks
 * those values, sends the request on a worker thread, and OnDBResult shows the outcome, handing
 * the response back to the caller on success. UI work inside the result callbacks is posted with
 * runOnUiThread.
 */
package taltevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;
import custom_widgets.ImagePickerV3;
import custom_widgets.QrScanActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import user_registration.Registration_Main;

public class Add_RFID_User extends AppCompatActivity implements SqlAPIServiceV2.Listener{
    /**
     * Each request code comes from UserInformation.getUniqueID(), so the results of child screens
     * and SQL calls can be told apart in onActivityResult and in the result callbacks.
     */
    int REQUEST_QRCODE = UserInformation.getUniqueID();
    int REQUEST_FORM_DATA = UserInformation.getUniqueID();
    /**
     * Date of birth in epoch milliseconds; -1 means none has been picked yet, so the date picker
     * opens at the current time.
     */
    long dob=-1;
    int REQUEST_DOB = UserInformation.getUniqueID();
    int REQUEST_IMG = UserInformation.getUniqueID();
    int REQUEST_MANAGER = UserInformation.getUniqueID();
    int REQUEST_REGISTER_USER = UserInformation.getUniqueID();
    String qrcode;
    /**
     * Photo bytes read from the picked file and sent alongside the registration SQL.
     */
    byte[] imagearr;
    /**
     * Set to true only once an image comes back from the picker; fireSubmit refuses to send while
     * it is false.
     */
    boolean imgclicked = false;
    HRTextView FirstName,LastName,DOB,managertxt;
    Button done;
    CustomProgressDialog progressDialog;
    ImageView image;
    ImageButton backbtn;
    /**
     * Filled from the "ManagerEmpList" table of the form-data response and handed to
     * EmployeeSelector; it stays null until that response arrives.
     */
    ColumnWiseResultHashMap empList;
    /**
     * "-1" marks that no manager has been chosen; fireSubmit flags managertxt while it holds this
     * value.
     */
    String managerEmpID="-1";
    FloatingActionButton clickImg;
    SqlAPIServiceV2 sqlService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rfid_user);
        sqlService = new SqlAPIServiceV2(this,this);
        FirstName = findViewById(R.id.FirstName);
        LastName = findViewById(R.id.LastName);
        DOB = findViewById(R.id.DOB);
        done = findViewById(R.id.done);
        image = findViewById(R.id.image);
        clickImg = findViewById(R.id.clickimg);
        managertxt = findViewById(R.id.managertxt);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(v->{onBackPressed();});
        progressDialog = new CustomProgressDialog(this);
        // Must run after progressDialog is created on the line above, because fireDefaultValue
        // shows that dialog straight away.
        fireDefaultValue();
        LastName.valuetxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's Next action or a key event with code 261 moves the user
                // from the last name straight into the date picker; returning true consumes every
                // editor action on this field.
                if((event!=null && event.getKeyCode()==261) || actionId==EditorInfo.IME_ACTION_NEXT){
                    LastName.clearFocus();
                    DOB.valuetxt.callOnClick();
                }
                return true;
            }
        });
        // The date field cannot take focus, so its text can only come from the picker result
        // rather than from typing.
        DOB.valuetxt.setFocusable(false);
        DOB.valuetxt.setClickable(false);
        DOB.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dobintent = new Intent(Add_RFID_User.this,HashDatePicker.class);
                // The picker opens on the previously chosen date when there is one, otherwise on
                // now.
                if(dob==-1) dobintent.putExtra("millis",System.currentTimeMillis());
                else dobintent.putExtra("millis",dob);
                dobintent.putExtra("label","DOB");
                startActivityForResult(dobintent,REQUEST_DOB);
            }
        });
        clickImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen picture's path returns in onActivityResult under REQUEST_IMG.
                ImagePickerV3.selectProfilePicture(Add_RFID_User.this,REQUEST_IMG);
            }
        });

        managertxt.valuetxt.setFocusable(false);
        managertxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent managerintent = new Intent(Add_RFID_User.this, EmployeeSelector.class);
                // The selector receives the manager list loaded at startup, allows one choice, and
                // returns the list under REQUEST_MANAGER for updateManager to read.
                managerintent.putExtra("data",empList);
                managerintent.putExtra("SingleMode",true);
                managerintent.putExtra("Title","Select manager");
                startActivityForResult(managerintent,REQUEST_MANAGER);
            }
        });

        done.setOnClickListener(v->{
            fireSubmit();
        });
    }

    /**
     * Every field is checked rather than stopping at the first failure, so all errors are shown
     * together; a missing photo only raises a toast because it has no text field to mark.
     */
    public void fireSubmit(){
        boolean valid = true;
        if(!FirstName.checkValid()){
            FirstName.setError();
            valid=false;
        }else{
            FirstName.removeError();
        }
        if(!LastName.checkValid()){
            LastName.setError();
            valid=false;
        }else{
            LastName.removeError();
        }
        if(!DOB.checkValid()){
            DOB.setError();
            valid=false;
        }else{
            DOB.removeError();
        }

        if(imgclicked==false){
            Toast.makeText(this,"No Profile Image!",Toast.LENGTH_SHORT).show();
            valid=false;
        }

        if(managerEmpID.equalsIgnoreCase("-1")){
            managertxt.setError();
            valid=false;
        }else{
            managertxt.removeError();
        }

        if(valid==true){
            progressDialog.setMessage("Registering user...");
            progressDialog.show();
            // The SQL is built and sent off the UI thread; the reply arrives in OnDBResult under
            // REQUEST_REGISTER_USER.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String firstname = FirstName.getValue().toString();
                    String lastname = LastName.getValue().toString();
                    // Names are capitalized with Registration_Main.capitalizeWord and dob is
                    // converted by UserInformation.getDateTimeFromDate; the photo is not placed in
                    // the string but passed separately to execSql as imagearr.
                    String sql = SqlString.format("HRApp_Droid_Proc_AddAMUser_Submit @FirstName='%s', @LastName = '%s'," +
                            "@DOB='%s',@ManagerEmpID='%s',@UserID='%s',@Photo=$%%$File$%%$", Registration_Main.capitalizeWord(firstname),Registration_Main.capitalizeWord(lastname),UserInformation.getDateTimeFromDate(new Date(dob)), managerEmpID, UserInformation.getUserID(getApplicationContext()));
                    sqlService.execSql(imagearr,sql,REQUEST_REGISTER_USER,"Employee","Register");
                }
            }).start();
        }
    }

    public void validateQR(String qr){

    }

    /**
     * Scans the returned rows on a worker thread for the first whose "Checked" column equals "1",
     * ignoring case, then on the UI thread stores its EmpID and shows "FirstName LastName"; if no
     * row is checked, the previous manager stays.
     */
    public void updateManager(ColumnWiseResultHashMap columnWiseResultHashMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<columnWiseResultHashMap.getRowCount();i++){
                    String ischeck = columnWiseResultHashMap.getColumnValue("Checked",i);
                    if(ischeck.equalsIgnoreCase("1")){
                        // The loop index is copied into a final local because the inner Runnable
                        // can only capture effectively final variables.
                        int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                managerEmpID = columnWiseResultHashMap.getColumnValue("EmpID",finalI);
                                managertxt.setText(columnWiseResultHashMap.getColumnValue("FirstName",finalI)+" "+columnWiseResultHashMap.getColumnValue("LastName",finalI));
                            }
                        });
                        // Only the first checked row is used.
                        break;
                    }
                }
            }
        }).start();
    }

    @Override
    public void DBCheck(boolean Status) {

    }

    /**
     * Opens the QR scanner with a caption for the user; its result comes back under
     * REQUEST_QRCODE.
     */
    public void openScanQRCode(){
        Intent scanIntent = new Intent(this, QrScanActivity.class);
        scanIntent.putExtra("caption","Tap new tag on attendance machine and scan QRCode");
        startActivityForResult(scanIntent,REQUEST_QRCODE);
    }

    /**
     * Shows the loading dialog and requests the form data on a worker thread; the reply arrives in
     * onMultipleDBResult under REQUEST_FORM_DATA, and the failure dialog's Retry calls this method
     * again.
     */
    public void fireDefaultValue(){
        progressDialog.setMessage("Loading data...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql = SqlString.format("HRApp_Droid_Proc_AddAMUser_GetFormData @UserID='%s'",UserInformation.getUserID(getApplicationContext()),qrcode);
                sqlService.execSql(sql,REQUEST_FORM_DATA,"","");
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only successful results are handled, so backing out of a picker leaves the current
        // values unchanged.
        if(resultCode==RESULT_OK){
            if(requestCode==REQUEST_DOB){
                dob = data.getLongExtra("millis",-1);
                Date d = new Date(dob);
                @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM , yyyy");
                DOB.setText(simpleDateFormat.format(d));
            }else if(requestCode==REQUEST_IMG && resultCode==RESULT_OK){
                String fpath = data.getStringExtra("data");
                // Glide's disk and memory caches are skipped so a new picture saved at the same
                // path is loaded afresh instead of from cache.
                Glide.with(this).load(fpath).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(image);
                imagearr = UserInformation.getByteArrayString(this,fpath);
                imgclicked=true;
            }
            if(requestCode==REQUEST_MANAGER){
                // The selector returns the whole list as a serializable extra, with the chosen row
                // marked in its "Checked" column.
                ColumnWiseResultHashMap columnWiseResultHashMap = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                updateManager(columnWiseResultHashMap);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    //Final submit result
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestcode, SQLQueryResult sqlQueryResult, String s, String s1) {
        // Only the registration reply is handled; the progress dialog is dismissed first whatever
        // the outcome.
        if(requestcode==REQUEST_REGISTER_USER){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                }
            });
            // Error code 0 is success: the server's "Msg" is shown, and OK returns the whole
            // response to the calling screen as RESULT_OK before closing.
            if(sqlQueryResult.getErrorCode().get()==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_RFID_User.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent();
                                        i.putExtra("data",columnWiseResultHashMap);
                                        setResult(Activity.RESULT_OK,i);
                                        finish();
                                    }
                                }).create();
                        alertDialog.setMessage(columnWiseResultHashMap.getMsg("Msg"));
                        // Not cancelable, so the user must press a button and the result is always
                        // delivered or the screen closed.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_RFID_User.this)
                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fireSubmit();
                                    }
                                }).create();
                        // Error code 1 reads as a general error and any other nonzero code as no
                        // connection; Retry reruns fireSubmit, which checks the fields again
                        // before resending.
                        alertDialog.setMessage((sqlQueryResult.getErrorCode().get()==1?
                                "An error occured":"No Internet Connection")+"\nPlease retry!");
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult sqlQueryResult, String s, String s1) {
        // Only the form-data reply is handled here; on success the manager list is kept for the
        // picker, and on failure the user can retry the load or close the screen.
        if(requestCode==REQUEST_FORM_DATA){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                }
            });
            if(sqlQueryResult.getErrorCode().get()==0){
                ColumnWiseResultHashMap validationCheck = linkedHashMap.get("Validation");
                empList = linkedHashMap.get("ManagerEmpList");

            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_RFID_User.this)
                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fireDefaultValue();
                                    }
                                }).create();
                        alertDialog.setMessage((sqlQueryResult.getErrorCode().get()==1?
                                "An error occured":"No Internet Connection")+"\nPlease retry!");
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }

        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("Cancel",null).create();
        alertDialog.setMessage("Are you sure you want to discard this user?");
        alertDialog.show();
    }

}
