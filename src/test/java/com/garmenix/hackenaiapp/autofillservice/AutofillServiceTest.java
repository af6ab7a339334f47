/*
 * Robolectric tests of HAIAutoFillService, fed mocked AssistStructure trees: a container node with
 * an optional web domain and EditText children whose username or password word sits in one of four
 * places. A fill request must return one dataset over the chosen username and password ids. That
 * dataset must be locked behind an authentication intent for AutofillActivity carrying the entry
 * path and both node ids, and the response must include save info requiring both ids. A save
 * request with both values opens AutofillActivity with them, and that activity turns the entry
 * from JS into the authentication result or cancels.
 */
package com.garmenix.hackenaiapp.autofillservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;

import com.garmenix.hackenaiapp.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutofillServiceTest {
    /**
     * Ids 20 and 21 match the ids the helpers give the username and password fields, so the ids in
     * a response can be compared with these constants.
     */
    private static final AutofillId USER = new AutofillId(20);
    private static final AutofillId PASS = new AutofillId(21);

    /**
     * Each test instance gets its own created service, and the helpers call its fill and save
     * methods directly.
     */
    private final HAIAutoFillService service = Robolectric.buildService(HAIAutoFillService.class).create().get();

    @Test
    public void fillRequestLocksLoginFormBehindAutofillActivity() {
        // Both fields carry autofill hints (level 3), and the container's web domain becomes the
        // entry path.
        FillResponse response = fill(container("example.com", field(20, 3, "username", null), field(21, 3, "password", null)));

        Dataset dataset = response.getDatasets().get(0);
        assertEquals(Arrays.asList(USER, PASS), dataset.getFieldIds());
        Intent auth = authIntent(response);
        assertEquals(AutofillActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("example.com", auth.getStringExtra(Util.HAI_EXTRA_ENTRY_PATH));
        assertEquals(USER, auth.getParcelableExtra(Util.HAI_EXTRA_USERNAME_NODE));
        assertEquals(PASS, auth.getParcelableExtra(Util.HAI_EXTRA_PASS_NODE));
        // Both ids must be required for saving, username first.
        assertArrayEquals(new AutofillId[] {USER, PASS}, response.getSaveInfo().getRequiredIds());
    }

    @Test
    public void fieldRules() {
        // autofill hints (3) beat hint text (2), which beats the resource id (1), which beats an EditText's text (0),
        // whichever comes first
        for (int level = 1; level <= 3; level++) {
            FillResponse response = fill(container(null,
                    field(10, level - 1, "password", null), field(11, level, "password", null),
                    field(20, level, "username", null), field(21, level - 1, "username", null)));
            assertEquals("level " + level, Arrays.asList(new AutofillId(20), new AutofillId(11)),
                    response.getDatasets().get(0).getFieldIds());
        }
        // The outer container's domain wins over the domain of the frame nested inside it.
        ViewNode nested = container("outer.example", field(20, 3, "username", null),
                container("frame.example", field(21, 3, "password", null)));
        assertEquals("outer.example", entryPath(fill(nested)));
        // With no web domain, the entry path falls back to the package of the activity component
        // set in contexts. The email-hinted field is accepted where a username field is needed.
        assertEquals("com.example.shop", entryPath(fill(container(null, field(20, 3, "email", null), field(21, 3, "password", null)))));
        // A lone username field makes the service pass a null response to onSuccess.
        assertNull(fill(container("example.com", field(20, 3, "username", null))));
    }

    @Test
    public void saveRequestOpensAutofillActivityWithValues() {
        // Hint-text fields here; the save intent carries each node's autofill value as text.
        Intent intent = saved(save(container("example.com", field(20, 2, "username", "alice"), field(21, 2, "password", "s3cret"))));
        assertEquals(AutofillActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("example.com", intent.getStringExtra(Util.HAI_EXTRA_ENTRY_PATH));
        assertEquals("alice", intent.getCharSequenceExtra(Util.HAI_EXTRA_USERNAME_VALUE).toString());
        assertEquals("s3cret", intent.getCharSequenceExtra(Util.HAI_EXTRA_PASS_VALUE).toString());

        // When either value is missing, saving ends with the no-argument onSuccess instead of an
        // IntentSender.
        verify(save(container("example.com", field(20, 2, "username", "alice"), field(21, 2, "password", null)))).onSuccess();
        verify(save(container("example.com", field(21, 2, "password", "s3cret")))).onSuccess();
    }

    @Test
    public void autofillActivityAnswersTheEntryFromJs() {
        FillResponse response = fill(container("example.com", field(20, 3, "username", null), field(21, 3, "password", null)));
        Intent auth = authIntent(response);
        // Starting the activity from the authentication intent passes the domain to JS as
        // entryPath.
        AutofillActivity activity = Robolectric.buildActivity(AutofillActivity.class, auth).setup().get();
        assertEquals("example.com", JsSide.launchOptions(activity).getString("entryPath"));

        JsSide js = new JsSide();
        // sendEntry must resolve true and finish the activity with RESULT_OK. The returned dataset
        // must fill USER with alice and PASS with s3cret, in that field order.
        JsSide.module().sendEntry(JsSide.entry("alice", "s3cret", "example.com", false), js);
        assertEquals(true, js.resolved);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Dataset dataset = shadowOf(activity).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals(Arrays.asList(USER, PASS), dataset.getFieldIds());
        assertEquals(Arrays.asList(AutofillValue.forText("alice"), AutofillValue.forText("s3cret")), dataset.getFieldValues());
    }

    @Test
    public void autofillActivityToSaveCancelsWithoutEntry() {
        // An activity opened for saving gets the values to store as toSaveUsername and
        // toSavePassword, and a null entry from JS then ends it with RESULT_CANCELED.
        Intent intent = saved(save(container("example.com", field(20, 2, "username", "alice"), field(21, 2, "password", "s3cret"))));
        AutofillActivity activity = Robolectric.buildActivity(AutofillActivity.class, intent).setup().get();
        Bundle options = JsSide.launchOptions(activity);
        assertEquals("example.com", options.getString("entryPath"));
        assertEquals("alice", options.getString("toSaveUsername"));
        assertEquals("s3cret", options.getString("toSavePassword"));

        JsSide.module().sendEntry(null, new JsSide());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** A text field whose word stands at the given level: 3 autofill hints, 2 hint text, 1 resource id, 0 EditText text. */
    private static ViewNode field(int id, int level, String word, String value) {
        // Only the getter for the given level returns the word and the others return null; a
        // non-null value becomes a text autofill value.
        ViewNode node = mock(ViewNode.class);
        when(node.getAutofillType()).thenReturn(View.AUTOFILL_TYPE_TEXT);
        when(node.getAutofillHints()).thenReturn(level == 3 ? new String[] {word} : null);
        when(node.getHint()).thenReturn(level == 2 ? word : null);
        when(node.getIdEntry()).thenReturn(level == 1 ? word : null);
        when(node.getText()).thenReturn(level == 0 ? word : null);
        when(node.getClassName()).thenReturn("android.widget.EditText");
        when(node.getAutofillId()).thenReturn(new AutofillId(id));
        when(node.getAutofillValue()).thenReturn(value == null ? null : AutofillValue.forText(value));
        return node;
    }

    private static ViewNode container(String webDomain, ViewNode... children) {
        // A mocked parent that reports the domain and the children in the given order for the
        // service's tree walk.
        ViewNode node = mock(ViewNode.class);
        when(node.getWebDomain()).thenReturn(webDomain);
        when(node.getChildCount()).thenReturn(children.length);
        for (int i = 0; i < children.length; i++) {
            when(node.getChildAt(i)).thenReturn(children[i]);
        }
        return node;
    }

    private static List<FillContext> contexts(ViewNode root) {
        // One window whose root is the given node, inside a structure whose activity is
        // com.example.shop/Login, wrapped as the single fill context.
        AssistStructure structure = mock(AssistStructure.class);
        AssistStructure.WindowNode window = mock(AssistStructure.WindowNode.class);
        when(structure.getWindowNodeCount()).thenReturn(1);
        when(structure.getWindowNodeAt(0)).thenReturn(window);
        when(window.getRootViewNode()).thenReturn(root);
        when(structure.getActivityComponent()).thenReturn(new ComponentName("com.example.shop", "com.example.shop.Login"));
        return Collections.singletonList(new FillContext(1, structure, new AutofillId(1)));
    }

    private FillResponse fill(ViewNode root) {
        List<FillContext> contexts = contexts(root);
        FillRequest request = mock(FillRequest.class);
        when(request.getFillContexts()).thenReturn(contexts);
        FillCallback callback = mock(FillCallback.class);
        // The service is called synchronously. verify captures what it passed to onSuccess and
        // fails the test unless onSuccess was called exactly once.
        service.onFillRequest(request, new CancellationSignal(), callback);
        ArgumentCaptor<FillResponse> response = ArgumentCaptor.forClass(FillResponse.class);
        verify(callback).onSuccess(response.capture());
        return response.getValue();
    }

    private SaveCallback save(ViewNode root) {
        List<FillContext> contexts = contexts(root);
        SaveRequest request = mock(SaveRequest.class);
        when(request.getFillContexts()).thenReturn(contexts);
        SaveCallback callback = mock(SaveCallback.class);
        // Returns the callback so that callers can verify which onSuccess variant was used.
        service.onSaveRequest(request, callback);
        return callback;
    }

    private static Intent saved(SaveCallback callback) {
        // Captures the IntentSender given to onSuccess and unpacks the intent it would launch.
        ArgumentCaptor<IntentSender> sender = ArgumentCaptor.forClass(IntentSender.class);
        verify(callback).onSuccess(sender.capture());
        return intentOf(sender.getValue());
    }

    private static Intent authIntent(FillResponse response) {
        return intentOf(response.getDatasets().get(0).getAuthentication());
    }

    private static String entryPath(FillResponse response) {
        return authIntent(response).getStringExtra(Util.HAI_EXTRA_ENTRY_PATH);
    }

    private static Intent intentOf(IntentSender sender) {
        // Robolectric's intent senders wrap a pending intent, and the intent saved in it is the
        // one the service built.
        return shadowOf(((RoboIntentSender) sender).getPendingIntent()).getSavedIntent();
    }
}
