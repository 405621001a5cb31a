/*
 * Shows an about screen whose rows open external contact pages, a feedback email, donation options
 * and up to three promotional entries configured in preferences. onCreate applies the saved theme
 * before inflating the layout, looks up every row, sends taps on the five contact rows to the
 * shared onClick switch, adds a long-press dialog on the donate row, and finally calls loadAds. Ad
 * visibility and label texts are read from the "Other" preference group during onCreate, so
 * changes to those take effect the next time the activity is created. Any action-bar item simply
 * closes the screen.
 */
package com.calmenex.kuan.musicman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmenex.kuan.musicman.utils.AndroidUtils;
import com.calmenex.kuan.musicman.utils.PreferenceUtils;

public class AboutActivity extends Activity implements View.OnClickListener {
	private LinearLayout coolapkLayout;
	private LinearLayout qqLayout;
	private LinearLayout donateLayout;
	private LinearLayout emailLayout;
	private LinearLayout qqGroupLayout;
	
	/**
	 * The ad panel container and its three rows; each row is paired with the TextView that
	 * receives its label from preferences.
	 */
	private LinearLayout adLayout;
	private LinearLayout ad1Layout;
	private TextView ad1Text;
	private LinearLayout ad2Layout;
	private TextView ad2Text;
	private LinearLayout ad3Layout;
	private TextView ad3Text;

