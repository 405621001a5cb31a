/*
 * Robolectric tests for the about screen; each one builds a fresh AboutActivity through its whole
 * start-up and checks what its rows do. A tap is verified through the intent the shadow records,
 * or through the latest toast. A missing app is simulated with checkActivities(true), which makes
 * Robolectric refuse intents that no installed activity can handle. Copied text is read back
 * through the system ClipboardManager. Preferences written before the activity is built decide
 * which ad rows appear.
 */
package com.calmenex.kuan.musicman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calmenex.kuan.musicman.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static AboutActivity open() {
        // setup() runs create, start and resume and makes the activity visible, so its layout and
        // click listeners exist before a test touches them.
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip. If nothing was copied the clip is
        // null and the test fails with an exception.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void rowsFireTheirIntentsAndUpGoesBack() {
        AboutActivity about = open();
        about.findViewById(R.id.coolapkLayout).performClick();
        assertEquals("http://www.coolapk.com/u/100000", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.emailLayout).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("developer@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        about.findViewById(R.id.qqLayout).performClick();
        assertEquals("mqqwpa", shadowOf(about).getNextStartedActivity().getScheme());

        // From here on, startActivity fails for intents that no activity resolves. The qqLayout
        // and qqGroupLayout rows must then show the missing-app toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.qqLayout).performClick();
        assertEquals("未安装QQ或已冻结", ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toast makes the next assertion prove that qqGroupLayout raised its
        // own toast.
        ShadowToast.reset();
        about.findViewById(R.id.qqGroupLayout).performClick();
        assertEquals("未安装QQ或已冻结", ShadowToast.getTextOfLatestToast());

        // Selecting the item with id android.R.id.home must finish the activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void donateDialogCopiesOrToastsWhenAppIsMissing() {
        AboutActivity about = open();
        about.findViewById(R.id.donateLayout).performClick();
        // Item 2 copies a text to the clipboard, and only its prefix is checked; a confirmation
        // toast follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(clipboard(about).startsWith("支付宝发红包啦"));
        assertEquals("口令复制成功！", ShadowToast.getTextOfLatestToast());

        // After this switch, item 0 cannot launch its target app, so the missing-app toast appears
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.donateLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("未安装支付宝或已冻结", ShadowToast.getTextOfLatestToast());

        // A long click opens a separate dialog. Its positive button copies a fixed string, and
        // idle() runs the work posted by the click before the clipboard is read.
        about.findViewById(R.id.donateLayout).performLongClick();
        AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("donate@mail.example", clipboard(about));
    }

    @Test
    public void adsShowOnlyWhenTheirFlagsAreOn() {
        // An ad's own flag, text and URL are not enough: with the about_ad master flag unset, both
        // the panel and row 1 stay hidden.
        PreferenceUtils.putBoolean("Other", "about_ad1", true);
        PreferenceUtils.putString("Other", "about_ad_con1", "广告一");
        PreferenceUtils.putString("Other", "about_ad_url1", "https://ad.example/1");
        AboutActivity about = open();
        assertEquals(View.GONE, about.findViewById(R.id.AdPanel).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.Ad1Layout).getVisibility());

        // A new activity is built after the master flag is set. It shows the panel and row 1 with
        // the stored text and URL, while row 2, whose flag was never set, stays hidden.
        PreferenceUtils.putBoolean("Other", "about_ad", true);
        about = open();
        assertEquals(View.VISIBLE, about.findViewById(R.id.AdPanel).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.Ad1Layout).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.Ad2Layout).getVisibility());
        assertEquals("广告一", ((TextView) about.findViewById(R.id.Ad1Text)).getText().toString());
        about.findViewById(R.id.Ad1Layout).performClick();
        assertEquals("https://ad.example/1", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
