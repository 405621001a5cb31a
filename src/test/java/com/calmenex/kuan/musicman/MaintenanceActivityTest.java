/*
 * Checks that the maintenance screen's QQ button starts an activity for an mqqapi card link, and
 * that the same click shows the not-installed toast once that link can no longer be opened.
 */
package com.calmenex.kuan.musicman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {

    @Test
    public void buttonOpensQqGroupOrToastsWhenQqIsMissing() {
        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        maintenance.findViewById(R.id.maintenanceQqButton).performClick();
        assertTrue(shadowOf(maintenance).getNextStartedActivity().getDataString().startsWith("mqqapi://card/show_pslcard"));

        // With checkActivities on, Robolectric refuses to start an intent that no registered
        // activity resolves, so the second click takes the missing-QQ path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        maintenance.findViewById(R.id.maintenanceQqButton).performClick();
        assertEquals("未安装或已冻结QQ！", ShadowToast.getTextOfLatestToast());
    }
}
