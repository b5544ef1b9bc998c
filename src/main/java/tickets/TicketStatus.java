/*
 * Maps a numeric ticket status string, from -1 to 3 with anything else as grey, to a colour,
 * either resolved or as a resource ID.
 */
package tickets;

import android.content.Context;

import com.valtavel.hr.R;

public class TicketStatus {

    /**
     * Returns a resolved colour value, not a drawable; a non-numeric status throws
     * NumberFormatException.
     */
    public static int getStatusDrawable(Context context, String status) {
        switch (Integer.parseInt(status)) {
            case -1:
                return context.getResources().getColor(android.R.color.darker_gray);
            case 0:
                return context.getResources().getColor(R.color.ShiftClosed);
            case 1:
                return context.getResources().getColor(R.color.Yellow);
            case 2:
                return context.getResources().getColor(R.color.Planning);
            case 3:
                return context.getResources().getColor(R.color.IT);
            default:
                return context.getResources().getColor(R.color.grey);
        }
    }

    /**
     * Returns the resource ID for the same mapping, for callers that resolve it themselves.
     */
    public static int getStatusColorID(Context context, String status) {
        switch (Integer.parseInt(status)) {
            case -1:
                return android.R.color.darker_gray;
            case 0:
                return R.color.ShiftClosed;
            case 1:
                return R.color.Yellow;
            case 2:
                return R.color.Planning;
            case 3:
                return R.color.IT;
            default:
                return R.color.grey;
        }
    }
}
