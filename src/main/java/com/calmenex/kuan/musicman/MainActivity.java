/*
 * Runs the app's main screen. It picks a theme from saved settings before inflating the layout,
 * then wires a search box, a result list and an options menu, and finally asks for remote config.
 * A search runs on a worker thread, parses the JSON reply into Song objects and swaps them into
 * the shared songs list on the UI thread, where the adapter reads them. Tapping a row passes that
 * Song to download, which routes by the saved download type. Settings are read from the "Set"
 * preferences file, and remote config is copied into "Other".
 */
package com.calmenex.kuan.musicman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calmenex.kuan.musicman.adapter.SongAdapter;
import com.calmenex.kuan.musicman.listener.ConfigListener;
import com.calmenex.kuan.musicman.model.Song;
import com.calmenex.kuan.musicman.utils.AndroidUtils;
import com.calmenex.kuan.musicman.utils.Downloader;
import com.calmenex.kuan.musicman.utils.HistoryStore;
import com.calmenex.kuan.musicman.utils.PreferenceUtils;
import com.calmenex.kuan.musicman.utils.RemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {
    private EditText searchText;
    private Button searchButton;
    private ListView songList;

    /**
     * Backing list shared with songAdapter. It is only refilled in place (clear then addAll), so
     * the adapter keeps the same reference and list-view positions index straight into it.
     */
    private List<Song> songs = new ArrayList<Song>();
    private SongAdapter songAdapter;

    //载入主题
    private void applyTheme(){
        // appTheme chooses between the light family, whose accent comes from zt, and the single
        // dark style. Any appTheme other than 今夜白 gets the dark style.
        if (PreferenceUtils.getString("Set","appTheme","今夜白").equals("今夜白")){
            //载入自定义主题
            String value = PreferenceUtils.getString("Set", "zt", "默认");
            if(value.equals("默认")){
                setTheme(R.style.NightTheme);
            }else if (value.equals("哔哩粉")){
                setTheme(R.style.NightTheme_LolitaPink);
            }else if (value.equals("谷歌蓝")){
                setTheme(R.style.NightTheme_BlueTheme);
            }else if (value.equals("水鸭绿")){
                setTheme(R.style.NightTheme_MintTheme);
            }else if (value.equals("质感灰")){
                setTheme(R.style.NightTheme_GreyTheme);
            }else{
                setTheme(R.style.NightTheme);
            }
        }else{
            //载入高端黑主题
            setTheme(R.style.NightTheme_GodBlackTheme);
        }
    }

    /**
     * 获取后台配置：全部存入"Other"，维护中则转到维护界面，有新版本则提示更新。
     */
    private void loadConfig(){
        // The listener runs on the background request thread (see ConfigListener). Preference
        // writes therefore happen there, and the screen decisions are posted back with
        // runOnUiThread.
        RemoteConfig.fetchConfig(new ConfigListener() {
            @Override
            public void onLoaded(final HashMap<String, String> map) {
                for (String key : map.keySet()) {
                    // about_ad、about_ad1~3 是开关，其余都是文字
                    if (key.matches("about_ad\\d?")) {
                        PreferenceUtils.putBoolean("Other", key, Boolean.parseBoolean(map.get(key)));
                    } else {
                        PreferenceUtils.putString("Other", key, map.get(key));
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Maintenance takes priority: when appIsRun is "false" this screen
                        // finishes and no update check runs. Otherwise the dialog appears only
                        // when the upDate setting is on (default true) and the served Versions
                        // differs from the installed versionName, for example a served 2.0 against
                        // an installed 1.0.
                        if (map.get("appIsRun").equals("false")) {
                            startActivity(new Intent(MainActivity.this, MaintenanceActivity.class));
                            finish();
                        } else if (PreferenceUtils.getBoolean("Set", "upDate", true)
                                && !map.get("Versions").equals(getVersionName())) {
                            showUpdateDialog(map.get("upDateContent"), map.get("upDateUrl"));
                        }
                    }
                });
            }

            @Override
            public void onFailed(Exception exception) {
                //配置字段不全或网络失败：沿用上次存下的配置
            }
        });
    }

    /**
     * Falls back to an empty string when the package lookup throws, so in that case any non-empty
     * served Versions counts as different.
     */
    private String getVersionName(){
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The positive button opens the url with ACTION_VIEW, and the negative button only dismisses
     * the dialog.
     */
    private void showUpdateDialog(String content, final String url){
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("发现新版本")
                .setMessage(content)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 搜索歌曲，最多 searchTotal 条；请求在新线程中进行。
     */
    private void search(){
        // Trimmed, so a keyword made only of spaces counts as empty and returns before any thread
        // starts.
        final String keyword = searchText.getText().toString().trim();
        if (keyword.equals("")) {
            AndroidUtils.showToast("请输入歌名或歌手！");
            return;
        }
        // Read on the UI thread before the worker starts, and spliced into the n query parameter
        // as the stored text.
        final String total = PreferenceUtils.getString("Set", "searchTotal", "50");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Only the keyword is URL-encoded, as UTF-8.
                    URL url = new URL("https://c.y.qq.com/soso/fcgi-bin/client_search_cp?format=json&n=" + total
                            + "&w=" + URLEncoder.encode(keyword, "UTF-8"));//搜索API
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // Lines are joined without separators. This does not harm JSON, because line
                    // breaks can only sit between tokens.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    // The reply must have the shape data.song.list as an array. A missing key or a
                    // wrong type throws JSONException, which reaches the catch below and leaves
                    // the current list untouched.
                    JSONArray list = new JSONObject(response.toString()).getJSONObject("data")
                            .getJSONObject("song").getJSONArray("list");
                    final List<Song> found = new ArrayList<Song>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        // Each row keeps only the first singer's name and uses albummid as the
                        // cover id. The download URL is built from songmid, so songmid
                        // 0021rs8c3Ddvb6 gives a URL ending in M5000021rs8c3Ddvb6.mp3.
                        found.add(new Song(item.getString("songname"),
                                item.getJSONArray("singer").getJSONObject(0).getString("name"),
                                item.getString("albummid"),
                                "https://ws.stream.qqmusic.qq.com/M500" + item.getString("songmid") + ".mp3"));//歌曲下载API
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The shared list is only changed here, on the UI thread, and
                            // notifyDataSetChanged follows immediately, so the ListView is always
                            // told about the change.
                            songs.clear();
                            songs.addAll(found);
                            songAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    // Network, HTTP and parse failures all end here. The toast is posted to the UI
                    // thread because showToast must run there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.showToast("搜索失败，请检查网络！");
                        }
                    });
                } finally {
                    // connection stays null when the URL or openConnection threw, so the guard
                    // avoids a NullPointerException.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 按设置的下载方式下载，并记入历史记录。
     */
    private void download(Song song){
        // songPath is a fragment with a leading and a trailing slash. The system branch
        // concatenates it directly between the storage root and the file name, so /Music/ gives
        // <root>/Music/<title>.mp3.
        String songPath = PreferenceUtils.getString("Set", "songPath", "/音乐侠/歌曲/");
        String type = PreferenceUtils.getString("Set", "downLoadType", "系统");
        // History is keyed by the song URL and written before any branch runs. It is therefore
        // recorded even when the external-app branch fails to start.
        HistoryStore.saveTime(song.getUrl());
        // Any downLoadType other than the two values tested first, including the default 系统, goes
        // through the platform DownloadManager.
        if (type.equals("自带")) {
            // The built-in downloader is configured through chained setters and started by show().
            // The file name passed here is only the .mp3 suffix.
            Downloader.getInstance()
                    .setContext(this)
                    .setTitle(song.getTitle())
                    .setUrl(song.getUrl())
                    .setDirectory(songPath)
                    .setFileName(".mp3")
                    .show();
        } else if (type.equals("ADM")) {
            // Setting the package restricts the intent to that one app. When the app is absent,
            // startActivity throws ActivityNotFoundException, which the catch turns into a toast.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(song.getUrl()));
                intent.setPackage("com.dv.adm");
                startActivity(intent);
            } catch (Exception e) {
                AndroidUtils.showToast("未安装ADM或已冻结！");
            }
        } else {
            // The title is used verbatim as the file name.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + songPath + song.getTitle() + ".mp3");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(song.getUrl()));
            request.setTitle(song.getTitle());
            // The notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(file));
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            AndroidUtils.showToast("开始下载：" + song.getTitle());
        }
    }

    private void showThemeDialog(){
        // The click index maps straight into this array, so its order matters: index 3 is 水鸭绿 and
        // index 5 is 深空黑.
        final String[] themes = new String[]{"默认", "哔哩粉", "谷歌蓝", "水鸭绿", "质感灰", "深空黑"};
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("选择主题")
                .setItems(themes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 深空黑 changes only appTheme and leaves the previous zt stored. A light
                        // choice sets both keys.
                        if (themes[which].equals("深空黑")) {
                            PreferenceUtils.putString("Set", "appTheme", "深空黑");
                        } else {
                            PreferenceUtils.putString("Set", "appTheme", "今夜白");
                            PreferenceUtils.putString("Set", "zt", themes[which]);
                        }
                        // Themes are applied in onCreate before setContentView, so the activity
                        // must be recreated for the new style to show.
                        recreate();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView for the theme to apply.
        applyTheme();

        setContentView(R.layout.activity_main);

        searchText = findViewById(R.id.searchText);
        searchButton = findViewById(R.id.searchButton);
        songList = findViewById(R.id.songList);

        // The adapter gets the same songs list that search later refills.
        songAdapter = new SongAdapter(this, R.layout.item_song, songs);
        songList.setAdapter(songAdapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes songs directly, which holds because no header views are added
                // to this list.
                download(songs.get(i));
            }
        });

        // Requested last, after the views exist, because the callback may finish this activity or
        // show a dialog over it.
        loadConfig();
    }

    //菜单项：打开对应界面
    private void addScreen(Menu menu, String title, final Class<?> screen){
        // Items are added by title with no id, so each click is handled by the item's own
        // listener, and returning true consumes it.
        menu.add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(MainActivity.this, screen));
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        menu.add("主题").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showThemeDialog();
                return true;
            }
        });
        addScreen(menu, "历史记录", HistoryActivity.class);
        addScreen(menu, "设置", SettingActivity.class);
        addScreen(menu, "关于", AboutActivity.class);
        // The items are added before the superclass call, whose return value decides whether the
        // menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
