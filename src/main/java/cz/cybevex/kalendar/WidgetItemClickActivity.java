/*
 * Opened from a widget item: it forwards the tapped item's URI as a VIEW intent and then closes
 * itself without animation. Links using the poznamky or ukoly scheme go to the matching external
 * app package, and any other URI opens this app's MainActivity.
 */
package cz.cybevex.kalendar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class WidgetItemClickActivity extends Activity {
    private static final String NOTES_PACKAGE = "cz.cybevex.poznamky";
    private static final String TASKS_PACKAGE = "cz.cybevex.taskmanager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent() != null ? getIntent().getData() : null;
        if (uri != null) {
            String scheme = uri.getScheme() != null ? uri.getScheme() : "";
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);

            if ("poznamky".equals(scheme)) {
                intent.setPackage(NOTES_PACKAGE);
            } else if ("ukoly".equals(scheme)) {
                intent.setPackage(TASKS_PACKAGE);
            } else {
                intent.setClass(this, MainActivity.class);
                intent.setPackage(getPackageName());
            }

            // If no app can handle the intent or the start fails, the exception is ignored and the
            // activity still finishes.
            try {
                startActivity(intent);
            } catch (Exception ignored) {}
        }

        finish();
        // API 34 and later use the per-activity transition override; older versions use the
        // deprecated call in legacyNoTransition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
            return;
        }
        legacyNoTransition();
    }

    @SuppressWarnings("deprecation")
    private void legacyNoTransition() {
        overridePendingTransition(0, 0);
    }
}
