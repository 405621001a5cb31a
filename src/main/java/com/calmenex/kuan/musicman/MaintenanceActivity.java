/*
 * Shows a maintenance screen whose single button tries to open a QQ group card through a
 * custom-scheme link, and shows a toast instead when the launch fails.
 */
package com.calmenex.kuan.musicman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calmenex.kuan.musicman.utils.AndroidUtils;

public class MaintenanceActivity extends Activity {
    private Button qqButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintenance);

        qqButton = findViewById(R.id.maintenanceQqButton);
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the launch, including the lack of an app that handles the
                // link, is caught and reported as a toast rather than closing the screen.
                try {
                    Uri groupQQ = Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=987654321&card_type=group&source=qrcode");
                    startActivity(new Intent(Intent.ACTION_VIEW, groupQQ));
                } catch (Exception e) {
                    AndroidUtils.showToast("未安装或已冻结QQ！");
                }
            }
        });
    }
}
