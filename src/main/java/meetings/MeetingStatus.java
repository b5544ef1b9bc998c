/*
 * Maps a numeric status ID, given as a string, to a colour. getStatusDrawable returns the colour
 * value resolved from the context's resources, while getStatusColorID returns the resource ID for
 * the same mapping. Both parse id with Integer.parseInt, so text that is not a number throws
 * NumberFormatException.
 */
package meetings;

import android.content.Context;

import com.valtavel.hr.R;

public class MeetingStatus {
    public static int getStatusDrawable(Context context, String id)
    {
        // IDs -1 through 3 each get their own colour, and any other number falls to grey. For
        // example, "2" gives the Planning colour and "7" gives grey.
        switch (Integer.parseInt(id))
        {
            case -1:
                return context.getResources().getColor(android.R.color.darker_gray);
            case 1:
                return context.getResources().getColor(R.color.Yellow);
            case 2:
                return context.getResources().getColor(R.color.Planning);
            case 3:
                return context.getResources().getColor(R.color.IT);
            case 0:
                return context.getResources().getColor(R.color.ShiftClosed);
            default:
                return context.getResources().getColor(R.color.grey);
        }
    }

    public static int getStatusColorID(Context context,String id)
    {
        // These cases match getStatusDrawable, so both switches must change together when a status
        // is added.
        switch (Integer.parseInt(id))
        {
            case -1:
                return android.R.color.darker_gray;
            case 1:
                return R.color.Yellow;
            case 2:
                return R.color.Planning;
            case 3:
                return R.color.IT;
            case 0:
                return R.color.ShiftClosed;
            default:
                return R.color.grey;
        }
    }
}
