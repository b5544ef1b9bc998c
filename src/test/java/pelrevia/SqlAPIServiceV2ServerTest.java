/*
 * Runs SqlAPIServiceV2 against an HrServer on a free port. Before each test the app's stored API
 * path, fallback path, org database and clock gap are all pointed at that server. call() makes one
 * execSql and blocks until the Answer listener has been called twice; the tests then inspect the
 * results and the server's request log. awaitLog polls that log, because some requests, such as
 * the error report or the push call, may be logged only after the answer arrives.
 */
package pelrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;



import com.valtavel.hr.UserInformation;

import hrserver.HrServer;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's SQL client against the stand-in of its HR API server. */
@RunWith(RobolectricTestRunner.class)
public class SqlAPIServiceV2ServerTest {

    /**
     * A query the server answers with rows, including a UserID column and a UserDetails set.
     */
    static final String USER_QUERY = "HRApp_Droid_Proc_User_APIPath_GetValue @UserID='101',@PhoneNo='9876543210',@DeviceID='d1'";

    HrServer server;
    Context context;

    /** Records what the client hands its listener. */
    static class Answer implements SqlAPIServiceV2.Listener {
        /**
         * Counts down once per callback, so await returns only after two callbacks; the failing
         * calls below pass through it as well.
         */
        final CountDownLatch done = new CountDownLatch(2);
        ColumnWiseResultHashMap single;
        LinkedHashMap<String, ColumnWiseResultHashMap> all;
        SQLQueryResult result;
        /**
         * Stays -1 until OnDBResult runs.
         */
        int requestCode = -1;

        @Override
        public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
            single = result;
            requestCode = requestcode;
            this.result = sqlQueryResult;
            done.countDown();
        }

        @Override
        public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
            all = result;
            done.countDown();
        }

        @Override
        public void DBCheck(boolean isAvailable) {
        }

        Answer await() throws InterruptedException {
            // Fails the test after 30 seconds without both callbacks, instead of hanging.
            assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl then reports the real address.
        server = HrServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // Gives the device a fixed Android ID for the client to read.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device-1");
        UserInformation.setApiPath(context, server.getBaseUrl());
        // The fallback path also points here, so the recovery after a failed call reaches this
        // server.
        UserInformation.FAILSAFE_API_PATH = server.getBaseUrl();
        UserInformation.setOrgDB(context, "demo_org");
        // A zero gap treats the device clock as matching the server's.
        UserInformation.setServerTimeGap(context, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Answer call(String sql, int requestCode) throws InterruptedException {
        Answer answer = new Answer();
        // Each call gets a new client bound to its own Answer.
        new SqlAPIServiceV2(context, answer).execSql(sql, requestCode, "", "");
        return answer.await();
    }

    void awaitLog(String part) throws InterruptedException {
        // Up to 300 checks 100 ms apart, about 30 seconds in all.
        for (int i = 0; i < 300 && server.getLog().stream().noneMatch(l -> l.contains(part)); i++) {
            Thread.sleep(100);
        }
        assertTrue("no call with " + part + " in " + server.getLog(), server.getLog().stream().anyMatch(l -> l.contains(part)));
    }

    @Test
    public void rowsFromTheDataFileReachTheListenerWithTheRequestCode() throws Exception {
        Answer answer = call(USER_QUERY, 41);

        assertEquals(41, answer.requestCode);
        assertEquals(0, answer.result.getErrorCode().get());
        assertEquals("101", answer.single.getColumnValue("UserID", 0));
        assertEquals("Asha", answer.all.get("UserDetails").getColumnValue("FirstName", 0));
        // The log line shows that the client posts to querysql.php with the org database name and
        // the query text exactly as given.
        assertTrue(server.getLog().contains("querysql.php dbname=demo_org query=" + USER_QUERY));
    }

    @Test
    public void aProcedureTheServerLacksAnswersItsSqlError() throws Exception {
        Answer answer = call("HRApp_Droid_Proc_Not_In_The_Data @UserID='101'", 42);

        // The failure still reaches the listener: there is no result set, and the error details
        // come in the SQLQueryResult.
        assertNull(answer.single);
        assertEquals(1, answer.result.getErrorCode().get());
        assertEquals(2812, answer.result.getSqlErrorCode());
        assertTrue(answer.result.getErrMsg().contains("HRApp_Droid_Proc_Not_In_The_Data"));
        // The client also reports the failure to the server through the error-log procedure.
        awaitLog("HRApp_Droid_Proc_User_ErrorLogs_Submit");
    }

    @Test
    public void aWrongClockIsCorrectedAndTheCallRepeated() throws Exception {
        // A stored gap of two hours, 7,200,000 ms; after the call it must be less than a minute.
        UserInformation.setServerTimeGap(context, 2 * 60 * 60 * 1000L);

        Answer answer = call(USER_QUERY, 43);

        assertEquals(0, answer.result.getErrorCode().get());
        assertEquals("101", answer.single.getColumnValue("UserID", 0));
        assertTrue(Math.abs(UserInformation.getServerTimeGap(context)) < 60 * 1000L);
        // Two identical queries in the log: the first attempt and the one repeated after the gap
        // was corrected.
        assertEquals(2, server.getLog().stream().filter(l -> l.endsWith(USER_QUERY)).count());
    }

    @Test
    public void aPushNotificationResultSetIsPassedToThePushPage() throws Exception {
        Answer answer = call("HRApp_Droid_Proc_User_Registration_Submit @PhoneNo=N'9123456780',@CountryCode=N'+91',@FirstName=N'Neha',@LastName=N'Iyer'", 44);

        assertEquals("Neha", answer.single.getColumnValue("FirstName", 0));
        // The PushNotification set is left out of the results given to the listener, and a push
        // call with the org database goes to the server instead.
        assertNull(answer.all.get("PushNotification"));
        awaitLog("pushnotifyv3.php dbname=demo_org");
    }

    @Test
    public void aServerThatIsDownGivesAnErrorAndTheFailsafeFindsTheServerAgain() throws Exception {
        int deadPort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the call cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        UserInformation.setApiPath(context, "http://127.0.0.1:" + deadPort + "/");
        // The user ID is stored so the lookup below can ask the server for this user's API path.
        UserInformation.setUserID(context, "101");

        Answer answer = call(USER_QUERY, 45);

        assertNull(answer.single);
        assertNotNull(answer.result);
        assertTrue(answer.result.getErrorCode().get() != 0);
        // After the failure, the client looks the API path up again through the fallback path,
        // which shows in the log as a call for user 101.
        awaitLog("HRApp_Droid_Proc_User_APIPath_GetValue @UserID=N'101'");
        // The stored path is rewritten in the background, so wait up to 10 seconds for it to match
        // the live server.
        for (int i = 0; i < 100 && !UserInformation.getApiPath(context).equals(server.getBaseUrl()); i++) {
            Thread.sleep(100);
        }
        assertEquals(server.getBaseUrl(), UserInformation.getApiPath(context));
        // A new call now succeeds against the restored path.
        assertEquals("101", call(USER_QUERY, 46).single.getColumnValue("UserID", 0));
    }
}
