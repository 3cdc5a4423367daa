/*
 * Registers the alarm and widget native modules with React Native, creating a fresh instance of
 * each for the React context that asks for them.
 */
package cz.cybevex.kalendar;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/** Hands the app's native modules to React Native. */
public class KalendarPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new AlarmModule(reactContext), new WidgetModule(reactContext));
    }
}
