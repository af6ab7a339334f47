/*
 * Robolectric tests of AutofillModule, called the way JS would call it through JsSide. The
 * module's constants and system status must follow AutofillManager. Opening the autofill settings
 * screen must resolve from the activity result. Cancel and openMainApp must finish the autofill
 * screen, and calls made with no resumed activity must be rejected. Each test first sets up an
 * activity, because the module is reached through the live React context.
 */
package com.garmenix.hackenaiapp.autofillservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.autofill.AutofillManager;
import android.view.autofill.IAutoFillManager;

import com.android.internal.os.IResultReceiver;
import com.garmenix.hackenaiapp.JsSide;
import com.garmenix.hackenaiapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAutofillManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutofillModuleTest {
    /**
     * The application's AutofillManager; the tests change its shadow flags and replace its
     * mService to control what the module reports.
     */
    private final AutofillManager autofillManager = RuntimeEnvironment.getApplication().getSystemService(AutofillManager.class);

    @Test
    public void autofillSupportAndStatusFollowTheSystem() throws Exception {
        // An activity is set up first so that the React context, and with it the module, exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAutofillManager shadow = Shadow.extract(autofillManager);
        // Runs once with the system answering yes and once with no, so both the constant and the
        // status must follow each answer.
        for (boolean system : new boolean[] {true, false}) {
            shadow.setAutofillSupported(system);
            assertEquals(system, JsSide.module().getConstants().get("DEVICE_SUPPORTS_AUTOFILL"));

            // the system service answers whether this app's autofill service is the enabled one
            IAutoFillManager service = mock(IAutoFillManager.class);
            doAnswer(call -> {
                // Answers isServiceEnabled by sending 1 or 0 to the receiver given as the third
                // argument; the module must turn this into true or false.
                call.getArgument(2, IResultReceiver.class).send(system ? 1 : 0, null);
                return null;
            }).when(service).isServiceEnabled(anyInt(), anyString(), any());
            // Swaps the manager's internal service for the mock, so the status query is answered
            // inside the test.
            ReflectionHelpers.setField(autofillManager, "mService", service);
            JsSide js = new JsSide();
            JsSide.module().getAutoFillSystemStatus(js);
            assertEquals(system, js.resolved);
        }
    }

    @Test
    public void openAutoFillSystemSettingsResolvesWhenTheScreenReturns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsSide js = new JsSide();
        JsSide.module().openAutoFillSystemSettings(js);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, request.intent.getAction());
        assertEquals(Uri.parse("package:com.garmenix.hackenaiapp"), request.intent.getData());
        // Nothing resolves until the settings screen returns a result.
        assertNull(js.resolved);

        // RESULT_OK must resolve true, and the later RESULT_CANCELED must resolve false.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(true, js.resolved);

        // declining the selection screen leaves the service off
        JsSide declined = new JsSide();
        JsSide.module().openAutoFillSystemSettings(declined);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, declined.resolved);
    }

    @Test
    public void autofillWorksFromAndroidO() throws Exception {
        // Forces SDK_INT to O and reruns the first test's checks; opening settings must then not
        // reject.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        autofillSupportAndStatusFollowTheSystem();
        JsSide js = new JsSide();
        JsSide.module().openAutoFillSystemSettings(js);
        assertNull(js.rejected);
    }

    @Test
    public void cancelAndOpenMainAppFinishTheAutofillScreen() {
        AutofillActivity cancelled = Robolectric.buildActivity(AutofillActivity.class).setup().get();
        JsSide js = new JsSide();
        // Both calls act on whichever activity is current, so a new AutofillActivity is set up
        // before each of the two calls.
        JsSide.module().cancelAutofill(js);
        assertEquals(true, js.resolved);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        AutofillActivity left = Robolectric.buildActivity(AutofillActivity.class).setup().get();
        // openMainApp must finish the autofill screen and start MainActivity; its promise is not
        // checked.
        JsSide.module().openMainApp(new JsSide());
        assertTrue(left.isFinishing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void callsWithoutCurrentActivityAreRejected() {
        // create() alone never resumes the activity, so the module has no current activity.
        Robolectric.buildActivity(MainActivity.class).create();
        JsSide settings = new JsSide();
        JsSide.module().openAutoFillSystemSettings(settings);
        // The two calls reject in different ways: settings with the code 500, and cancel through
        // reject(Throwable) with a NullPointerException.
        assertEquals("500", settings.rejected);
        JsSide cancel = new JsSide();
        JsSide.module().cancelAutofill(cancel);
        assertTrue(cancel.rejected.startsWith("java.lang.NullPointerException"));
    }
}