    /**
     * A row is shown only when the master switch about_ad and its own switch are both true. For
     * example, about_ad=true with about_ad2=false shows the panel but leaves row two as the layout
     * defines it. The method only ever makes views visible and never hides them.
     */
    private void loadAds() {
        //检查广告是否允许出现
        boolean showAd = PreferenceUtils.getBoolean("Other", "about_ad", false);
        if (showAd == true) {
            adLayout.setVisibility(View.VISIBLE);
        }

        //载入广告一
        if (showAd == true) {
            if (PreferenceUtils.getBoolean("Other", "about_ad1", false) == true) {
                ad1Layout.setVisibility(View.VISIBLE);
                //设置文字
                ad1Text.setText(PreferenceUtils.getString("Other", "about_ad_con1", ""));
                //设置点击事件
                ad1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The target URL is read when the row is tapped, not when the listener is
                        // set, and falls back to the default page when about_ad_url1 is absent. A
                        // missing text key leaves the label blank.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceUtils.getString("Other", "about_ad_url1", "https://site.example/"))));
                    }
                });
            }
        }

        //载入广告二
        if (showAd == true) {
            if (PreferenceUtils.getBoolean("Other", "about_ad2", false) == true) {
                ad2Layout.setVisibility(View.VISIBLE);
                //设置文字
                ad2Text.setText(PreferenceUtils.getString("Other", "about_ad_con2", ""));
                //设置点击事件
                ad2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceUtils.getString("Other", "about_ad_url2", "https://site.example/"))));
                    }
                });
            }
        }

        //载入广告三
        if (showAd == true) {
            if (PreferenceUtils.getBoolean("Other", "about_ad3", false) == true) {
                ad3Layout.setVisibility(View.VISIBLE);
                //设置文字
                ad3Text.setText(PreferenceUtils.getString("Other", "about_ad_con3", ""));
                //设置点击事件
                ad3Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceUtils.getString("Other", "about_ad_url3", "https://site.example/"))));
                    }
                });
            }
        }

    }

    //载入主题
	private void applyTheme(){
		// This is a two-level choice. Any appTheme other than 今夜白 selects the GodBlack style
		// regardless of zt. Otherwise zt picks a colour variant, and unknown zt values fall back
		// to NightTheme, the same as 默认.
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

	@Override
	public void onClick(View view) {
		// Dispatches on the id of the tapped row. Only the five contact rows register this
		// listener, so taps on ad rows never reach here.
		switch (view.getId()){
			case R.id.coolapkLayout:
				Uri coolapk = Uri.parse("http://www.coolapk.com/u/100000");
				startActivity(new Intent(Intent.ACTION_VIEW, coolapk));
				break;
			case R.id.qqLayout:
				Uri qq = Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + "123456789");
				// A custom-scheme link throws ActivityNotFoundException when no installed app
				// handles it; catching it shows a toast instead of crashing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, qq));
				} catch (ActivityNotFoundException e) {
					AndroidUtils.showToast("未安装QQ或已冻结");
				}
				break;
			case R.id.emailLayout:
				Intent email = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the picker to apps that accept email-style sends.
				// createChooser shows the picker even when a default app is set.
				email.setType("message/rfc822");
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
				email.putExtra(Intent.EXTRA_SUBJECT, "Most of the problems concerning MusicMan");
				startActivity(Intent.createChooser(email, "Select email application."));
				break;
			case R.id.donateLayout:
				showDonateDialog();
				break;
			case R.id.qqGroupLayout:
				Uri groupQQ = Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=987654321&card_type=group&source=qrcode");
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, groupQQ));
				} catch (ActivityNotFoundException e) {
					AndroidUtils.showToast("未安装QQ或已冻结");
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setTheme must run before setContentView, because only views inflated afterwards pick up
		// the theme's attributes.
		applyTheme();

		setContentView(R.layout.activity_about);

		// Shows the up arrow; its press arrives in onOptionsItemSelected, which finishes the
		// activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		coolapkLayout = findViewById(R.id.coolapkLayout);
		qqLayout = findViewById(R.id.qqLayout);
		emailLayout = findViewById(R.id.emailLayout);
		donateLayout = findViewById(R.id.donateLayout);
		qqGroupLayout = findViewById(R.id.qqGroupLayout);

		adLayout = findViewById(R.id.AdPanel);
		ad1Layout = findViewById(R.id.Ad1Layout);
		ad1Text = findViewById(R.id.Ad1Text);
		ad2Layout = findViewById(R.id.Ad2Layout);
		ad2Text = findViewById(R.id.Ad2Text);
		ad3Layout = findViewById(R.id.Ad3Layout);
		ad3Text = findViewById(R.id.Ad3Text);

		coolapkLayout.setOnClickListener(this);
		qqLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		donateLayout.setOnClickListener(this);
		qqGroupLayout.setOnClickListener(this);

		donateLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// A long press shows the account details with one button for each, and each button
				// copies its value to the clipboard. This is separate from a plain tap, which
				// opens showDonateDialog.
				new AlertDialog.Builder(AboutActivity.this)
								.setTitle("查看")
								.setMessage("支付宝账号:donate@mail.example" + "\n" + "QQ账号:123456789")
								.setPositiveButton("复制支付宝", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
                                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            ClipData clipData = ClipData.newPlainText("text", "donate@mail.example");
                                            clipboardManager.setPrimaryClip(clipData);
                                            AndroidUtils.showToast("复制成功！");
										}
								})
								.setNegativeButton("复制QQ", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									ClipData clipData = ClipData.newPlainText("text", "123456789");
									clipboardManager.setPrimaryClip(clipData);
									AndroidUtils.showToast("复制成功！");
								}
								})
								.show();
				// 已处理长按，不再触发点击
				return true;
			}
		});
		
		//广告
		loadAds();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the up arrow included, closes the screen; the super call only supplies
		// the return value.
		finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers three choices in a single-choice list with nothing preselected (-1). Picking any item
	 * runs its action at once and then dismisses the dialog, so there is no confirm button.
	 */
	private void showDonateDialog(){
		AlertDialog.Builder donateDialog = new AlertDialog.Builder(this);
		donateDialog.setTitle("捐赠");
		donateDialog.setSingleChoiceItems(new String[]{"支付宝", "QQ","领支付宝红包"}
				, -1
				, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
					if(which == 0){
						try{
							Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("alipays://platformapi/startapp?saId=10000007&"
															+ "clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FPLACEHOLDER_QR_CODE%3F_s"
															+ "%3Dweb-other"));
							startActivity(intent);
						}catch (Exception e){
							AndroidUtils.showToast("未安装支付宝或已冻结");
						}
					}else if(which ==1){
						try{
							Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("mqqapi://forward/url?url_prefix=aHR0cHM6Ly9tcXEudGVucGF5LmNvbS92Mi9oeWJyaWQvd3d3L21vYmlsZV9xcS9wYXltZW50L2luZGV4LnNodG1sP193dj0xMDI3JmZyb209MTMmX3ZhY2Y9cXc=&version=1&src_type=web"));
							startActivity(intent);

							// The number is copied after startActivity inside the try, so the copy
							// happens only when the payment page could be opened.
							ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							ClipData clipData = ClipData.newPlainText("text", "123456789");
							clipboardManager.setPrimaryClip(clipData);
							AndroidUtils.showToast("QQ号已复制！");
						}catch (Exception e){
							AndroidUtils.showToast("未安装QQ或已冻结");
						}
					}else if (which == 2){
						// This option launches nothing; it only places the prepared message on the
						// clipboard for the user to paste elsewhere.
						ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clipData = ClipData.newPlainText("text", "支付宝发红包啦！人人可领，天天可领！长按复制此消息，打开支付宝领红包！PLACEHOLDER_CODE");
						clipboardManager.setPrimaryClip(clipData);
						AndroidUtils.showToast("口令复制成功！");
					}

				dialogInterface.dismiss();

				}
		});
		donateDialog.show();
	}
}
