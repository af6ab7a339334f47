/*
 * Hosts the React Native screen that the autofill service opens, either to pick credentials for a
 * fill or to save values the user typed. onCreate reads the target field ids and any captured
 * username and password from the launching intent, and the React delegate then hands these to JS
 * as launch options. The lifecycle callbacks report active, inactive and background states to JS
 * as "ActivityStateChange" events. JS answers through the bridge module, which calls
 * sendDataToAutofill; that call turns the chosen entry into the authentication result and closes
 * the activity.
 */
package com.garmenix.hackenaiapp.autofillservice;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.util.Log;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garmenix.hackenaiapp.AutofillActivityCustomInterface;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import javax.annotation.Nullable;

public class AutofillActivity extends ReactActivity implements
        AutofillActivityCustomInterface {

    private static final String TAG = "HAIAutoFillServiceMA";
    /**
     * Launch options for the JS component. This stays null when the activity starts without an
     * intent, in which case JS gets no entryPath and no values.
     */
    private Bundle mInitialProps = null;

    /**
     * Target field ids from the fill request. sendDataToAutofill writes the username and password
     * into these fields. Both stay null when the activity was opened from a save request, because
     * that intent carries values, not ids.
     */
    private AutofillId usernameId = null;
    private AutofillId passId = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Extras must be read before super.onCreate, because the React delegate created there
        // calls getLaunchOptions for mInitialProps while it starts the JS app.
        Intent intent = getIntent();
        Log.d(TAG, "intent" + intent);
        if (intent != null) {
            usernameId = intent.getParcelableExtra(Util.HAI_EXTRA_USERNAME_NODE);
            passId = intent.getParcelableExtra(Util.HAI_EXTRA_PASS_NODE);
            mInitialProps = new Bundle();
            // entryPath is the web domain or app package that the service found. The key is always
            // put, so a missing extra reaches JS as a null value rather than as an absent key.
            mInitialProps.putString("entryPath", intent.getStringExtra(Util.HAI_EXTRA_ENTRY_PATH));
            CharSequence userStr = intent.getCharSequenceExtra(Util.HAI_EXTRA_USERNAME_VALUE);
            // The save values are only present on intents built by onSaveRequest. On a fill launch
            // both are null and their keys are left out, so the presence of toSaveUsername or
            // toSavePassword marks a save launch.
            if(userStr!=null){
                mInitialProps.putString("toSaveUsername", userStr.toString());
            }
            CharSequence passStr = intent.getCharSequenceExtra(Util.HAI_EXTRA_PASS_VALUE);
            if(passStr!=null){
                mInitialProps.putString("toSavePassword",passStr.toString());
            }

        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are re-sent as a broadcast named "onConfigurationChanged" that
        // carries the new Configuration, for any registered receiver.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    protected String getMainComponentName() {
        return "hackenaiapp";
    }


    // Uses a gesture-handler root view and passes the intent data to JS as launch options
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(AutofillActivity.this);
            }

            @Override
            protected Bundle getLaunchOptions() {
                return mInitialProps;
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // The React context is null while the JS instance is still loading; in that case the event
        // is dropped, not queued. The same holds for onPause and onStop.
        ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        WritableMap params = Arguments.createMap();
        params.putString("event", "active");
        if (reactContext != null) {
            getReactInstanceManager().getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("ActivityStateChange", params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        WritableMap params = Arguments.createMap();
        params.putString("event", "inactive");
        if (reactContext != null) {
            getReactInstanceManager().getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("ActivityStateChange", params);
        }
    }

    @Override
    public void onStop() {
        super.onStop();  // Always call the superclass method first
        ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        WritableMap params = Arguments.createMap();
        params.putString("event", "background");
        if (reactContext != null) {
            getReactInstanceManager().getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("ActivityStateChange", params);
        }
    }


    /**
     * Answers the locked dataset that the service offered. Both fields get the entry's text, shown
     * with a plain one-line list item layout. Returning RESULT_OK with the Dataset under
     * EXTRA_AUTHENTICATION_RESULT makes the framework fill the fields, while null data cancels.
     * finish always runs, so the activity closes after a single answer either way.
     */
    @Override
    public void sendDataToAutofill(@Nullable AutoFillEntry data) {
        if (data != null) {
            RemoteViews presentation = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
            Dataset dataset = new Dataset.Builder()
                    .setValue(this.usernameId, AutofillValue.forText(data.getUsername()), presentation)
                    .setValue(this.passId, AutofillValue.forText(data.getPassword()), presentation)
                    .build();
            Intent intent = new Intent();
            intent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
