/*
 * Test helper that plays the JavaScript caller. Its static methods reach the live module and the
 * activity's React root. An instance serves as the Promise and keeps the last resolved value or
 * rejection code in public fields for the assertions.
 */
package com.garmenix.hackenaiapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.garmenix.hackenaiapp.autofillservice.AutofillModule;

import org.robolectric.RuntimeEnvironment;

/** Does the JS side's part in tests: reads launch options, calls AutofillModule through the app's React context. */
public class JsSide implements Promise {
    /**
     * Stays null until resolve is called, and tests read null as a promise that is still pending.
     */
    public Object resolved;
    public String rejected;

    public static AutofillModule module() {
        // Goes through the application's React host to its current context, so a context must
        // already exist; the tests set up an activity first.
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule(AutofillModule.class);
    }

    public static ReactRootView rootView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the first child of the content view, which the tests treat as the React root the
        // activity attached.
        return (ReactRootView) content.getChildAt(0);
    }

    public static Bundle launchOptions(Activity activity) {
        return rootView(activity).getAppProperties();
    }

    /**
     * Builds the map that sendEntry receives: three strings plus the isAccessibility flag.
     */
    public static WritableMap entry(String username, String password, String entryPath, boolean isAccessibility) {
        WritableMap entry = Arguments.createMap();
        entry.putString("username", username);
        entry.putString("password", password);
        entry.putString("entryPath", entryPath);
        entry.putBoolean("isAccessibility", isAccessibility);
        return entry;
    }

    @Override
    public void resolve(Object value) {
        resolved = value;
    }

    @Override
    public void reject(String code, String message) {
        rejected = code;
    }

    @Override
    public void reject(Throwable throwable) {
        rejected = throwable.toString();
    }
}
