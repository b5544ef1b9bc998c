/*
 * Presents an employee as a chip for the com.tylersuehr.chips library. The chip's ID is the
 * employee ID, its title is the first and last name joined by a space, and its subtitle is the
 * username. Its avatar URI comes from UserInformation.getEmpPhotoUri, using the context given to
 * the constructor.
 */
package meetings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.valtavel.hr.UserInformation;
import com.tylersuehr.chips.Chip;

public class AttendeesChip extends Chip {
    String UserID;
    String FirstName;
    String LastName;
    String Username;
    Uri userPhoto;
    Drawable userPhotoBitmap;

    /**
     * The context is kept only for the avatar lookup in getAvatarUri.
     */
    Context context;

    public AttendeesChip(Context context)
    {
        this.context = context;
    }

    public Drawable getUserPhotoBitmap() {
        return userPhotoBitmap;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String empID, String empPhoto) {
        UserID = empID;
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

    public String getUsername() { return Username; }

    public void setUsername(String username)
    {
        Username = username;
    }

    @Override
    public Object getId() {
        // The library identifies the chip by this value, so two chips with the same UserID share
        // an ID.
        return getUserID();
    }

    @Override
    public String getTitle() {
        return FirstName+" "+ LastName;
    }

    @Override
    public String getSubtitle() {
        return Username;
    }

    @Override
    public Uri getAvatarUri() {
        return UserInformation.getEmpPhotoUri(context,getUserID());
    }

    @Override
    public Drawable getAvatarDrawable() {
        return userPhotoBitmap;
    }
}
