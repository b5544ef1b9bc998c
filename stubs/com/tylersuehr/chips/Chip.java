// Stand-in for tylersuehr's chips library (not served by the registry): the data behind one chip
// (id, title, subtitle, avatar) that apps subclass; ChipsInputLayout shows and filters these.
package com.tylersuehr.chips;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class Chip {

    public abstract Object getId();

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract Uri getAvatarUri();

    public abstract Drawable getAvatarDrawable();
}
