package cz.cybevex.kalendar;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("APP " + app.getClass() + " " + WidgetHelper.tr(app, "widget_free_day"));
        try { System.out.println("WM " + WorkManager.getInstance(app)); } catch (Throwable t) { System.out.println("WM fail " + t); }
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        System.out.println("ACT " + a.findViewById(R.id.alarm_stop));
    }
}
