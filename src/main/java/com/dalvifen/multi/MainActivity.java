/*
 * Builds the home screen in code: a switch bound to the saved keep-alive state and a status line.
 * Turning the switch on first asks for the notification permission on new releases, then hands the
 * new state to KeepService.setEnabled and redraws the status. onResume redraws it too, so
 * returning to the screen shows whether the service runs and its last error.
 */
package com.dalvifen.multi;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** 首页：保活开关和一行服务状态。R 里没有布局和 id，界面用代码搭。 */
public class MainActivity extends Activity {

    private TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels; for example, density 2.0 gives 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        Switch keep = new Switch(this);
        keep.setText("账号保活");
        // The state is set before the listener is attached, so restoring it does not call
        // setEnabled.
        keep.setChecked(KeepService.isEnabled(this));
        keep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean on) {
                // Android 13 起要有通知权限，前台通知才显示
                if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                // Runs without waiting for the permission answer, so the service starts even if
                // the user denies it.
                KeepService.setEnabled(MainActivity.this, on);
                refresh();
            }
        });
        status = new TextView(this);
        root.addView(keep);
        root.addView(status);
        setContentView(root);
    }

    @Override protected void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        String s = KeepService.isRunning() ? "保活服务运行中" : "保活服务未运行";
        // lastError is read with isEmpty, so it must never be null.
        if (!KeepService.lastError.isEmpty()) s += "\n" + KeepService.lastError;
        status.setText(s);
    }
}
