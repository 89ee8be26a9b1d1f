/*
 * Shows a reminder dialog filled from the launching intent's "title" and "content" extras. Tapping
 * confirm cancels the AlarmManager alarm that was registered with the same request code and
 * AlarmReceiver intent, then closes the dialog.
 */
package cn.valrara.tangbang.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.valrara.tangbang.AlarmReceiver;
import cn.valrara.tangbang.R;

public class AlarmAlertDialogActivity extends Activity {

    /**
     * AlarmManager.cancel matches by PendingIntent equality, which ignores extras. An extra-less
     * AlarmReceiver intent with the same request code therefore targets the alarm that was
     * scheduled that way.
     */
    public void cancelAlarm(int requestCode) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, requestCode, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pendingIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_alert_layout);

        String content = getIntent().getStringExtra("content");
        String title = getIntent().getStringExtra("title");
        // A missing extra gives -1, and confirm then cancels whatever was registered with request
        // code -1.
        final int requestCode = getIntent().getIntExtra("request_code", -1);

        TextView titleTextView = (TextView) findViewById(R.id.alarm_title);
        // The title replaces the layout's text only when present, while the content is always set,
        // so a missing content extra shows an empty body.
        if (title != null) {
            titleTextView.setText(title);
        }
        TextView contentTextView = (TextView) findViewById(R.id.alarm_content);
        contentTextView.setText(content);
        Button confirmBtn = (Button) findViewById(R.id.alarm_confirm);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAlarm(requestCode);
                finish();
            }
        });
    }

}
