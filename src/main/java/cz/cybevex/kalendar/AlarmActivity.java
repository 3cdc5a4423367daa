/*
 * Shows the full-screen alarm over the lock screen and lets the user stop or snooze it. readExtras
 * copies the launching intent's extras into fields, and bindUi puts them on screen and wires the
 * buttons. A later intent delivered to the same instance through onNewIntent repeats both steps.
 * Stop and snooze hand off to AlarmService and then close the screen. A broadcast with the
 * silenced action also closes it; its receiver is registered in onCreate and removed in onDestroy.
 */
package cz.cybevex.kalendar;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class AlarmActivity extends Activity {

    /**
     * These fields hold the current alarm after readExtras has applied defaults. The button
     * handlers read them at click time, so they act on the latest intent.
     */
    private String alarmId;
    private String title;
    private String body;
    private int eventId;
    private String dayKey;
    private int slot;

    /**
     * Closes the screen when the silenced action is broadcast. It is registered as not exported,
     * so other apps' broadcasts do not reach it.
     */
    private final BroadcastReceiver silencedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showOverLockscreen();
        setContentView(R.layout.activity_alarm);
        readExtras(getIntent());
        // Records this showing's id, time and lock state for getAlarmDiag. It needs alarmId, so it
        // must come after readExtras.
        AlarmDiag.markShown(this, alarmId);
        bindUi();
        ContextCompat.registerReceiver(
                this,
                silencedReceiver,
                new IntentFilter("cz.cybevex.kalendar.ALARM_SILENCED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, for example when onCreate
        // failed earlier. The error is swallowed so destruction can finish.
        try {
            unregisterReceiver(silencedReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest alarm before the fields and views are
        // refreshed.
        setIntent(intent);
        readExtras(intent);
        bindUi();
    }

    private void showOverLockscreen() {
        // These activity methods exist only from API 27. The window flags below are added on every
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
        hideSystemBars();
    }

    private void hideSystemBars() {
        try {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat insets =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            insets.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insets.hide(WindowInsetsCompat.Type.systemBars());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can return after a swipe, so they are hidden again each time the window regains
        // focus.
        if (hasFocus) hideSystemBars();
    }

    @Override
    public void onBackPressed() {
        // Alarm fullscreen must not be dismissed by back — use Stop or Snooze.
    }

    private boolean isDeviceLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }

    private void readExtras(Intent intent) {
        // A null intent keeps the previous values. A missing event_id becomes 0 and a missing slot
        // becomes 1. A null or empty title gets the default string, and a null body or day key
        // becomes "".
        if (intent == null) return;
        alarmId = intent.getStringExtra("alarm_id");
        title = intent.getStringExtra("title");
        body = intent.getStringExtra("body");
        eventId = intent.getIntExtra("event_id", 0);
        dayKey = intent.getStringExtra("day_key");
        slot = intent.getIntExtra("slot", 1);
        if (title == null || title.isEmpty()) {
            title = getString(R.string.alarm_default_title);
        }
        if (body == null) body = "";
        if (dayKey == null) dayKey = "";
    }

    private void bindUi() {
        TextView titleView = findViewById(R.id.alarm_title);
        TextView bodyView = findViewById(R.id.alarm_body);
        Button stop = findViewById(R.id.alarm_stop);
        Button snooze5 = findViewById(R.id.alarm_snooze_5);
        Button snooze10 = findViewById(R.id.alarm_snooze_10);

        titleView.setText(title);
        // An empty body hides its view instead of leaving a blank gap.
        if (body == null || body.isEmpty()) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(body);
        }

        stop.setOnClickListener(v -> {
            AlarmService.requestStop(this);
            openDayDeepLink();
            finish();
        });
        snooze5.setOnClickListener(v -> snooze(5));
        snooze10.setOnClickListener(v -> snooze(10));
    }

    /**
     * Sends the same keys readExtras reads, with defaults already applied, so the snoozed alarm
     * keeps its title, body, event and day.
     */
    private void snooze(int minutes) {
        Intent extras = new Intent();
        extras.putExtra("alarm_id", alarmId);
        extras.putExtra("title", title);
        extras.putExtra("body", body);
        extras.putExtra("event_id", eventId);
        extras.putExtra("day_key", dayKey);
        extras.putExtra("slot", slot);
        AlarmService.requestSnooze(this, extras, minutes);
        finish();
    }

    private void openDayDeepLink() {
        if (dayKey == null || dayKey.isEmpty()) return;
        if (isDeviceLocked()) return;
        try {
            String url = "kalendar://day?d=" + Uri.encode(dayKey);
            if (eventId > 0) url += "&event_id=" + eventId;
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
        } catch (Exception ignored) {
        }
    }
}
