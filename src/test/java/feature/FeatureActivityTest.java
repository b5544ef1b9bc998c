/*
 * Builds the signed-out first screen with setupActivity, checks its three pages and indicator, and
 * checks that the login button starts the phone-number sign-in screen.
 */
package feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.valtavel.hr.R;
import com.zhpan.indicator.IndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import solvovo.PhoneNoValidation_Activity;

/** The signed-out user's first screen, inflated from its layout, leads to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class FeatureActivityTest {

    @Test
    public void showsThreeFeaturePagesAndLeadsToSignIn() {
        // setupActivity takes the activity through create, start and resume, so its layout's views
        // can be found.
        FeatureActivity activity = Robolectric.setupActivity(FeatureActivity.class);

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull((IndicatorView) activity.findViewById(R.id.indicator_view));

        Button login = activity.findViewById(R.id.login);
        login.performClick();
        // Robolectric records the intent instead of launching it, and comparing the class name
        // checks where the login button leads.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneNoValidation_Activity.class.getName(), next.getComponent().getClassName());
    }
}
