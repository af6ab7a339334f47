/*
 * Exposes autofill controls to JS as the native module "AutofillModule". It reports device support
 * as a constant and checks whether this app's service is enabled. It also opens the system picker
 * for the autofill service and settles the pending promise when that screen returns through the
 * activity result listener. sendEntry, cancelAutofill and openMainApp act on whichever activity is
 * current: they pass a chosen entry to the autofill activity or to the accessibility activity, or
 * they close the current one with a cancelled result.
 */
package com.garmenix.hackenaiapp.autofillservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.autofill.AutofillManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.garmenix.hackenaiapp.accessibilityservice.AccessibilityActivity;

import java.util.HashMap;
import java.util.Map;

public class AutofillModule extends ReactContextBaseJavaModule {

    private final static String TAG = "AutofillModule";

    /**
     * Promise of the latest openAutoFillSystemSettings call. The activity result listener settles
     * it when a result with AUTOFILL_REQ_CODE arrives. A second call made before the first returns
     * replaces the stored promise, so only the newest call gets the answer.
     */
    private Promise requestPermissionsPromise;

    /**
     * Request code that ties the settings screen's result back to requestPermissionsPromise.
     */
    private static final int AUTOFILL_REQ_CODE = 1236;


    public AutofillModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // The listener is registered once per module instance, so activity results from the host
        // activity reach it.
        reactContext.addActivityEventListener(requestPermissionsActivityEventListener);
    }


    @Override
    public String getName() {
        return "AutofillModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // The value is computed when constants are read. It is false below Android O, where
        // AutofillManager is unavailable, and also when the manager is missing or reports autofill
        // as unsupported.
        constants.put("DEVICE_SUPPORTS_AUTOFILL",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        getReactApplicationContext().getSystemService(AutofillManager.class) != null &&
                        getReactApplicationContext().getSystemService(AutofillManager.class).isAutofillSupported());
        return constants;
    }

    @ReactMethod
    public void getAutoFillSystemStatus(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager autofillManager = getReactApplicationContext().getSystemService(AutofillManager.class);
            if (autofillManager == null) {
                Log.d(TAG, "mAutofillManager == null");
                promise.reject("404", "Failed to init AutofillManager");
            } else {
                if (autofillManager.hasEnabledAutofillServices()) {
                    Log.d(TAG, "hasEnabledAutofillServices");
                    promise.resolve(true);
                } else {
                    promise.resolve(false);
                }
            }
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void openAutoFillSystemSettings(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                Log.d(TAG, "Auto fill - no activity");
                promise.reject("500", "Activity doesn't exist");
                return;
            }

            AutofillManager autofillManager = getReactApplicationContext().getSystemService(AutofillManager.class);

            if (autofillManager != null) {
                // The settings screen asks the user to select the service of the package named in
                // the data URI.
                Intent intent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE);
                intent.setData(Uri.parse("package:com.garmenix.hackenaiapp"));

                // The promise is stored before the screen starts, so the listener can resolve it:
                // true when the user accepts (RESULT_OK), false otherwise.
                this.requestPermissionsPromise = promise;
                currentActivity.startActivityForResult(intent, AUTOFILL_REQ_CODE);
            } else {
                promise.reject("404", "Autofill not supported");
            }
        } else {
            promise.reject("404", "Autofill not supported");
        }
    }


    @ReactMethod
    public void sendEntry(ReadableMap entry, Promise promise) {
        boolean isAccessibility = false;
        AutoFillEntry toSend = null;
        try {
            if (entry != null) {
                toSend = new AutoFillEntry(entry.getString("username"), entry.getString("password"), entry.getString("entryPath"));
                isAccessibility = entry.getBoolean("isAccessibility");
            }

            if (isAccessibility) {
                AccessibilityActivity activity = (AccessibilityActivity) getReactApplicationContext().getCurrentActivity();
                Log.d(TAG, "activity:" + activity);
                if (activity != null) {
                    activity.sendDataToAutofill(toSend);
                }
            } else {
                AutofillActivity activity = (AutofillActivity) getReactApplicationContext().getCurrentActivity();
                Log.d(TAG, "activity:" + activity);
                if (activity != null) {
                    activity.sendDataToAutofill(toSend);
                }
            }
            promise.resolve(true);
        } catch (Exception exception){
            promise.reject(exception);
        }
    }

    @ReactMethod
    public void cancelAutofill(Promise promise) {
        try {
            // With no current activity, setResult throws NullPointerException; the catch turns
            // that into a rejection.
            Activity activity = getReactApplicationContext().getCurrentActivity();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            promise.resolve(true);
        } catch (Exception e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void openMainApp(Promise promise) {
        try {
            // Closes the current screen as cancelled, then starts the package's launcher activity
            // from the application context.
            Activity activity = getReactApplicationContext().getCurrentActivity();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            Intent launchIntent = getReactApplicationContext().getPackageManager().getLaunchIntentForPackage("com.garmenix.hackenaiapp");
            if (launchIntent != null) {
                getReactApplicationContext().startActivity(launchIntent);//null pointer check in case package name was not found
            }
            promise.resolve(true);
        } catch (Exception e){
            promise.reject(e);
        }
    }

    /**
     * Resolves only results that carry AUTOFILL_REQ_CODE, and only while a promise is stored. All
     * other activity results pass through untouched.
     */
    private final ActivityEventListener requestPermissionsActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            if (requestCode == AUTOFILL_REQ_CODE && requestPermissionsPromise != null) {
                requestPermissionsPromise.resolve(resultCode == Activity.RESULT_OK);
            }
        }
    };
}
