package calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import googlecalendar.GoogleCalendarStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google's account sign-in (Play services' token service, an outside host): a Google
 * account on the device gets a token that the calendar stand-in accepts; any other name is refused
 * as Google refuses it.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) return GoogleCalendarStandIn.tokenFor(accountName);
        }
        throw new GoogleAuthException("BadUsername");
    }
}
