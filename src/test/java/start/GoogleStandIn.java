package start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;

import googlecalendar.GoogleCalendarStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google's side as the app reaches it, under Robolectric (no network, no Play services): the
 * Calendar client's HTTP transport is the calendar stand-in (googlecalendar.GoogleCalendarStandIn),
 * and Google's token service gives a Google account of the device a token that stand-in accepts
 * (any other name is refused, as Google refuses it). Listed in robolectric.properties.
 */
public class GoogleStandIn {

    @Implements(AndroidHttp.class)
    public static class Transport {
        @Implementation
        public static HttpTransport newCompatibleTransport() {
            return new GoogleCalendarStandIn();
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class Token {
        @Implementation
        public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
            for (Account account : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                if (account.name.equals(accountName)) return GoogleCalendarStandIn.tokenFor(accountName);
            }
            throw new GoogleAuthException("BadUsername");
        }
    }
}
