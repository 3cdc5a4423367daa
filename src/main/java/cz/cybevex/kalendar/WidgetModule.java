/*
 * Exposes three promise-based methods to React Native JavaScript under the name "WidgetModule".
 * They store or clear a token and PIN through SecureVault and refresh the widgets. Each method
 * resolves with null on success and rejects with a fixed error code that carries the caught
 * exception.
 */
package cz.cybevex.kalendar;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WidgetModule extends ReactContextBaseJavaModule {

    WidgetModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "WidgetModule";
    }

    @ReactMethod
    public void saveSecrets(String token, String pin, Promise promise) {
        try {
            // The token and PIN go to SecureVault.putAll; any exception rejects the promise with
            // SECURE_VAULT_FAILED.
            SecureVault.putAll(getReactApplicationContext(), token, pin);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("SECURE_VAULT_FAILED", e);
        }
    }

    @ReactMethod
    public void clearSecrets(Promise promise) {
        try {
            // Fails with the same SECURE_VAULT_FAILED code as saveSecrets.
            SecureVault.clear(getReactApplicationContext());
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("SECURE_VAULT_FAILED", e);
        }
    }

    @ReactMethod
    public void refreshWidgets(Promise promise) {
        try {
            // Zajistí naplánovanou obnovu widgetů na pozadí.
            WidgetRefreshScheduler.ensureScheduled(getReactApplicationContext());
            WidgetHelper.updateAllWidgets(getReactApplicationContext());
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("WIDGET_UPDATE_FAILED", e);
        }
    }
}
