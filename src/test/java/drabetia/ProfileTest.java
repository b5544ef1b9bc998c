/*
 * Signs in with phone 9876543210 (UserID 101, Asha Verma) and edits her profile through
 * UserEditProfile. The helpers chain together: profile() opens the drawer's profile and waits for
 * BasicInfo, and edit() opens the form from that profile. sendPhoto() answers the form's image
 * picker with a file, and returnResult() hands a finished form's result back to the profile.
 * Checks read the request lines in AppDriver's server log, the latest toast, and the locally
 * stored user information.
 */
package drabetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

import start.AppDriver;

/** The drawer's profile: the user's names (capitalised), date of birth and photo, edited. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Waiting for BasicInfo means the form opened from this screen has her current details to
     * prefill.
     */
    UserInfo_Main_v3 profile() {
        main.onScreenSelected(R.id.profile);
        UserInfo_Main_v3 own = (UserInfo_Main_v3) app.awaitNext(5000);
        app.waitFor("the profile", 10000, () -> own.data != null && own.data.get("BasicInfo") != null);
        return own;
    }

    UserEditProfile edit(UserInfo_Main_v3 own) {
        // Makes the profile current first, because after a returned result or an earlier form,
        // app.current may point at another screen.
        app.current = own;
        own.editprofilebtn.performClick();
        return (UserEditProfile) app.awaitNext(5000);
    }

    /** Hands the finished screen's result back to the screen that asked for it, as Android does. */
    void returnResult(Activity caller) {
        // The form must already be finishing, that is, it has called finish; its result code and
        // result intent are read from its shadow.
        Activity done = app.current;
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        app.current = caller;
    }

    /**
     * Counts the log lines that mention a procedure; tests compare a count taken before an action
     * with the count after it, for example loads + 1.
     */
    long calls(String procedure) {
        return app.server.getLog().stream().filter(l -> l.contains(procedure)).count();
    }

    @Test
    public void namesAreSavedCapitalisedAndANewPhotoIsSent() throws Exception {
        UserInfo_Main_v3 own = profile();
        UserEditProfile form = edit(own);
        assertEquals("Asha", form.fname.getValue());
        assertEquals("Verma", form.lname.getValue());

        // "asha  rani", in lower case with two spaces, must reach the server as "Asha Rani": each
        // word is capitalised and the double space becomes one.
        form.fname.setText("asha  rani");
        form.lname.setText("verma");
        form.save.performClick();
        app.waitFor("the save", 10000, () -> form.isFinishing());
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains(
                "User_DetailsEdit_Submit @UserID=N'101',@FirstName=N'Asha Rani',@Lastname=N'Verma',@DOB=N'1992-06-15 00:00:00',@PhoneNo=N'9876543210'")));
        assertEquals("Profile Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Asha Rani", UserInformation.getFirstName(app.context));
        // Taken before the result is handed back, so exactly one more profile load shows that the
        // profile reloaded because of the form's result.
        long loads = calls("User_Information_GetValueV4");
        returnResult(own);
        app.waitFor("the profile reloaded", 10000, () -> calls("User_Information_GetValueV4") == loads + 1);

        // the photo: camera or gallery, as the picker returns it
        UserEditProfile again = edit(own);
        sendPhoto(again);
        // The EmpID is her own, 101; the ten bytes sendPhoto writes are what the log's file=10B
        // reports.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("User_SetPhotoV2 @EmpID='101',@Photo=$%$File$%$ file=10B")));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    /** Takes a photo with the form's picker and waits for the form to save it. */
    void sendPhoto(UserEditProfile form) throws Exception {
        form.clickImg.performClick();
        // The dialog's photo option makes the form start ImagePickerV3, which is checked by class
        // name below.
        app.dialog().findViewById(R.id.photo).performClick();
        Intent picker = shadowOf(form).getNextStartedActivity();
        assertEquals("custom_widgets.ImagePickerV3", picker.getComponent().getClassName());
        File photo = new File(app.context.getCacheDir(), "Image.jpeg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        // Delivers the picker's answer straight to the form: RESULT_OK with a "data" extra holding
        // the file's URI as a string.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", Uri.fromFile(photo).toString()));
        app.waitFor("the photo saved", 10000, () -> form.isFinishing());
    }

    /** A manager who may edit a member's profile (AllowEdit) sets the member's photo, not her own. */
    @Test
    public void aMembersPhotoIsSavedOnTheMembersRecord() throws Exception {
        ColumnWiseResultHashMap priya = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("EmpID").addValueToArray("103"))
                .addResultColumn(new ResultColumn("FirstName").addValueToArray("Priya"))
                .addResultColumn(new ResultColumn("LastName").addValueToArray("Nair"))
                .addResultColumn(new ResultColumn("DOB").addValueToArray("1994-02-10 00:00:00"));
        // Passing the member's record as "data" opens the form for EmpID 103 without going through
        // her profile screen.
        sendPhoto((UserEditProfile) app.start(new Intent(main, UserEditProfile.class).putExtra("data", priya)));
        // EmpID 103 in the request shows the photo is stored against the member passed in, not
        // against the signed-in user 101.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("User_SetPhotoV2 @EmpID='103',")));
    }

    @Test
    public void anEmptyNameStopsTheSaveAndARefusalKeepsTheForm() {
        UserEditProfile form = edit(profile());
        // A first name made only of spaces is rejected before any request: the submit count stays
        // 0 and the form stays open.
        form.fname.setText("  ");
        form.save.performClick();
        app.idle(300);
        assertEquals(0, calls("User_DetailsEdit_Submit"));
        assertFalse(form.isFinishing());

        // "Asha2" passes the local check and is submitted once; after the error text appears, the
        // form is still open and the stored name is still "Asha".
        form.fname.setText("Asha2");
        form.save.performClick();
        app.waitFor("the refusal", 10000, () -> app.texts().contains(
                "An error occured while updating profile details, please check your internet connection and try again"));
        assertEquals(1, calls("User_DetailsEdit_Submit"));
        assertFalse(form.isFinishing());
        assertEquals("Asha", UserInformation.getFirstName(app.context));
    }
}
