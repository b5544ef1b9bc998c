/*
 * Second registration step for a new organisation: a fragment that collects first name, last name,
 * date of birth and a profile picture. The date and the picture are chosen in separate activities,
 * HashDatePicker and ImagePickerV3, and their results come back through onActivityResult. That
 * method stores the chosen millis in dob, stores the picture bytes in imagearr and sets
 * imgclicked. The Done button hands control to the hosting Registration_Main. checkData validates
 * the form and marks every field in error. The view is inflated once into Fragview and reused on
 * later onCreateView calls.
 */
package user_registration;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;
import custom_widgets.ImagePickerV3;

import helper_classes.HexLog;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Must be hosted by Registration_Main, because the Done handler casts getActivity() to that class.
 */
public class NewOrganization_Screen_2 extends Fragment {

    HRTextView FirstName;
    HRTextView LastName;
    HRTextView DOB;
    Button done;
    ImageView image;
    /**
     * -1 means no date has been chosen yet; otherwise it holds the epoch milliseconds returned by
     * the date picker.
     */
    long dob = -1;
    FloatingActionButton clickImg;
    /**
     * Request codes that let onActivityResult tell the date picker result apart from the image
     * picker result.
     */
    int REQUEST_DOB = 1, REQUEST_IMG = 2;
    Bitmap bitmap = null;
    byte[] imagearr;
    /**
     * Set only when a picture result arrives; checkData rejects the form while it is false.
     */
    boolean imgclicked = false;
    LinearLayout goBack;

    View Fragview;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Views are inflated and looked up only on the first call; later calls reuse Fragview,
        // while the listeners below are attached again on every call.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.registration_new_organization_screen_2_v2, container, false);

            FirstName = Fragview.findViewById(R.id.FirstName);
            LastName = Fragview.findViewById(R.id.LastName);
            DOB = Fragview.findViewById(R.id.DOB);
            done = Fragview.findViewById(R.id.done);
            image = Fragview.findViewById(R.id.image);
            clickImg = Fragview.findViewById(R.id.clickimg);
            goBack = Fragview.findViewById(R.id.goBack);
            goBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the stored manager QR code to "-1", then restarts registration from
                    // Registration_Main.
                    UserInformation.setManagerQRCode(getActivity(), "-1");
                    getActivity().finish();
                    getActivity().startActivity(new Intent(getActivity(), Registration_Main.class));
                }
            });
            LastName.valuetxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Either this key code or the IME "next" action moves from the last name
                    // straight to the date picker by simulating a click on the DOB field.
                    if ((keyEvent != null && (keyEvent.getKeyCode() == 261) || (i == EditorInfo.IME_ACTION_NEXT))) {
                        LastName.clearFocus();
                        DOB.valuetxt.callOnClick();
                    }
                    return true;
                }
            });
        }
        // The DOB field cannot take focus, so the keyboard never opens for it and the date is
        // entered only through the picker.
        DOB.valuetxt.setFocusable(false);
        DOB.valuetxt.setClickable(false);
        DOB.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), HashDatePicker.class);
                // The picker opens on the current time the first time, and on the previously
                // chosen date after that.
                if (dob == -1) {
                    intent.putExtra("millis", System.currentTimeMillis());
                } else {
                    intent.putExtra("millis", dob);
                }
                intent.putExtra("label", "DOB");
                startActivityForResult(intent, REQUEST_DOB);

            }
        });

        clickImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePickerV3.selectProfilePicture(getActivity(), REQUEST_IMG);

            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Registration_Main) getActivity()).onNewOrganizationDoneClick();
            }
        });


        return Fragview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results from either picker are ignored, so any earlier choice stays
        // in place.
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQUEST_DOB) {

            // -1 is the fallback if the extra is missing; the millis are shown as day, full month
            // name, then year.
            dob = data.getLongExtra("millis", -1);

            Date date = new Date(dob);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM , yyyy");
            DOB.setText(simpleDateFormat.format(date));

        } else if ((requestCode == REQUEST_IMG) && (resultCode == RESULT_OK)) {
            // The image picker returns the picture's location as a string in the "data" extra.
            String uri = data.getStringExtra("data");

            // Memory and disk caching are both skipped, so a new picture saved at the same
            // location is loaded fresh instead of from cache.
            Glide.
                    with(getActivity())
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(image);
            // The picture's bytes are read from that same location and kept in imagearr.
            imagearr = UserInformation.getByteArrayString(getActivity(), uri);
            imgclicked = true;

        }

    }

    /**
     * Opens a file by name from the app's private storage and decodes it; any failure is logged
     * and returns null.
     */
    public Bitmap getBitmapFromPath(String filePath) {
        try {

            FileInputStream fis = getActivity().openFileInput(filePath);
            Bitmap b = BitmapFactory.decodeStream(fis);
            fis.close();
            HexLog.w("img", "bmp");
            return b;

        } catch (Exception e) {
            e.printStackTrace();
            HexLog.w("img", "null");
            return null;
        }


    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors are marked at
     * once, and clears the error on each valid field. Returns true only when all three fields pass
     * and a picture has been picked.
     */
    public boolean checkData() {
        boolean ok = true;
        if (!FirstName.checkValid()) {
            FirstName.setError();
            ok = false;
        } else FirstName.removeError();

        if (!LastName.checkValid()) {
            LastName.setError();
            ok = false;
        } else LastName.removeError();

        if (!DOB.checkValid()) {
            DOB.setError();
            ok = false;
        } else DOB.removeError();

        if (!imgclicked) {
            Toast.makeText(getActivity(), "No Profile Image!", Toast.LENGTH_SHORT).show();
            ok = false;
        }

        return ok;
    }


}
