/*
 * Shows a settings screen whose values live in the "Set" preference group, read and written
 * through PreferenceUtils. onCreate chooses a style from the "appTheme" and "zt" keys before
 * inflating the layout. It then binds the views, recolors the text, fills each row from stored
 * values and finally attaches listeners. Check boxes write their boolean key on every toggle,
 * while the path, count, download type and item style rows open dialogs that save the choice and
 * update the row's text at once. The fallback values for missing keys appear both in
 * loadSettingValues and in the dialogs, so a change to one must be repeated in the other.
 */
package com.calmenex.kuan.musicman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmenex.kuan.musicman.utils.PreferenceUtils;

/**
 * 设置 Activity
 */
public class SettingActivity extends Activity {

    /**
     * Recolored by applyTheme: titleText, subtitleText and sectionHeaderText take the computed
     * text color, while the nine optionLabel fields change only when the theme is not "今夜白".
     */
    private TextView titleText;
    private TextView subtitleText;
    private TextView sectionHeaderText;
    private TextView optionLabelOne;
    private TextView optionLabelTwo;
    private TextView optionLabelThree;
    private TextView optionLabelFour;
    /**
     * songPathText, downloadTypeText, lrcPathText, searchTotalText and itemStyleText show current
     * stored values; loadSettingValues fills them and each dialog rewrites its own text after
     * saving.
     */
    private TextView songPathText;
    private TextView optionLabelFive;
    private TextView downloadTypeText;
    private TextView lrcPathText;
    private TextView searchTotalText;
    private TextView itemStyleText;
    private TextView optionLabelSix;
    private TextView optionLabelSeven;
    private TextView optionLabelEight;
    private TextView optionLabelNine;
    /**
     * Each check box mirrors one boolean key in "Set" and writes it back whenever its state
     * changes.
     */
    private CheckBox sentenceCheckBox;
    private CheckBox updateCheckBox;
    private CheckBox itemPictureCheckBox;
    private CheckBox abroadCheckBox;
    /**
     * Clickable rows that open the input or choice dialogs; headerLayout is only recolored by
     * applyTheme.
     */
    private LinearLayout lrcPathLayout;
    private LinearLayout songPathLayout;
    private LinearLayout searchTotalLayout;
    private LinearLayout downloadTypeLayout;
    private RelativeLayout headerLayout;
    private LinearLayout itemStyleLayout;

    /**
     * 应用主题（根据用户设置的颜色主题）
     */
    private void applyTheme() {
        // This is the fallback when the accent key is "默认" or any name not listed below.
        int textColor = 0xFFFF4081;
        // An unset "appTheme" counts as "今夜白", so the accent branch is taken by default. For
        // example, "zt" = "水鸭绿" yields 0xFF009688 for the three title texts.
        if (PreferenceUtils.getString("Set", "appTheme", "今夜白").equals("今夜白")) {
            String zt = PreferenceUtils.getString("Set", "zt", "默认");
            if (zt.equals("质感灰")) {
                textColor = 0xFF757575;
            } else if (zt.equals("水鸭绿")) {
                textColor = 0xFF009688;
            } else if (zt.equals("谷歌蓝")) {
                textColor = 0xFF2196F3;
            } else if (zt.equals("哔哩粉")) {
                textColor = 0xFFEC407A;
            }
        } else {
            // 非今夜白主题
            textColor = Color.WHITE;
            // In the non-"今夜白" theme the header gets a dark gray background and every option label
            // gets light gray, while the title texts below become white.
            headerLayout.setBackgroundColor(0xFF424242);
            optionLabelOne.setTextColor(0xFFE0E0E0);
            optionLabelTwo.setTextColor(0xFFE0E0E0);
            optionLabelThree.setTextColor(0xFFE0E0E0);
            optionLabelFour.setTextColor(0xFFE0E0E0);
            optionLabelSeven.setTextColor(0xFFE0E0E0);
            optionLabelSix.setTextColor(0xFFE0E0E0);
            optionLabelEight.setTextColor(0xFFE0E0E0);
            optionLabelFive.setTextColor(0xFFE0E0E0);
            optionLabelNine.setTextColor(0xFFE0E0E0);
        }

        // Runs in both branches and needs the views already bound, so applyTheme must come after
        // the findViewById calls in onCreate.
        titleText.setTextColor(textColor);
        sectionHeaderText.setTextColor(textColor);
        subtitleText.setTextColor(textColor);
    }

    /**
     * 根据用户设置应用主题样式
     */
    private void applyThemeResource() {
        // Uses the same key test as applyTheme, so the style and the text colors agree. "哔哩粉" maps
        // to the base AppTheme_Setting, and any other accent name, including "默认", falls through
        // to AppTheme_Setting_Selected.
        if (PreferenceUtils.getString("Set", "appTheme", "今夜白").equals("今夜白")) {
            String zt = PreferenceUtils.getString("Set", "zt", "默认");
            if (zt.equals("质感灰")) {
                setTheme(R.style.AppTheme_Setting_Gray);
            } else if (zt.equals("水鸭绿")) {
                setTheme(R.style.AppTheme_Setting_Green);
            } else if (zt.equals("谷歌蓝")) {
                setTheme(R.style.AppTheme_Setting_Blue);
            } else if (zt.equals("哔哩粉")) {
                setTheme(R.style.AppTheme_Setting);
            } else {
                setTheme(R.style.AppTheme_Setting_Selected);
            }
        } else {
            // Every theme other than "今夜白" shares this one style, whatever "zt" holds.
            setTheme(R.style.AppTheme_Setting_Black);
        }
    }

