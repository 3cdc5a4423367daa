package cz.cybevex.kalendar;

import com.facebook.react.ReactActivity;

/** The app's main screen: hosts the JS app and receives the kalendar:// deep links. */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "main";
    }
}
