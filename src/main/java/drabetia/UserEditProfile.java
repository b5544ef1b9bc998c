/*
 * Edits the first name, last name, date of birth and profile photo of the employee row passed in
 * the "data" extra. Name and date changes stay on screen until Save sends them in one procedure
 * call. A picked photo is uploaded as soon as it returns. Both uploads run on background threads
 * and are told apart in OnDBResult by request code. Success caches the values locally, refreshes
 * the main screen's header and finishes with RESULT_OK; failure shows an error dialog and keeps
 * the screen open.
 */
package drabetia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;
import custom_widgets.ImagePickerV3;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;

import user_registration.Registration_Main;

public class UserEditProfile extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    HRTextView dob,fname,lname;
    ImageView profilephoto;
    FloatingActionButton clickImg;
    Bitmap clickedPhoto;
    /**
     * There are four request codes from getUniqueID. Two identify activity results (photo picker
     * and date picker) and two identify server replies.
     */
    int REQUEST_PROFILE_PHOTO = UserInformation.getUniqueID();
    int REQUEST_SUBMIT_PROFILE_PHOTO = UserInformation.getUniqueID();
    int REQUEST_SUBMIT_DETAILS = UserInformation.getUniqueID();
    int REQUEST_DOB = UserInformation.getUniqueID();
    Button save;
    ImageButton backbtn;
    SqlAPIServiceV2 sqlAPIServiceV2;
    CustomProgressDialog progressDialog;
    /**
     * Holds the string form of the uploaded photo bytes. SubmitProfilePhoto sets it on a worker
     * thread, and OnDBResult reads it to cache the photo after a successful upload.
     */
    String photoData;
    ColumnWiseResultHashMap userDetails;
    /**
     * The capitalised names sent by onSaveClicked are kept here so OnDBResult can store them
     * locally after success.
     */
    String firstname;
    String lastname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit_profile);
        sqlAPIServiceV2 = new SqlAPIServiceV2(this,this);
        fname = findViewById(R.id.fname);
        lname = findViewById(R.id.lname);
        backbtn = findViewById(R.id.backbtn);
        save = findViewById(R.id.save);
        backbtn.setOnClickListener(v -> {onBackPressed();});
        dob = findViewById(R.id.dob);
        profilephoto = findViewById(R.id.profileimg);
        clickImg = findViewById(R.id.clickimg);
        progressDialog = new CustomProgressDialog(this);
        save.setOnClickListener(v -> {onSaveClicked();});
        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        fname.setText(userDetails.getColumnValue("Firstname",0));
        lname.setText(userDetails.getColumnValue("LastName",0));
        UserInformation.setEmpPhotoToHolder(this,userDetails.getColumnValue("EmpID",0),profilephoto,200,false);
        // The display pattern shows the day, the full month name in the device locale, then a
        // comma and the year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM , yyyy", Locale.getDefault());
        dob.setText(simpleDateFormat.format(UserInformation.getDateFromDateTime(userDetails.getColumnValue("DOB",0))));
        // Making the field non-focusable stops the keyboard from opening, so a tap only opens the
        // date picker.
        dob.valuetxt.setFocusable(false);
        dob.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the current DOB as dd.MM.yyyy in "dayid" and the label "DOB".
                // Its answer returns to onActivityResult under REQUEST_DOB.
                Intent intent = new Intent(UserEditProfile.this,HashDatePicker.class);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                Calendar calendar = Calendar.getInstance();
                intent.putExtra("dayid",simpleDateFormat.format(UserInformation.getDateFromDateTime(userDetails.getColumnValue("DOB",0))));
                intent.putExtra("label","DOB");
                startActivityForResult(intent,REQUEST_DOB);
            }
        });
        clickImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePickerV3.selectProfilePicture(UserEditProfile.this, REQUEST_PROFILE_PHOTO);
            }
        });
    }
    public void onSaveClicked()
    {
        //HRApp_Droid_Proc_User_DetailsEdit_Submit
        //@UserID,@FirstName,@Lastname,@DOB,@PhoneNo
        if(lname.checkValid() && fname.checkValid()) {
            progressDialog.setMessage("Updating Profile Details...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            firstname = Registration_Main.capitalizeWord(fname.getValue());
            lastname = Registration_Main.capitalizeWord(lname.getValue());
            new Thread(new Runnable() {
                @Override
                public void run() {
                        String sql = SqlString.format("HRApp_Droid_Proc_User_DetailsEdit_Submit " +
                                        "@UserID='%s',@FirstName='%s',@Lastname='%s',@DOB='%s',@PhoneNo='%s'"
                                , userDetails.getColumnValue("EmpID", 0),firstname, lastname, userDetails.getColumnValue("DOB",0),
                                userDetails.getColumnValue("PhoneNo",0));
                        sqlAPIServiceV2.execSql(sql, REQUEST_SUBMIT_DETAILS, "", "");
                    }
            }).start();

        }
    }
    /**
     * Converts the bytes to a string with TicketAttachment.bytesToString and builds the photo
     * query for this EmpID. It then calls the byte-array overload of execSql with the bytes, that
     * string and "Submit". The reply arrives in OnDBResult under REQUEST_SUBMIT_PROFILE_PHOTO.
     */
    public void SubmitProfilePhoto(byte [] photo)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                photoData = TicketAttachment.bytesToString(photo);
                String sql = "HRApp_Droid_Proc_User_SetPhotoV2 " +
                "@EmpID='"+userDetails.getColumnValue("EmpID",0)+"',@Photo=$%$File$%$";
                sqlAPIServiceV2.execSql(photo,sql,REQUEST_SUBMIT_PROFILE_PHOTO, photoData, "Submit");
            }
        }).start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick does nothing. On success the cropped image path in "data" is read into
        // bytes and uploaded. The dialog is shown after the upload starts, but OnDBResult's cancel
        // is posted to the UI thread and cannot run until this method returns, so the order still
        // holds.
        if(requestCode==REQUEST_PROFILE_PHOTO)
        {
            if(resultCode==RESULT_OK)
            {
                String pathcroppedpath = data.getStringExtra("data");
                SubmitProfilePhoto(UserInformation.getByteArrayString(UserEditProfile.this,pathcroppedpath));
                progressDialog.setMessage("Changing Profile Photo...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        else if(requestCode==REQUEST_DOB)
        {
            if(resultCode==RESULT_OK)
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM , yyyy", Locale.getDefault());
                // A missing "millis" extra falls back to -1, which is one millisecond before the
                // epoch.
                Date date = new Date(data.getLongExtra("millis",-1));
                String formattedDate = data.getStringExtra("data");

                dob.setText(simpleDateFormat.format(date));
                // Only row 0 of the local DOB column changes here, so onSaveClicked sends the new
                // date. The server is not updated until Save.
                userDetails.getColumn("DOB").update(0,UserInformation.getDateTimeFromDate(date));
            }
        }
    }
    @Override
    protected void onPause() {
        HexLog.e("UserEditScreen","on Pause");
        super.onPause();

    }

    @Override
    protected void onResume() {
        HexLog.e("UserEditScreen","on Resume");
        // Passes the activity back to the SQL service on every resume.
        sqlAPIServiceV2.onResume(UserEditProfile.this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("UserEditScreen","on Stop");
        super.onStop();
    }
    /**
     * Cancels the progress dialog for every result. Either upload counts as successful only when
     * the error code is 0 and getCommand is true. After a photo upload, the photo string is cached
     * with the returned RevNo before finishing. After a details upload, the stored names are
     * updated only when the edited employee is the logged-in user.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult result, String processColumn, String processRow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog!=null)
                    progressDialog.cancel();
            }
        });
        if(requestCode==REQUEST_SUBMIT_PROFILE_PHOTO)
        {
            if(result.getErrorCode().get()==0&&columnWiseResultHashMap.getCommand())
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserInformation.setEmpPhoto(getApplicationContext(),userDetails.getColumnValue("EmpID",0),photoData,columnWiseResultHashMap.getColumnValue("RevNo",0));
                        Toast.makeText(getApplicationContext(),"Profile Updated",Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        try {
                            // The main activity's header is reached through a static field on
                            // NotificationService. Any exception, such as that field being null,
                            // is printed and finish still runs.
                            NotificationService.mainActivity.initHeader();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        finish();
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(UserEditProfile.this)
                                .setPositiveButton("OK",null).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage("An error occured while updating profile photo, please check your internet connection and try again");
                        alertDialog.show();
                    }
                });

            }
        }
        else if(requestCode==REQUEST_SUBMIT_DETAILS)
        {
            if(result.getErrorCode().get()==0&&columnWiseResultHashMap.getCommand())
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Profile Updated",Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        // Names are cached locally only when the edited EmpID matches the
                        // logged-in user ID, ignoring case.
                        if(userDetails.getColumnValue("EmpID",0).
                                equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
                        {
                            UserInformation.setFirstName(getApplicationContext(),firstname);
                            UserInformation.setLastName(getApplicationContext(),lastname);

                        }
                        try {
                            NotificationService.mainActivity.initHeader();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        finish();
                    }
                });

            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(UserEditProfile.this)
                                .setPositiveButton("OK",null).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage("An error occured while updating profile details, please check your internet connection and try again");
                        alertDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Required by the listener interface; this screen ignores the connection check.
     */
    @Override
    public void DBCheck(boolean dbCheck) {

    }

    /**
     * Required by the listener interface; this screen issues only single-result requests.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMapHashMap, int requestCode, SQLQueryResult result, String processColumnValue, String processRowValue) {

    }

    public void getData()
    {

    }

}
