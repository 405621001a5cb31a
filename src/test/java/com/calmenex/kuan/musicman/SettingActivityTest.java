/*
 * Drives the settings screen under Robolectric. It seeds or reads the "Set" preferences through
 * PreferenceUtils and checks row labels, checkboxes, input dialogs and list choosers against what
 * gets stored. Each test opens a fresh activity through open(), and enter() returns the dialog it
 * confirmed so the caller can still check its title.
 */
package com.calmenex.kuan.musicman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calmenex.kuan.musicman.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static String text(SettingActivity setting, int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }

    /** Clicks the row, types the input into its dialog and confirms. */
    private static AlertDialog enter(SettingActivity setting, int row, String input) {
        setting.findViewById(row).performClick();
        // Robolectric records the most recent dialog shown, so this is the one the row click just
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.path)).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the positive button, such as relabelling the row, only runs once the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void showsStoredValues() {
        PreferenceUtils.putString("Set", "songPath", "/Music/");
        PreferenceUtils.putString("Set", "searchTotal", "30");
        PreferenceUtils.putBoolean("Set", "upDate", false);
        PreferenceUtils.putString("Set", "downLoadType", "ADM");
        PreferenceUtils.putBoolean("Set", "itemPictureType", true);
        SettingActivity setting = open();
        assertEquals("/Music/", text(setting, R.id.path_text));
        // lrcPath is never stored in this test, so the row is expected to show the default lyrics
        // path.
        assertEquals("/音乐侠/歌词/", text(setting, R.id.lrc_path_text));
        // A stored "30" is shown with the 条 suffix.
        assertEquals("30条", text(setting, R.id.total_text));
        assertFalse(((CheckBox) setting.findViewById(R.id.update_check_box)).isChecked());
        assertTrue(((CheckBox) setting.findViewById(R.id.item_picture_check_box)).isChecked());
        // The stored value "ADM" is expected to map to the ADM下载器 label rather than being shown
        // raw.
        assertEquals("当前下载方式：ADM下载器", text(setting, R.id.type_text));
        // itemPictureType true is expected to give the circle style label.
        assertEquals("当前样式：圆形", text(setting, R.id.style_text));
    }

    @Test
    public void checkBoxSavesItsSetting() {
        SettingActivity setting = open();
        // The checkbox is saved under isLoadItemPicture, a different key from the itemPictureType
        // style flag. Reading it with a default of true means false can only come from a write.
        setting.findViewById(R.id.item_picture_check_box).performClick();
        assertFalse(PreferenceUtils.getBoolean("Set", "isLoadItemPicture", true));
    }

    @Test
    public void inputDialogsSaveInputOrDefaultWhenEmpty() {
        SettingActivity setting = open();
        // Entering 20 should store the bare number and relabel the row as 20条.
        AlertDialog dialog = enter(setting, R.id.total_setting, "20");
        assertEquals("搜索结果条数", shadowOf(dialog).getTitle().toString());
        assertEquals("20", PreferenceUtils.getString("Set", "searchTotal", null));
        assertEquals("20条", text(setting, R.id.total_text));

        enter(setting, R.id.lrc_path_setting, "/Lrc/");
        assertEquals("/Lrc/", PreferenceUtils.getString("Set", "lrcPath", null));
        // Two spaces count as empty input, so the default path is expected to be both stored and
        // shown, rather than the blank text.
        enter(setting, R.id.lrc_path_setting, "  ");
        assertEquals("/音乐侠/歌词/", PreferenceUtils.getString("Set", "lrcPath", null));
        assertEquals("/音乐侠/歌词/", text(setting, R.id.lrc_path_text));
    }

    @Test
    public void choosersSaveAndRelabel() {
        SettingActivity setting = open();
        setting.findViewById(R.id.type_setting).performClick();
        // Item index 2 is the third choice, which is expected to store "自带" and relabel the row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("自带", PreferenceUtils.getString("Set", "downLoadType", null));
        assertEquals("当前下载方式：自带下载器", text(setting, R.id.type_text));

        setting.findViewById(R.id.style_setting).performClick();
        // Index 1 selects the circle style, stored as itemPictureType true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(PreferenceUtils.getBoolean("Set", "itemPictureType", false));
        assertEquals("当前样式：圆形", text(setting, R.id.style_text));
    }
}
