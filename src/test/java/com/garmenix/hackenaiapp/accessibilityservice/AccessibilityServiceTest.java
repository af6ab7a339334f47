/*
 * Robolectric tests of HAIAccessibilityService, driven by hand-built accessibility trees and
 * events: a browser window with a URL bar and a scrolling page that holds a username field and a
 * password field. They check four things. Focusing the password field shows an overlay under it,
 * and other windows remove it. Tapping the overlay opens AccessibilityActivity, and the entry JS
 * returns is later typed into both fields. A changed URL blocks filling. Scrolling moves the
 * overlay or hides it.
 */
package com.garmenix.hackenaiapp.accessibilityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.garmenix.hackenaiapp.JsSide;
import com.garmenix.hackenaiapp.R;
import com.garmenix.hackenaiapp.autofillservice.AutoFillEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    private static final String CHROME = "com.android.chrome";
    private static final String URL = "https://example.com/login";

    /**
     * JUnit makes a new test instance for each test, so each test builds, creates and connects its
     * own service and shares no service state.
     */
    private final HAIAccessibilityService service = Robolectric.buildService(HAIAccessibilityService.class).create().get();
    /**
     * Both fields span x 40 to 1040 and are 100 tall, with bottoms at 500 and 600; the overlay
     * position checks are built on these numbers.
     */
    private final AccessibilityNodeInfo user = field("com.example:id/username", false, 500);
    private final AccessibilityNodeInfo pass = field("com.example:id/pass", true, 600);

    public AccessibilityServiceTest() {
        service.onServiceConnected();
    }

    @Test
    public void focusedPasswordFieldShowsOverlayUnderIt() {
        shadowOf(service).setRootInActiveWindow(page(URL, user, pass));
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, CHROME, pass);
        View overlay = overlays().get(0);
        assertEquals("GarmeNix", ((TextView) overlay.findViewById(R.id.textView)).getText().toString());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The overlay takes the field's left edge, 40, and the field's bottom, 600, minus the
        // status bar height, so it starts just under the password field.
        assertEquals(40, params.x);
        assertEquals(600 - service.getStatusBarHeight(), params.y);

        // Three cases must remove the overlay: a focus event from the system UI package with no
        // source, a window change to another app, and a window change whose package name is null.
        // Each case first refocuses the password field so that an overlay is showing again.
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.android.systemui", null);
        assertTrue(overlays().isEmpty());
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, CHROME, pass);
        AccessibilityNodeInfo otherApp = AccessibilityNodeInfo.obtain();
        otherApp.setPackageName("com.example.notes");
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.notes", otherApp);
        assertTrue(overlays().isEmpty());
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, CHROME, pass);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null, otherApp);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void overlayClickOpensAccessibilityActivityAndTheEntryFillsThePage() {
        AccessibilityNodeInfo page = page(URL, user, pass);
        shadowOf(service).setRootInActiveWindow(page);
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, CHROME, pass);
        // Tapping the overlay's root view must remove the overlay and start AccessibilityActivity
        // with the URL as the entry-path extra.
        overlays().get(0).findViewById(R.id.root).performClick();
        assertTrue(overlays().isEmpty());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccessibilityActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(URL, started.getStringExtra("HAI_EXTRA_ENTRY_PATH"));
        // The activity passes the URL to JS as entryPath and sets accessibilityService in its
        // launch options.
        AccessibilityActivity activity = Robolectric.buildActivity(AccessibilityActivity.class, started).setup().get();
        assertEquals(URL, JsSide.launchOptions(activity).getString("entryPath"));
        assertTrue(JsSide.launchOptions(activity).getBoolean("accessibilityService"));

        JsSide js = new JsSide();
        // The entry comes back with isAccessibility set; the promise must resolve true and the
        // activity must finish.
        JsSide.module().sendEntry(JsSide.entry("alice", "s3cret", URL, true), js);
        assertEquals(true, js.resolved);
        assertTrue(activity.isFinishing());

        // Two window-state events arrive for the same page. Afterwards each field must have
        // received exactly one ACTION_SET_TEXT, so the entry is typed once and the second event
        // does not repeat it.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, CHROME, page);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, CHROME, page);
        assertEquals(List.of("alice"), textsSet(user));
        assertEquals(List.of("s3cret"), textsSet(pass));
    }

    @Test
    public void pageRules() {
        // a changed URL takes no entry
        shadowOf(service).setRootInActiveWindow(page(URL, user, pass));
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, CHROME, pass);
        // The entry is stored for the login URL, and then the active window switches to a page
        // with another URL.
        service.setAutoFillEntry(new AutoFillEntry("alice", "s3cret", URL));
        AccessibilityNodeInfo otherPage = page("https://evil.example/login", user, pass);
        shadowOf(service).setRootInActiveWindow(otherPage);
        // No ACTION_SET_TEXT may reach either field while the current URL differs from the entry's
        // path.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, CHROME, otherPage);
        assertTrue(textsSet(user).isEmpty());
        assertTrue(textsSet(pass).isEmpty());

        // scrolling moves the overlay with the field, and hides it once the field leaves the page
        service.passNode.setBoundsInScreen(new Rect(40, 300, 1040, 400));
        event(AccessibilityEvent.TYPE_VIEW_SCROLLED, CHROME, otherPage);
        assertEquals(400 - service.getStatusBarHeight(), ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).y);
        // A bottom of 90 lies above the content node, which starts at y 100, so after this scroll
        // the overlay must be gone.
        service.passNode.setBoundsInScreen(new Rect(40, 0, 1040, 90));
        event(AccessibilityEvent.TYPE_VIEW_SCROLLED, CHROME, otherPage);
        assertTrue(overlays().isEmpty());

        // a password field alone shows nothing
        shadowOf(service).setRootInActiveWindow(page(URL, pass));
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, CHROME, pass);
        assertTrue(overlays().isEmpty());
    }

    private static AccessibilityNodeInfo field(String viewId, boolean password, int bottom) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(CHROME);
        node.setClassName("android.widget.EditText");
        node.setViewIdResourceName(viewId);
        node.setPassword(password);
        node.setBoundsInScreen(new Rect(40, bottom - 100, 1040, bottom));
        return node;
    }

    /** A browser window: the URL bar, and below it a scrolling page with the given fields. */
    private static AccessibilityNodeInfo page(String url, AccessibilityNodeInfo... fields) {
        // The URL bar ends at y 100, where the scrollable content begins; the content is 1080 wide
        // and reaches down to 2000, and it holds the fields in the given order.
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        window.setPackageName(CHROME);
        AccessibilityNodeInfo urlBar = field("com.android.chrome:id/url_bar", false, 100);
        urlBar.setText(url);
        shadowOf(window).addChild(urlBar);
        AccessibilityNodeInfo content = AccessibilityNodeInfo.obtain();
        content.setPackageName(CHROME);
        content.setScrollable(true);
        content.setBoundsInScreen(new Rect(0, 100, 1080, 2000));
        for (AccessibilityNodeInfo field : fields) {
            shadowOf(content).addChild(field);
        }
        shadowOf(window).addChild(content);
        return window;
    }

    private void event(int type, String packageName, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        shadowOf(event).setSourceNode(source);
        service.onAccessibilityEvent(event);
    }

    private List<View> overlays() {
        // The overlays are the views the shadow window manager holds for the service's context, so
        // an empty list means no overlay is showing.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static List<String> textsSet(AccessibilityNodeInfo node) {
        List<String> texts = new ArrayList<>();
        // Collects, in order, the text of every ACTION_SET_TEXT performed on the node and ignores
        // all other actions.
        for (Pair<Integer, Bundle> action : shadowOf(node).getPerformedActionsWithArgs()) {
            if (action.first == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                texts.add(action.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
            }
        }
        return texts;
    }
}
