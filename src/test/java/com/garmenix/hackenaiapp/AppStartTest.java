/*
 * Robolectric tests of app start-up. The launcher intent must resolve to MainActivity inside
 * MainApplication. The activity must place a gesture-handler React root for the hackenaiapp module
 * in its content view. Lifecycle steps must then reach the JS side as ActivityStateChange events,
 * in order. A second test checks that a configuration change goes out as an app-wide broadcast
 * carrying the new configuration.
 */
package com.garmenix.hackenaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsReactRootAndTellsJsItsState() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, and this gives the first event, active.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ReactRootView root = JsSide.rootView(controller.get());
        assertTrue(root instanceof RNGestureHandlerEnabledRootView);
        assertEquals("hackenaiapp", root.getJSModuleName());

        // Pause and then stop must add inactive and then background. The events are read back from
        // log lines under the ReactNativeJS tag, so both the order and the exact text of each
        // message are compared.
        controller.pause().stop();
        assertEquals(Arrays.asList(
                "RCTDeviceEventEmitter.emit [ActivityStateChange, {event=active}]",
                "RCTDeviceEventEmitter.emit [ActivityStateChange, {event=inactive}]",
                "RCTDeviceEventEmitter.emit [ActivityStateChange, {event=background}]"),
                ShadowLog.getLogsForTag("ReactNativeJS").stream().map(log -> log.msg).collect(Collectors.toList()));
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The copy starts from the current configuration, so orientation is the only field that
        // differs.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        // get(0) takes the first broadcast the application sent, so any earlier broadcast during
        // setup would be read here instead.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        Configuration sent = broadcast.getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    }
}
