/*
 * Chip model for the chips library, representing one user with ID, names and photo. The Chip
 * overrides expose the user ID as the chip's ID, first and last name as its title and the username
 * as its subtitle. The avatar comes from the stored drawable or from a URI looked up by user ID.
 * The context must be an Activity, since setUserID casts it.
 */
package tickets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.valtavel.hr.UserInformation;
import com.tylersuehr.chips.Chip;

import java.io.Serializable;

public class CoolChip extends Chip implements Serializable {

    Context context;
    String UserID;
    String FirstName;
    String LastName;



    String Username;

    Drawable userPhotoBitmap;

    public Drawable getUserPhotoBitmap() {
        return userPhotoBitmap;
    }

    public void setUserPhotoBitmap(Drawable userPhotoBitmap) {
        this.userPhotoBitmap = userPhotoBitmap;
    }

    public Uri getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(Uri userPhoto) {
        this.userPhoto = userPhoto;
    }

    Uri userPhoto;

    public CoolChip(Context context){
        this.context = context;
    }
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID, String code) {
        UserID = userID;

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public void setBitmap(Bitmap photo) {

    }

    /**
     * Chips are identified by user ID, so two chips for the same user share an ID.
     */
    @Override
    public Object getId() {
        return getUserID();
    }

    @Override
    public String getTitle() {
        // Built by plain concatenation, so an unset name appears as the text null.
        return FirstName + " " + LastName;
    }

    @Override
    public String getSubtitle() {
        return Username;
    }

    @Override
    public Uri getAvatarUri() {
        // Ignores the stored userPhoto field and derives the URI from the user ID on each call.
        return UserInformation.getEmpPhotoUri(context,getUserID());
    }

    @Override
    public Drawable getAvatarDrawable() {
        return userPhotoBitmap;
    }
}