    /**
     * 加载设置项的值
     */
    private void loadSettingValues() {
        // 歌曲路径
        songPathText.setText(PreferenceUtils.getString("Set", "songPath", "/音乐侠/歌曲/"));
        // 歌词路径
        lrcPathText.setText(PreferenceUtils.getString("Set", "lrcPath", "/音乐侠/歌词/"));
        // 搜索结果条数
        searchTotalText.setText(PreferenceUtils.getString("Set", "searchTotal", "50") + "条");
        // 软件更新开关
        updateCheckBox.setChecked(PreferenceUtils.getBoolean("Set", "upDate", true));
        // sentence开关
        sentenceCheckBox.setChecked(PreferenceUtils.getBoolean("Set", "sentence", true));
        // itemPicture开关
        itemPictureCheckBox.setChecked(PreferenceUtils.getBoolean("Set", "isLoadItemPicture", true));
        // abroad开关
        abroadCheckBox.setChecked(PreferenceUtils.getBoolean("Set", "abroad", false));

        // 下载方式
        downloadTypeText.setText("当前下载方式：" + PreferenceUtils.getString("Set", "downLoadType", "系统") + "下载器");
        // item样式
        String itemStyle = PreferenceUtils.getBoolean("Set", "itemPictureType", false) ? "圆形" : "矩形";
        // A true "itemPictureType" shows "圆形" and false shows "矩形", the same mapping
        // setupItemStyleClick writes.
        itemStyleText.setText("当前样式：" + itemStyle);
    }

