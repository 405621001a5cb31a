/*
 * Robolectric tests for the history screen. Before each test the store is cleared and filled with
 * three URLs, and then the activity is built. After taps the adapter is compared with the
 * clipboard, and after a long-press delete or the clear menu it is compared with HistoryStore, so
 * the screen and the store must stay in step.
 */
package com.calmenex.kuan.musicman;

import static com.calmenex.kuan.musicman.TestUtils.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calmenex.kuan.musicman.utils.HistoryStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private HistoryActivity history;
    private ListView list;

    @Before
    public void setUp() {
        // Clearing first makes the adapter count exactly the three URLs saved here.
        HistoryStore.clearAll();
        HistoryStore.saveTime("https://a.example/1.mp3");
        HistoryStore.saveTime("https://a.example/2.mp3");
        HistoryStore.saveTime("https://a.example/3.mp3");
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        list = history.findViewById(R.id.historyList);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void tapCopiesTheTappedUrlAlsoAfterADelete() {
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        // Only agreement by position is checked: a tap at position 1 must copy whatever the
        // adapter holds at position 1, whatever order the entries are in.
        list.performItemClick(null, 1, 1);
        assertEquals(adapter.getItem(1), clipboard());

        String deleted = (String) adapter.getItem(0);
        // The long-click listener is called directly at position 0. It must remove that entry from
        // both the adapter and the store.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(2, adapter.getCount());
        assertFalse(HistoryStore.getAll().containsKey(deleted));

        // After the delete, position 0 holds a different URL. The tap must copy that one, so the
        // click handler has to read the current list and not an earlier snapshot.
        list.performItemClick(null, 0, 0);
        assertEquals(adapter.getItem(0), clipboard());
    }

    @Test
    public void clearEmptiesListAndStore() {
        clickMenu(history, "清空");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The clear menu asks for confirmation first. Only the positive button empties the list
        // and the store, and idle() runs the posted work before the counts are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(HistoryStore.getAll().isEmpty());
    }
}
