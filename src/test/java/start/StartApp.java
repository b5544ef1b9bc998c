package start;

import android.app.Activity;
import android.content.Intent;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (README, "The start"): the HR API stand-in,
 * then the launcher activity, SplashScreen. Prints the texts the screen shows and saves a PNG of
 * it in target/start/. With -Dscreen=... it signs in through the app's own screens (phone
 * -Dphone, default 9876543210, and the OTP the stand-in sent) and opens that screen: an Activity
 * class (e.g. tickets.AddTicket_MainV3) or a drawer screen of MainActivity by its id (e.g.
 * meetings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        try {
            String screen = System.getProperty("screen", "");
            if (screen.isEmpty()) {
                app.launch();
                if (app.followStarted() == null) app.idle(1000);
            } else {
                MainActivity main = app.signIn(System.getProperty("phone", "9876543210"));
                int drawerId = app.context.getResources().getIdentifier(screen, "id", app.context.getPackageName());
                if (!screen.contains(".") && drawerId != 0) {
                    main.onScreenSelected(drawerId);
                    app.idle(3000);
                } else {
                    Activity opened = app.start(new Intent().setClassName(app.context, screen));
                    app.idle(3000);
                }
            }
            app.idle(2000);
            show(app, screen.isEmpty() ? "start" : screen);
        } finally {
            app.stop();
        }
    }

    static void show(AppDriver app, String name) throws Exception {
        System.out.println("==== " + app.current.getClass().getName() + " shows:");
        for (String text : app.texts()) System.out.println("  " + text);
        File png = new File("target/start/" + name + ".png");
        app.savePng(png);
        System.out.println("==== picture: " + png.getAbsolutePath());
    }
}