    /**
     * 为各设置项设置点击监听器
     */
    private void setupListeners() {
        // 软件更新开关
        updateCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves immediately with no confirmation; the stored value is what
                // loadSettingValues shows on the next visit.
                PreferenceUtils.putBoolean("Set", "upDate", isChecked);
            }
        });

        // sentence开关
        sentenceCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putBoolean("Set", "sentence", isChecked);
            }
        });

        // itemPicture开关
        itemPictureCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putBoolean("Set", "isLoadItemPicture", isChecked);
            }
        });

        // abroad开关
        abroadCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putBoolean("Set", "abroad", isChecked);
            }
        });

        // 歌曲路径设置
        songPathLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint only tells the user that empty input means the default; the reset
                // itself happens in the positive button of showPathInputDialog.
                showPathInputDialog("歌曲路径", "空为默认路径", 1);
            }
        });

        // 歌词路径设置
        lrcPathLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPathInputDialog("歌词路径", "空为默认路径", 2);
            }
        });

        // 搜索结果条数
        searchTotalLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 3 also switches the input field to a numeric keyboard.
                showPathInputDialog("搜索结果条数", "空为默认条数", 3);
            }
        });

        // 下载方式选择
        downloadTypeLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current setting is not passed in; the dialog reads nothing before it opens.
                showDownloadTypeDialog();
            }
        });
    }

    /**
     * 显示下载方式选择对话框（系统/ADM/自带）
     */
    public void showDownloadTypeDialog() {
        final String[] types = new String[]{"系统", "ADM", "自带"};

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle("选择下载方式");
        // A checkedItem of -1 leaves no item preselected. Picking an item saves and closes at
        // once, and there is no OK button.
        builder.setSingleChoiceItems(types, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String type;
                // which is the index into types, so the cases must follow the array order; for
                // example, 1 gives "ADM".
                switch (which) {
                    case 0:
                        type = "系统";
                        break;
                    case 1:
                        type = "ADM";
                        break;
                    case 2:
                        type = "自带";
                        break;
                    default:
                        type = "系统";
                }
                // 保存选择并更新显示
                PreferenceUtils.putString("Set", "downLoadType", type);
                // Rebuilds the text by reading the key back, in the same format as
                // loadSettingValues. For example, "当前下载方式：" + "ADM" + "下载器" gives "当前下载方式：ADM下载器".
                downloadTypeText.setText("当前下载方式：" + PreferenceUtils.getString("Set", "downLoadType", "系统") + "下载器");
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 显示路径输入对话框
     *
     * @param title    对话框标题
     * @param hint     输入框提示文字
     * @param pathType 路径类型（1-歌曲路径，2-歌词路径，3-搜索结果条数）
     */
    public void showPathInputDialog(String title, String hint, final int pathType) {
        // pathInput is captured by the button listener and is also configured after show(); both
        // act on the same view.
        View dialogView = LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_set_path, null);
        final EditText pathInput = dialogView.findViewById(R.id.path);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed, so input of only spaces counts as empty and restores the default. For
                // example, " 30 " is stored as "30" and shown as "30条".
                String userInput = pathInput.getText().toString().trim();

                if (userInput.equals("") || userInput == null) {
                    // 用户未输入，使用默认值
                    switch (pathType) {
                        // These defaults must match the getString defaults in loadSettingValues. A
                        // pathType outside 1–3 matches no case, so the dialog closes without
                        // saving.
                        case 1:
                            PreferenceUtils.putString("Set", "songPath", "/音乐侠/歌曲/");
                            songPathText.setText("/音乐侠/歌曲/");
                            break;
                        case 2:
                            PreferenceUtils.putString("Set", "lrcPath", "/音乐侠/歌词/");
                            lrcPathText.setText("/音乐侠/歌词/");
                            break;
                        case 3:
                            PreferenceUtils.putString("Set", "searchTotal", "50");
                            searchTotalText.setText("50条");
                            break;
                    }
                } else {
                    // 使用用户输入的值
                    switch (pathType) {
                        case 1:
                            PreferenceUtils.putString("Set", "songPath", userInput);
                            songPathText.setText(userInput);
                            break;
                        case 2:
                            PreferenceUtils.putString("Set", "lrcPath", userInput);
                            lrcPathText.setText(userInput);
                            break;
                        case 3:
                            // Stored as the raw string and shown with the "条" suffix; only the
                            // input type set below steers entry toward digits.
                            PreferenceUtils.putString("Set", "searchTotal", userInput);
                            searchTotalText.setText(userInput + "条");
                            break;
                    }
                }
            }
        });
        // The hint and input type are applied after show(); they still take effect because they
        // change the EditText inside the dialog that is now showing.
        builder.show();

        // 设置提示文字
        pathInput.setHint(hint);
        // 搜索结果条数使用数字输入类型
        if (pathType == 3) {
            pathInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * 设置 item 样式点击（圆形/矩形）
     */
    public void setupItemStyleClick() {
        // This row's listener is attached here rather than in setupListeners, so onCreate has to
        // call both methods.
        itemStyleLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] types = new String[]{"矩形", "圆形"};

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("选择样式");
                // No item is preselected. Index 1 means circular and any other index means
                // rectangular, stored as the boolean "itemPictureType" that loadSettingValues
                // reads back.
                builder.setSingleChoiceItems(types, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String type;
                        boolean isCircular;
                        if (which == 1) {
                            type = "圆形";
                            isCircular = true;
                        } else {
                            type = "矩形";
                            isCircular = false;
                        }
                        // 保存选择并更新显示
                        PreferenceUtils.putBoolean("Set", "itemPictureType", isCircular);
                        itemStyleText.setText("当前样式：" + type);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * 初始化界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme has to run before setContentView so the inflated views use the chosen style;
        // views already inflated would not be restyled.
        applyThemeResource();
        setContentView(R.layout.activity_setting);

        // 初始化视图组件
        titleText = findViewById(R.id.dialog_message);
        subtitleText = findViewById(R.id.subtitle);
        sectionHeaderText = findViewById(R.id.section_header);
        optionLabelOne = findViewById(R.id.option_label_one);
        optionLabelTwo = findViewById(R.id.option_label_two);
        optionLabelThree = findViewById(R.id.option_label_three);
        optionLabelFour = findViewById(R.id.option_label_four);
        songPathText = findViewById(R.id.path_text);
        optionLabelFive = findViewById(R.id.option_label_five);
        downloadTypeText = findViewById(R.id.type_text);
        lrcPathText = findViewById(R.id.lrc_path_text);
        searchTotalText = findViewById(R.id.total_text);
        optionLabelSeven = findViewById(R.id.option_label_seven);
        optionLabelSix = findViewById(R.id.option_label_six);
        optionLabelEight = findViewById(R.id.option_label_eight);
        optionLabelNine = findViewById(R.id.style_label_nine);
        itemStyleText = findViewById(R.id.style_text);
        updateCheckBox = findViewById(R.id.update_check_box);
        sentenceCheckBox = findViewById(R.id.sentence_check_box);
        itemPictureCheckBox = findViewById(R.id.item_picture_check_box);
        abroadCheckBox = findViewById(R.id.abroad_check_box);

        // 初始化布局容器
        songPathLayout = findViewById(R.id.path_setting);
        lrcPathLayout = findViewById(R.id.lrc_path_setting);
        searchTotalLayout = findViewById(R.id.total_setting);
        downloadTypeLayout = findViewById(R.id.type_setting);
        headerLayout = findViewById(R.id.listview_header);
        itemStyleLayout = findViewById(R.id.style_setting);

        // 启用ActionBar返回按钮
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // 应用主题并加载设置
        applyTheme();
        // Values are loaded before any listener is attached, so the initial setChecked calls reach
        // no listener and write nothing back.
        loadSettingValues();
        setupListeners();
        // Leaving out either of the last two calls would leave the corresponding rows without
        // click handling.
        setupItemStyleClick();
    }

    /**
     * 处理ActionBar返回按钮点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item finishes the activity, not only the Home button; the super call still
        // supplies the returned result.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
