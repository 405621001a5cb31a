/*
 * Robolectric tests that drive MainActivity against a local stub server, started before each test,
 * which serves files from the directory in the static StubServer.data. A test points that
 * directory at a temporary folder to change one response or to make requests fail, and tearDown
 * points it back at stubs/data. Config and search answers arrive on worker threads and post to the
 * UI thread, so tests wait by polling with waitFor and by idling the main looper. Results are read
 * from shadows: started intents, dialogs, toasts, enqueued download requests, preferences and
 * files written to external storage.
 */
package com.calmenex.kuan.musicman;

import static com.calmenex.kuan.musicman.TestUtils.clickMenu;
import static com.calmenex.kuan.musicman.TestUtils.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmenex.kuan.musicman.utils.HistoryStore;
import com.calmenex.kuan.musicman.listener.ConfigListener;
import com.calmenex.kuan.musicman.utils.PreferenceUtils;
import com.calmenex.kuan.musicman.utils.RemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import server.StubServer;

// One sandbox for every test here, so the stub server started in it serves them all.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Same pattern the activity uses to build download URLs; %s takes the songmid.
     */
    private static final String SONG_URL = "https://ws.stream.qqmusic.qq.com/M500%s.mp3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The "Other" preferences file that the config callback fills.
     */
    private SharedPreferences other;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        other = app.getSharedPreferences("Other", Context.MODE_PRIVATE);
        // Cleared so that containsKey checks on history only see downloads made in this test.
        HistoryStore.clearAll();
    }

    @After
    public void tearDown() {
        // Restores the default directory. A test that swapped it would otherwise leave later tests
        // without their files.
        StubServer.data = new File("stubs/data");
    }

    /** The stub then serves the default config object with one field changed, and nothing else. */
    private void serveConfig(String key, String value) throws Exception {
        File stored = new File("stubs/data/bmob/KuAn/VWcX666S.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(stored.toPath()), "UTF-8")).put(key, value);
        // The path under tmp mirrors the path under stubs/data, so the same request finds the
        // modified file; mkdirs creates the folders first.
        File file = new File(tmp.getRoot(), "bmob/KuAn/VWcX666S.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), config.toString().getBytes("UTF-8"));
        StubServer.data = tmp.getRoot();
    }

    /** Waits until every config field is stored, and the UI work posted after it has run. */
    private void waitForConfig() throws Exception {
        // getAll() counts boolean and string entries alike, so 20 must equal the total number of
        // served fields. Because put replaces a key, serveConfig keeps that total unchanged.
        waitFor(() -> other.getAll().size() == 20);
        // The fixed 300 ms gives the worker thread time to post its runOnUiThread runnable before
        // idle() drains the main looper. Without it, the screen decision could run after the
        // assertions.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView searchFor(MainActivity main, String keyword, int rows) throws Exception {
        ((EditText) main.findViewById(R.id.searchText)).setText(keyword);
        main.findViewById(R.id.searchButton).performClick();
        ListView list = main.findViewById(R.id.songList);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static int colorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so value.data holds the final ARGB colour compared
        // below with fixed values.
        activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** README's start command: launched as Android would, left to start, and its screen saved. */
    @Test
    public void startsFromLauncher() throws Exception {
        // The launcher activity is resolved from the package instead of naming MainActivity, so
        // the test also checks that MainActivity is the launch target.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(main instanceof MainActivity);
        waitForConfig();

        // The default served config turns about_ad1 on and about_ad2 off, and its Versions matches
        // the installed version. So neither the maintenance screen nor an update dialog may
        // appear.
        assertTrue(other.getBoolean("about_ad1", false));
        assertFalse(other.getBoolean("about_ad2", true));
        assertEquals("1.0", other.getString("Versions", null));
        assertFalse(main.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A freshly built AboutActivity must show the flag and text the config callback just
        // stored.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.Ad1Layout).getVisibility());
        assertEquals("音乐侠交流群，欢迎加入", ((TextView) about.findViewById(R.id.Ad1Text)).getText().toString());

        View decor = main.getWindow().getDecorView();
        // Draws the decor view into a bitmap of its laid-out size and saves it as
        // target/screen.png. NATIVE graphics mode makes this produce real pixels.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void maintenanceSwitchOpensMaintenanceScreen() throws Exception {
        // With appIsRun false, the posted runnable finishes the activity. Waiting for isFinishing
        // shows it ran, and the next started intent must be the maintenance screen.
        serveConfig("appIsRun", "false");
        MainActivity main = start();
        waitFor(main::isFinishing);
        assertEquals(MaintenanceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateDialogOnlyWhenVersionDiffersAndUpdateIsOn() throws Exception {
        // A served 2.0 differs from the installed version, so the dialog shows the served
        // upDateContent and its positive button opens upDateUrl.
        serveConfig("Versions", "2.0");
        MainActivity main = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1. 修复已知问题\n2. 优化下载速度", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://site.example/download", shadowOf(main).getNextStartedActivity().getDataString());

        // Other is cleared so that waitForConfig can count up to the full field total again. With
        // upDate turned off, the same 2.0 config must now produce no dialog.
        ShadowAlertDialog.reset();
        other.edit().clear().commit();
        PreferenceUtils.putBoolean("Set", "upDate", false);
        start();
        waitForConfig();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchListsSongsWithCoversUpToSearchTotal() throws Exception {
        MainActivity main = start();
        // The stubbed search for this keyword returns two rows. Row 1's texts come from songname
        // and the first singer.
        ListView list = searchFor(main, "林小夏", 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("海边的信", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals("林小夏", ((TextView) row.findViewById(R.id.item_artist)).getText().toString());
        ImageView cover = row.findViewById(R.id.item_cover);
        // The first drawable is kept so the wait can detect the asynchronous cover load replacing
        // it.
        Drawable placeholder = cover.getDrawable();
        waitFor(() -> cover.getDrawable() != placeholder);
        assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());

        // With searchTotal 1 only one row comes back, which shows the setting reaches the request.
        PreferenceUtils.putString("Set", "searchTotal", "1");
        list = searchFor(main, "林小夏", 1);

        // A round cover whose download does not decode leaves no bitmap, and must still draw.
        Files.copy(new File("stubs/data/songs.json").toPath(), tmp.newFile("songs.json").toPath(), REPLACE_EXISTING);
        Files.write(new File(tmp.newFolder("covers"), "000QgFcm0v8WaF.jpg").toPath(), "不是图片".getBytes("UTF-8"));
        StubServer.data = tmp.getRoot();
        // Turns on the round cover style, which getView reads when building the row below.
        PreferenceUtils.putBoolean("Set", "itemPictureType", true);
        ImageView round = list.getAdapter().getView(0, null, list).findViewById(R.id.item_cover);
        waitFor(() -> ((BitmapDrawable) round.getDrawable()).getBitmap() == null);
        // Drawing into a 90 by 90 canvas must not throw even though the drawable holds no bitmap.
        round.draw(new Canvas(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void configFailureReachesTheListener() throws Exception {
        // An empty folder makes the config request fail, and the test passes once onFailed has
        // recorded an exception.
        StubServer.data = tmp.getRoot();
        Exception[] failure = new Exception[1];
        RemoteConfig.fetchConfig(new ConfigListener() {
            public void onLoaded(HashMap<String, String> map) {
            }

            public void onFailed(Exception exception) {
                failure[0] = exception;
            }
        });
        waitFor(() -> failure[0] != null);
    }

    @Test
    public void emptyKeywordAndFailedSearchGiveToasts() throws Exception {
        MainActivity main = start();
        // The keyword is empty, so search returns before starting a thread and the toast appears
        // synchronously.
        main.findViewById(R.id.searchButton).performClick();
        assertEquals("请输入歌名或歌手！", ShadowToast.getTextOfLatestToast());

        // An empty data folder makes the search request fail. The list must stay at zero rows
        // because the failure path never touches songs.
        StubServer.data = tmp.getRoot();
        ((EditText) main.findViewById(R.id.searchText)).setText("晚风");
        main.findViewById(R.id.searchButton).performClick();
        waitFor(() -> "搜索失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) main.findViewById(R.id.songList)).getAdapter().getCount());
    }

    @Test
    public void builtInDownloaderWritesTheSongAndSavesHistory() throws Exception {
        // With the built-in downloader chosen, a tap opens a dialog whose btnStart text changes to
        // 完成 when the download finishes.
        PreferenceUtils.putString("Set", "downLoadType", "自带");
        ListView list = searchFor(start(), "晚风", 2);
        list.performItemClick(null, 0, 0);
        TextView button = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnStart);
        waitFor(() -> button.getText().toString().equals("完成"));

        // The file lands under external storage at the default songPath, named after the title,
        // and its bytes must match the stubbed mp3 exactly.
        File song = new File(Environment.getExternalStorageDirectory(), "音乐侠/歌曲/晚风.mp3");
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/songs/0039MnYb0qxYhV.mp3").toPath()),
                Files.readAllBytes(song.toPath()));
        assertTrue(HistoryStore.getAll().containsKey(String.format(SONG_URL, "0039MnYb0qxYhV")));

        // The stub has no file for the second song, so this download fails.
        list.performItemClick(null, 1, 0);
        // A failure is reported twice: as a toast, and as the status text in the dialog's textUp
        // view.
        TextView state = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textUp);
        waitFor(() -> "下载失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(state.getText().toString().endsWith("下载状态：下载失败"));
    }

    @Test
    public void systemDownloadEnqueuesRequestToSongPath() throws Exception {
        // With songPath /Music/ and the title 晚安, the destination is <external
        // storage>/Music/晚安.mp3. The default download type routes through DownloadManager.
        PreferenceUtils.putString("Set", "songPath", "/Music/");
        ListView list = searchFor(start(), "晚安", 1);
        list.performItemClick(null, 0, 0);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow records enqueued requests without downloading, so a count of exactly one
        // proves a single tap enqueued a single request.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        String url = String.format(SONG_URL, "0021rs8c3Ddvb6");
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/晚安.mp3").getAbsolutePath(),
                shadowOf(request).getDestination().getPath());
        assertTrue(HistoryStore.getAll().containsKey(url));
    }

    @Test
    public void admDownloadOpensAdmOrToastsWhenMissing() throws Exception {
        // The first tap must give an intent restricted to that package and carrying the song URL.
        // After checkActivities(true) nothing resolves, so the second tap shows the missing-app
        // toast.
        PreferenceUtils.putString("Set", "downLoadType", "ADM");
        MainActivity main = start();
        ListView list = searchFor(main, "晚安", 1);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dv.adm", intent.getPackage());
        assertEquals(String.format(SONG_URL, "0021rs8c3Ddvb6"), intent.getDataString());

        shadowOf(app).checkActivities(true);
        list.performItemClick(null, 0, 0);
        assertEquals("未安装ADM或已冻结！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensHistorySettingsAndAbout() {
        MainActivity main = start();
        // Items are addressed by title, since MainActivity adds them with titles and no ids.
        clickMenu(main, "历史记录");
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickMenu(main, "设置");
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickMenu(main, "关于");
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeChoiceIsSavedAndFollowedByScreensAndDownloadDialog() throws Exception {
        MainActivity main = start();
        clickMenu(main, "主题");
        // Index 3 is 水鸭绿, so the light theme and that accent are stored. Every newly built screen
        // reads them in onCreate, so its colorPrimary and the setting dialog text must all be
        // 0xFF009688.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("今夜白", PreferenceUtils.getString("Set", "appTheme", null));
        assertEquals("水鸭绿", PreferenceUtils.getString("Set", "zt", null));
        assertEquals(0xFF009688, colorPrimary(start()));
        assertEquals(0xFF009688, colorPrimary(Robolectric.buildActivity(HistoryActivity.class).setup().get()));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(0xFF009688, ((TextView) setting.findViewById(R.id.dialog_message)).getCurrentTextColor());

        main = start();
        clickMenu(main, "主题");
        // Index 5 is 深空黑, which changes only appTheme. The About screen and the built-in download
        // dialog's ymLayout background must then use the dark colours.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals("深空黑", PreferenceUtils.getString("Set", "appTheme", null));
        assertEquals(0xFF212121, colorPrimary(Robolectric.buildActivity(AboutActivity.class).setup().get()));
        PreferenceUtils.putString("Set", "downLoadType", "自带");
        searchFor(start(), "晚风", 2).performItemClick(null, 0, 0);
        View dialogLayout = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ymLayout);
        assertEquals(0xFF424242, ((ColorDrawable) dialogLayout.getBackground()).getColor());
    }
}
