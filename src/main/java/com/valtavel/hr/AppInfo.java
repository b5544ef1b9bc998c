/*
 * Fills a read-only screen from values UserInformation keeps, where the stored text "-1" means
 * unset and is shown as a dash or left blank. Every value is read once in onCreate and never
 * refreshed while the screen is open. The back button, a long press on the device ID and the
 * update button are its only actions.
 */
package com.valtavel.hr;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * "App info" screen of the side menu (MainActivity, R.id.appinfo): the app's version, the device
 * and its ID (as the server knows it), and the signed-in user, organisation and phone number.
 * A long press on the device ID copies it (support asks for it); the button opens the app's store
 * page to look for an update.
 */
public class AppInfo extends AppCompatActivity {

    ImageButton backbtn;
    TextView version, device, deviceID, user, organisation, phone;
    Button updateBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        backbtn = findViewById(R.id.backbtn);
        version = findViewById(R.id.version);
        device = findViewById(R.id.device);
        deviceID = findViewById(R.id.deviceID);
        user = findViewById(R.id.user);
        organisation = findViewById(R.id.organisation);
        phone = findViewById(R.id.phone);
        updateBtn = findViewById(R.id.updateBtn);

        // The application context is used for every UserInformation read, so the values do not
        // depend on this activity's lifetime.
        Context context = getApplicationContext();
        version.setText("Version " + UserInformation.getAppVersion(context));
        // Gives, for example, "BRAND MODEL (Android API 34)" from the Build constants, not from
        // saved data.
        device.setText(android.os.Build.BRAND + " " + android.os.Build.MODEL + " (Android API " + android.os.Build.VERSION.SDK_INT + ")");
        String androidID = UserInformation.getAndroidID(context);
        deviceID.setText("Device ID: " + androidID);
        // The first name falls back to a dash but the last name to an empty string, so an unset
        // last name leaves "First " and both unset give "- ".
        user.setText(valueOrDash(UserInformation.getFirstName(context)) + " " + valueOrBlank(UserInformation.getLasttName(context)));
        organisation.setText(valueOrDash(UserInformation.getOrganization(context)));
        String number = UserInformation.getPhoneNumber(context);
        // A phone number of "-1" shows a single dash. Otherwise the country code and the number
        // are joined by a space, e.g. code "+91" and number "9876543210" give "+91 9876543210".
        phone.setText(number.equalsIgnoreCase("-1") ? "-" : UserInformation.getCountryCode(context) + " " + number);

        // Copies the androidID read above, not the label text, so the "Device ID: " prefix is not
        // copied. Returning true consumes the long press, so no click follows it.
        deviceID.setOnLongClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Device ID", androidID));
            Toast.makeText(getApplicationContext(), "Device ID copied", Toast.LENGTH_SHORT).show();
            return true;
        });
        backbtn.setOnClickListener(view -> onBackPressed());
        updateBtn.setOnClickListener(view -> openStorePage());
    }

    /**
     * Both null and "-1" count as unset.
     */
    static String valueOrDash(String value) {
        return value == null || value.equalsIgnoreCase("-1") ? "-" : value;
    }

    static String valueOrBlank(String value) {
        return value == null || value.equalsIgnoreCase("-1") ? "" : value;
    }

    public void openStorePage() {
        try {
            // Asks an installed store app for this package's page. When no activity handles that
            // scheme, ActivityNotFoundException opens the web download page in a browser instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/download")));
        }
    }
}
