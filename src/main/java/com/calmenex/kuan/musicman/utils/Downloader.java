/*
 * Downloads one file from a URL to external storage on a background thread while a non-cancelable
 * dialog shows size, progress and outcome. A single shared instance is configured through chained
 * setters, then show() builds the dialog, starts the transfer and themes the dialog from
 * preferences. The worker reports through DownloadListener, and each callback switches to the UI
 * thread through the context, which must therefore be a MainActivity. The setters overwrite shared
 * fields, so each download must be fully configured right before its show() call.
 */
package com.calmenex.kuan.musicman.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmenex.kuan.musicman.MainActivity;
import com.calmenex.kuan.musicman.R;
import com.calmenex.kuan.musicman.listener.DownloadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {
    private static Downloader downloader;
    private String title;
    private Context context;
    private String url;
    private String directory;//保存路径
    private String fileName;//保存文件名


    private Downloader() {
    }//单例模式，防止new出多实例

    /**
     * Created on the first call; later calls return the same object, which still holds the
     * previous caller's settings.
     */
    public static Downloader getInstance() {//单例模式唯一实例
        if (downloader == null) {
            downloader = new Downloader();
        }
        return downloader;
    }

    /**
     * url, fileName and directory are passed in, but title is read from the field when the thread
     * runs. onFinish is called exactly once, from finally, even if the connection failed before
     * onStart.
     */
    private void startDownload(final String url, final String fileName, final String directory, final DownloadListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int size = 0;
                boolean finished = true;//下载过程中出现异常时为false
                BufferedOutputStream stream = null;
                InputStream in = null;
                try {
                    // The directory is appended to the storage root and then joined to the name
                    // with no separator added, so it must start and end with '/'.
                    String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + directory;//保存路径
                    // The target name is the title followed by fileName, with both kinds of slash
                    // replaced by '_'; for example, title "A/B" and ".mp3" give "A_B.mp3".
                    String fullFileName = (title + fileName).replace('/', '_').replace('\\', '_');//下载歌名
                    URL downloadUrl = new URL(url);//定向下载链接
                    URLConnection connection = downloadUrl.openConnection();//连接
                    connection.connect();
                    in = new BufferedInputStream(connection.getInputStream());//打开网络服务流
                    // The server's Content-Length as an int, or -1 when none is sent; it is passed
                    // to onStart and to every onProgress call.
                    size = connection.getContentLength();
                    listener.onStart(size);//可获取的大小
                    File fullFile = new File(fullPath);//保存文件夹
                    if (!fullFile.exists()) {
                        fullFile.mkdirs();//新建文件夹
                    }
                    stream = new BufferedOutputStream(new FileOutputStream(fullPath + fullFileName));//打开文件流
                    byte[] buffer = new byte[1024];
                    int length;
                    int total = 0;
                    while ((length = in.read(buffer)) != -1) {//准备直接写文件
                        stream.write(buffer, 0, length);
                        total += length;
                        // Progress fires once per read chunk of at most 1024 bytes, with the
                        // running byte count.
                        listener.onProgress(total, size);//获取下载进度
                    }
                } catch (Exception e) {
                    // Any failure while connecting, creating the folder or writing marks the
                    // download unfinished; nothing deletes the partial file.
                    finished = false;
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                        finished = false;//文件未能写完
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                    listener.onFinish(finished, size);
                }
            }
        }).start();
    }

    public Downloader setContext(Context context) {
        this.context = context;
        return this;
    }

    public Downloader setTitle(String title) {
        this.title = title;
        return this;
    }

    public Downloader setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Call this only after setContext, setTitle, setUrl, setDirectory and setFileName, because it
     * starts the download at once with the current field values.
     */
    public void show() {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.ym, null);
        final LinearLayout around = view.findViewById(R.id.ymLayout);
        final ProgressBar bar = view.findViewById(R.id.ymProgressBar);
        final TextView textTitle = view.findViewById(R.id.ymTitle);
        final TextView text = view.findViewById(R.id.textUp);
        final TextView btn = view.findViewById(R.id.btnStart);
        dialog.setView(view);
        dialog.setCancelable(false);
        textTitle.setText(title);
        text.setText("已下载：0MB/0MB\n" + "下载状态：准备下载");
        startDownload(url, fileName, directory, new DownloadListener() {
            public void onStart(final int size) {
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {//切换到UI线程更新界面
                        // Bytes are shown in MB to two decimals, rounded half-up; for example,
                        // 1,572,864 bytes gives 1.50.
                        text.setText("已下载：0MB/" + new BigDecimal(size / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP) + "MB\n" + "下载状态：开始下载");
                    }
                });
            }

            public void onProgress(final int currentSize, final int totalSize) {
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        text.setText("已下载：" + new BigDecimal(currentSize / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP) + "MB/"
                                + new BigDecimal(totalSize / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP) + "MB\n" + "下载状态：正在下载");
                        // The percentage is truncated to an int, so 512 of 1024 bytes gives 50.
                        bar.setProgress((int) ((double) currentSize / totalSize * 100));
                    }
                });
            }

            public void onFinish(final boolean finished, final int size) {
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (!finished) {
                            text.setText("下载状态：下载失败");
                            btn.setText("完成");
                            AndroidUtils.showToast("下载失败！");
                            return;
                        }
                        // Both figures show size, which is the reported length rather than a count
                        // of bytes written.
                        text.setText("已下载：" + new BigDecimal(size / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP) + "MB/" + new BigDecimal(size / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP) + "MB\n" + "下载状态：完成下载");
                        btn.setText("完成");
                        AndroidUtils.showToast("下载完成！");
                    }
                });
            }
        });

        // The dark theme recolors the background and all text; otherwise only the button color
        // follows the accent name, and 谷歌蓝 or an unrecognized name keeps the layout's color.
        String appTheme = PreferenceUtils.getString("Set", "appTheme", "今夜白");//根据用户设置设置日夜间主体
        if (appTheme.equals("深空黑")) {
            around.setBackgroundColor(0xFF424242);
            textTitle.setTextColor(0xFFFAFAFA);
            text.setTextColor(0xFFE0E0E0);
            btn.setTextColor(0xFFE0E0E0);
        } else {
            String zt = PreferenceUtils.getString("Set", "zt", "默认");
            if (zt.equals("质感灰")) {
                btn.setTextColor(0xFF757575);
            } else if (zt.equals("水鸭绿")) {
                btn.setTextColor(0xFF009688);
            } else if (zt.equals("谷歌蓝")) {
                //谷歌蓝保持默认颜色
            } else if (zt.equals("哔哩粉")) {
                btn.setTextColor(0xFFEC407A);
            }
        }

        dialog.show();
        // Clicking only closes the dialog; the worker thread keeps running and its callbacks keep
        // updating the closed dialog's views. The toast appears only while the label reads 后台下载,
        // which the finish callbacks replace with 完成.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (btn.getText().toString().equals("后台下载")) {
                    AndroidUtils.showToast("后台下载！");//提供可取消功能，自动到后台下载
                }
                dialog.dismiss();
            }
        });
    }

    public Downloader setDirectory(String directory) {
        this.directory = directory;
        return this;
    }

    public Downloader setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
