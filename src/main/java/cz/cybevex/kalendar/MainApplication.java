package cz.cybevex.kalendar;

import android.app.Application;

import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application {

    /** The app's own React packages, which the host loads beside its own. */
    public List<ReactPackage> getPackages() {
        return Collections.singletonList(new KalendarPackage());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmSyncScheduler.ensureScheduled(this);
    }
}
