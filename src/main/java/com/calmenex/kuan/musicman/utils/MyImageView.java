/*
 * An ImageView that can load its picture from a URL and, when the itemPictureType setting is on,
 * measures itself square and draws its image as a circle. setImageURL fetches and decodes on a new
 * thread and posts the result to a Handler, which sets the bitmap or shows a toast on the
 * handler's thread. onMeasure computes the radius that onDraw then uses for the circle's size and
 * the image's scaling.
 */
package com.calmenex.kuan.musicman.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyImageView extends ImageView {

    private Paint circlePaint;
    /**
     * Half the smaller measured side; it is set only in onMeasure, while the circle setting is on.
     */
    private int radius;//半径
    private float scale;//缩放

    public MyImageView(Context context) {super(context);}

    public MyImageView(Context context, AttributeSet attrs) {super(context, attrs);}

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}

    /**
     * Built with no Looper argument, so it binds to the thread that creates the view. Message what
     * 1 carries a bitmap, 2 means an IOException and 3 means a non-200 response.
     */
    private Handler handler = new Handler(){//UI线程操作区，否则闪退
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    setImageBitmap(bitmap);
                    break;
                case 2:
                    Toast.makeText(getContext(),"网络连接失败",Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(getContext(),"图片加载错误",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * A BitmapDrawable returns its own bitmap; any other drawable is drawn at its intrinsic size
     * onto a new ARGB_8888 bitmap.
     */
    private Bitmap toBitmap(Drawable d) {//将drawable转换为bitmap
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            return bd.getBitmap();
        }
        // 取 drawable 的长宽
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {//绘制到画布上
        if (PreferenceUtils.getBoolean("Set","itemPictureType",false)) {//根据用户设置设置图片类型
            circlePaint = new Paint();
            Drawable drawable = getDrawable();
            Bitmap bitmap = drawable == null ? null : toBitmap(drawable);
            if (bitmap == null) {//图片未载入或解码失败，无图可画
                return;
            }
            BitmapShader bitmapShader = new BitmapShader(bitmap,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);//以图片创建着色器
            // Scales the image so its shorter side equals the diameter: radius 50 and a 300x200
            // bitmap give 100/200 = 0.5, a 150x100 image whose left 100 pixels fill the circle.
            scale = (radius * 2.0f) / Math.min(bitmap.getHeight(),bitmap.getWidth());
            Matrix matrix = new Matrix();//变形矩阵，方便调整
            matrix.setScale(scale, scale);
            bitmapShader.setLocalMatrix(matrix);
            circlePaint.setShader(bitmapShader);
            // The circle is anchored at the view's top-left corner, and neither padding nor scale
            // type is applied.
            canvas.drawCircle(radius,radius,radius,circlePaint);
        }else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (PreferenceUtils.getBoolean("Set","itemPictureType",false)) {//根据用户设置更改尺寸规格
            // The view becomes a square of its smaller side; for example, 120x80 is measured as
            // 80x80 with radius 40.
            int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
            radius = width / 2;
            setMeasuredDimension(width, width);
        }
    }

    public void setImageURL(final String url) {//获取图片进行打包返回，与其他的的不同：方便直接从网络获取
        new Thread(){
            public void run() {
                BufferedInputStream in = null;
                try {
                    // Each call starts its own thread; the connect timeout is 10 seconds.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();//打开http连接
                    connection.setRequestMethod("GET");//设置连接参数
                    connection.setConnectTimeout(10 * 1000);
                    int code = connection.getResponseCode();//获取响应代码
                    // Any other status posts what 3 without reading the body.
                    if (code == 200) {//当且仅当200时正常
                        in = new BufferedInputStream(connection.getInputStream());//创建输入流
                        // decodeStream returns null for data it cannot decode, and that null is
                        // still posted as what 1; onDraw then draws no circle.
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);//解码流加载图片
                        Message msg = Message.obtain();
                        msg.obj = bitmap;
                        msg.what = 1;
                        handler.sendMessage(msg);//已打包信息返回handler
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);//返回错误
                } finally {
                    if (in != null) {//释放资源
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

}
