/*
 * Drives the photo-fetching service through a signed-in app under Robolectric and checks it
 * against the server's request log. The first test finds the service intent the app queued when
 * home showed people, runs that service until it stops itself, and checks both GetPhotoV2 requests
 * and the photo file stored for the first employee. The second test checks that a Stop action ends
 * the service before any request is sent, and that an unreachable server is retried before the
 * service gives up. The static employee map is cleared before and after each test so no test
 * inherits another's employees.
 */
package alrolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.valtavel.hr.UserInformation;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppDriver;

/** The employee photo fetcher, started when the app first shows someone. */
@RunWith(RobolectricTestRunner.class)
public class FetcherServiceV2Test {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        UserInformation.locEmpHashmap = null;   // the employees the app knows are kept per app run
    }

    @After
    public void tearDown() {
        app.stop();
        // Cleared again after the driver stops, so the next test class also starts with no cached
        // employees.
        UserInformation.locEmpHashmap = null;
    }

    List<String> calls() {
        // Only photo requests are kept, in log order, so calls().get(0) is the first photo request
        // whatever other calls the app made.
        return app.server.getLog().stream().filter(l -> l.contains("HRApp_Droid_Proc_User_GetPhotoV2")).collect(Collectors.toList());
    }

    @Test
    public void thePhotosOfThePeopleShownAreFetchedUntilAllAreUpToDate() throws Exception {
        app.signIn("9876543210");
        // The first key of the employee map must also open the first request's EmpIDs list.
        String first = UserInformation.getEmpInfos(app.context).getHashMap().keySet().iterator().next();
        // the app started it when home showed people (once on a device: then it runs)
        Intent start;
        // Other services the app started earlier are skipped until the fetcher's intent comes up.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(FetcherServiceV2.class.getName()));
        // Robolectric does not run started services by itself, so the captured intent is handed to
        // a built service and its start command is run here.
        FetcherServiceV2 fetcher = Robolectric.buildService(FetcherServiceV2.class, start).create().startCommand(0, 1).get();
        app.waitFor("all photos synced", 15000, () -> shadowOf(fetcher).isStoppedBySelf());

        // the people home showed, none with a photo yet; the stand-in sends the first one's
        assertEquals(2, calls().size());
        // The pattern needs the first employee followed by at least one three-digit id beginning
        // with 1, with a -1 version for each id.
        assertTrue(calls().get(0), calls().get(0).matches(".*@EmpIDs=N'" + first + "(,1\\d\\d)+',@Vers=N'-1(,-1)+',@UserID=N'101'"));
        // The fetcher asks again after storing one photo, now sending version 1 for the first
        // employee in place of -1.
        assertTrue(calls().get(1), calls().get(1).contains("@Vers=N'1,-1"));
        UserInformation.EmpInfo photo = UserInformation.getEmpInfos(app.context).getEmpInfo(first);
        assertEquals("1", photo.getRevNo());
        // The stored URI is turned into a file path and the bytes read back; they must begin with
        // the PNG signature.
        byte[] png = Files.readAllBytes(new File(Uri.parse(photo.PhotoUriPath).getPath()).toPath());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        assertEquals(88, png.length);
        assertEquals("1", UserInformation.getOrgPhotoUpdateID(app.context));
    }

    @Test
    public void aStopEndsItAndAFailingServerIsAskedFiveTimes() {
        app.signIn("9876543210");
        // A Stop intent makes the service stop itself inside its start command; the half-second
        // idle then shows that no request went out.
        FetcherServiceV2 stopped = Robolectric.buildService(FetcherServiceV2.class, new Intent().setAction("Stop")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        app.idle(500);
        assertEquals(0, calls().size());

        // five tries, a second apart, then it gives up
        app.server.stop();
        long start = System.currentTimeMillis();
        FetcherServiceV2 fetcher = Robolectric.buildService(FetcherServiceV2.class, new Intent()).create().startCommand(0, 1).get();
        app.waitFor("the fetcher to give up", 30000, () -> shadowOf(fetcher).isStoppedBySelf());
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }
}
