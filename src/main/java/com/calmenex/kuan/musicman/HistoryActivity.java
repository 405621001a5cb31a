/*
 * Lists the keys held by HistoryStore, newest first by reversing the store's key order, and keeps
 * the on-screen list and the store in step. A tap copies an entry to the clipboard, a long press
 * deletes it from both the store and the list, and the overflow menu's 清空 item clears both after a
 * confirmation dialog. loadHistory creates historyAdapter, which every listener and the menu
 * action use, so it runs in onCreate before the listeners are bound.
 */
package com.calmenex.kuan.musicman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calmenex.kuan.musicman.utils.AndroidUtils;
import com.calmenex.kuan.musicman.utils.HistoryStore;
import com.calmenex.kuan.musicman.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class HistoryActivity extends Activity {
    private ListView historyList;

    private String[] historyArray;
    /**
     * historyItems is the mutable backing list of historyAdapter, so the adapter's remove and
     * clear change it. historyArray keeps the order as first loaded.
     */
    ArrayAdapter<String> historyAdapter;
    private List<String> historyItems;

    /**
     * Fills historyArray from the end backwards: with keys iterated as a, b, c the array becomes
     * [c, b, a]. Only the keys are shown; stored values are not used here.
     */
    private void loadHistory(){
        int i = HistoryStore.getAll().size();

        Set<String> keys = HistoryStore.getAll().keySet();

        historyArray = new String[i];

        // 倒序填入，最新的记录在前
        for (String key : keys) {
            historyArray[--i] = key;
        }


        // Copying the array into a new ArrayList matters because an adapter backed directly by
        // Arrays.asList is fixed-size. That adapter would throw UnsupportedOperationException on
        // the remove and clear calls elsewhere in this class.
        historyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, historyItems = new ArrayList<String>(Arrays.asList(historyArray)));
        historyList.setAdapter(historyAdapter);
    }

    //载入主题
    private void applyTheme(){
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

    private void bindLongClickDelete(){
        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The store entry is removed first, while the item is still at position i.
                // Removing from the adapter first would shift the list, so the second getItem(i)
                // would return the following entry.
                HistoryStore.remove(historyAdapter.getItem(i));
                historyAdapter.remove(historyAdapter.getItem(i));
                return true; //返回值决定是否继续触发ItemClick，已删除则不再触发
            }
        });
    }

    private void bindItemClick(){
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", historyAdapter.getItem(i));
                clipboardManager.setPrimaryClip(clipData);
                AndroidUtils.showToast("复制成功！");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyTheme();

        setContentView(R.layout.activity_history);

        historyList = findViewById(R.id.historyList);

        loadHistory();

        bindLongClickDelete();

        bindItemClick();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        menu.add("清空")
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
                        builder.setTitle("警告")
                                .setMessage("确定清空历史记录")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clears the store and then the adapter, so the saved
                                        // history and the visible list end up empty together.
                                        // Dismissing the dialog without pressing the button
                                        // changes neither.
                                        HistoryStore.clearAll();
                                        historyAdapter.clear();
                                    }
                                })
                                .show();
                        // Returning false leaves the item unconsumed, so the framework carries on
                        // with its normal menu dispatch.
                        return false;
                    }
                });

        return super.onCreateOptionsMenu(menu);
    }
}
