/*
 * Watches accessibility events from a fixed list of browsers and, when a password field gains
 * focus, scans the active window for the password field, a username-like field and the address
 * bar. If both fields exist, an overlay button is placed under the password field; tapping it
 * starts AccessibilityActivity with the captured URL. The activity hands back an entry via
 * setAutoFillEntry, and the next window-state change fills both fields if the address bar still
 * shows that URL. Events from other packages hide the overlay, except keyboard packages and this
 * app.
 */
package com.garmenix.hackenaiapp.accessibilityservice;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmenix.hackenaiapp.R;
import com.garmenix.hackenaiapp.autofillservice.AutoFillEntry;

import java.util.ArrayList;
import java.util.Arrays;

public class HAIAccessibilityService extends AccessibilityService {
    private final static String TAG = "HAIAccessService";
    private final static String ANDROID_APP_PROTOCOL = "androidapp://";
    private final static String SYSTEM_UI_PACKAGE = "com.android.systemui";

    WindowManager wm;
    FrameLayout mLayout;

    /**
     * Set by the last parseNode scan and reused across later events by fillCredentials and
     * updHAIButton, so they refer to the window that was scanned, not necessarily the current one.
     */
    AccessibilityNodeInfo passNode = null;
    AccessibilityNodeInfo loginNode = null;
    /**
     * Last scrollable node seen during parseNode; unlike the other node fields, it is not reset
     * before a new scan.
     */
    AccessibilityNodeInfo scrollNode = null;

    /**
     * Recreated just before each scan; parseNode adds to it, so it must be non-null whenever
     * parseNode runs.
     */
    ArrayList<AccessibilityNodeInfo> editTextNodes;

    /**
     * Address-bar text captured by the last scan, or empty when none was found; fillCredentials
     * fills only while the address bar still shows this value.
     */
    String url = "";
    Browser browser = null;
    /**
     * Tracks whether mLayout is attached to the WindowManager. It guards addView and removeView,
     * because adding an attached view or removing a detached one would fail.
     */
    Boolean isHAIButtonShown = false;

    /**
     * Credential from AccessibilityActivity; fillCredentials uses it once and then clears it.
     */
    AutoFillEntry autoFillEntry = null;

    /**
     * Set in onCreate so the activity can reach the running service; it is null before the service
     * is created.
     */
    private static HAIAccessibilityService instance;
    Boolean activityStarted = false;

    public static HAIAccessibilityService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    protected void onServiceConnected() {
        // The overlay is inflated once here and then attached, moved and detached by the show,
        // update and hide methods. Its click handler reads the url field at click time, not when
        // the listener was created.
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Create the overlay layout for the autofill button
        mLayout = new FrameLayout(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.autofill_accessibility_view, mLayout);

        TextView textView = mLayout.findViewById(R.id.textView);
        textView.setText("GarmeNix");
        mLayout.findViewById(R.id.root).setOnClickListener((v) -> goToAuth(url));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String packageName = (String) event.getPackageName();
        // Events from these two listed packages, one of them the system UI, hide the overlay and
        // are otherwise ignored.
        if (event.getPackageName() != null && (event.getPackageName().equals("org.sufficientlysecure.keychain") || event.getPackageName().equals(SYSTEM_UI_PACKAGE))) {
            hideHAIButton();
            return;
        }

        int eventType = event.getEventType();
        AccessibilityNodeInfo source = event.getSource();
        // Some events carry no source node; with nothing to match, they are ignored and the
        // overlay is left as it is.
        if (source == null) {
            return;
        }

        // The browser is chosen by the source node's package and kept in a field, because
        // parseNode and findUrl need its address-bar id suffix.
        browser = findBrowser((String) source.getPackageName());

        if (browser != null){
            boolean isPassword = source.isPassword();

            /** handle case where our button is visible,
             * but after scroll lost focus and button lost position*/
            if (isHAIButtonShown && eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                Log.d("HAIAccessService","TYPE_VIEW_SCROLLED = "+ "");
                updHAIButton();
            }

            /* fill pending credentials when the window state changes */
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
                // Runs on every window-state change in a supported browser, but it returns early
                // unless an entry is pending and the URL still matches.
                fillCredentials();
            }

            /** handle focus changes*/
            if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                // Each password-field focus rescans the whole active window, first resetting the
                // URL and nodes so values from a previous page are not reused.
                if (isPassword){
                    url = "";
                    editTextNodes = new ArrayList<>();
                    passNode = null;
                    loginNode = null;

                    AccessibilityNodeInfo root = getRootInActiveWindow();
                    parseNode(root);

                    // The overlay appears only when both a password field and a username-like
                    // field were found; a lone password field hides it.
                    if (passNode != null && loginNode != null){
                        showHAIButton();
                    }else{
                        hideHAIButton();
                    }
                }else{
                    // Focus moving to any view that is not a password field hides the overlay.
                    hideHAIButton();
                }
            }
        } else {
            // Outside supported browsers the overlay is hidden, except for events from packages
            // starting with "com.android.input" or from this app itself, which leave it in place.
            if (packageName == null || (!packageName.startsWith("com.android.input")
                    && !packageName.equals(getApplicationContext().getPackageName()))){
                hideHAIButton();
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; if that resource is
        // missing, the offset is 0 and the raw screen coordinate is used.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void updHAIButton() {
        if (!isHAIButtonShown) {
            return;
        }

        if (passNode != null && scrollNode != null) {
            Rect bPass = new Rect(); // bound password
            Rect sPass = new Rect(); // bound scroll container

            // refresh re-reads the nodes' cached state so the bounds reflect the position after
            // scrolling.
            passNode.refresh();
            scrollNode.refresh();

            passNode.getBoundsInScreen(bPass);
            scrollNode.getBoundsInScreen(sPass);

            int statusBarHeight = getStatusBarHeight();
            // The status bar height is subtracted from the field's screen bottom; for example, a
            // bottom of 900 px with a 63 px status bar gives y = 837.
            int y = bPass.bottom - statusBarHeight;

            // If the password field's bottom is at or above the scroll container's top (for
            // example 300 against 400), the field has scrolled out of view and the overlay is
            // hidden instead of moved.
            if (bPass.bottom > sPass.top) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                params.format = PixelFormat.TRANSLUCENT;
                // Not focusable, so the overlay never takes input focus away from the browser
                // field.
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = bPass.left;
                params.y = y;
                wm.updateViewLayout(mLayout, params);
            }else {
                hideHAIButton();
            }
        }
    }

    private void showHAIButton() {
        if (isHAIButtonShown) {
            return;
        }

        // Without a password node nothing is added and the shown flag stays false.
        if (passNode != null) {
            Rect b = new Rect();
            passNode.getBoundsInScreen(b);


            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
            params.format = PixelFormat.TRANSLUCENT;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = b.left;
            params.y = b.bottom - getStatusBarHeight();

            isHAIButtonShown = true;
            wm.addView(mLayout, params);
        }
    }

    private void hideHAIButton() {
        if (!isHAIButtonShown) {
            return;
        }
        isHAIButtonShown = false;
        wm.removeView(mLayout);
        Log.d("HAIAccessService", "hideHAIButton");
    }

    private void goToAuth(String path) {
        // The overlay is removed before the activity starts. The path passed is the URL from the
        // last scan, which is empty if no address bar was found.
        hideHAIButton();
        Intent mIntent = new Intent(this, AccessibilityActivity.class);
        // NEW_TASK is needed because a Service has no task of its own to start an activity into.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("HAIAccessService","HAI_EXTRA_ENTRY_PATH = "+ path);
        mIntent.putExtra("HAI_EXTRA_ENTRY_PATH", path);
        startActivity(mIntent);
    }

    public void resetActivityStarted() {
        activityStarted = false;
    }

    public void setAutoFillEntry(AutoFillEntry entry) {
        autoFillEntry = entry;
    }

    public void fillCredentials() {
        Log.d("HAIAccessService", "fillCredentials " + autoFillEntry + " passNode " + passNode + " loginNode " + loginNode);
        // Needs scanned nodes and an entry from the activity; otherwise nothing happens, and a
        // pending entry waits for the next event.
        if (passNode == null || loginNode == null || autoFillEntry == null) {
            return;
        }
        String currentUrl = findUrl(getRootInActiveWindow());
        // The address bar is read again and compared with the URL from the scan, with null treated
        // as empty. If the page changed, nothing is filled and the entry stays pending.
        if (!url.equals(currentUrl == null ? "" : currentUrl)) {
            return;
        }
        // Each field is focused before ACTION_SET_TEXT, which replaces the field's whole text with
        // the given value.
        loginNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        Bundle bundle1 = new Bundle();
        bundle1.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, autoFillEntry.getUsername());
        loginNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, bundle1);
        passNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        Bundle bundle2 = new Bundle();
        bundle2.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, autoFillEntry.getPassword());
        passNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, bundle2);
        // Clearing the entry after one fill stops later window-state events from filling the
        // fields again.
        autoFillEntry = null;
    }

    private Boolean isUserNameNode(AccessibilityNodeInfo node) {
        // Content description and view id are joined and searched case-sensitively. For example,
        // the id suffix "username" matches "user", but a description of only "Email" matches
        // nothing.
        String str = "";
        if (node.getContentDescription() != null) {
            str += node.getContentDescription().toString();
        }

        if (node.getViewIdResourceName() != null) {
            str += node.getViewIdResourceName();
        }

        return str.contains("user")
                || str.contains("login")
                || str.contains("email")
                || str.contains("name")
                || str.contains("phone")
                || str.contains("mobile");
    }

    /**
     * Depth-first walk that classifies only childless EditText nodes. The address bar sets url, a
     * password field sets passNode, a username-like field sets loginNode, and any other field goes
     * into editTextNodes. Later matches overwrite earlier ones, so the last matching field in tree
     * order wins.
     */
    private void parseNode(AccessibilityNodeInfo root) {
        if (root == null) {
            return;
        }
        int count = root.getChildCount();

        if (root.isScrollable()) {
            scrollNode = root;
        }

        if (count == 0) {
            if (root.getClassName() != null && root.getClassName().toString().equals("android.widget.EditText")) {
                // Matched by resource-id suffix and relies on browser being non-null, which
                // onAccessibilityEvent ensures before calling parseNode.
                if (root.getViewIdResourceName() != null && root.getViewIdResourceName().endsWith(browser.getUriViewId())) {
                    // url handler
                    if (root.getText() != null) {
                        url = root.getText().toString();
                    }
                    // The address bar is never classed as a login or password field, even though
                    // it is an EditText.
                    return;
                } else {
                    if (root.isPassword()) {
                        passNode = root;
                    } else if (isUserNameNode(root)) {
                        loginNode = root;
                    } else {
                        editTextNodes.add(root);
                    }
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                // getChild can return null; the null check at the top of parseNode handles that
                // case.
                AccessibilityNodeInfo child = root.getChild(i);
                parseNode(child);
            }
        }
    }

    /**
     * Uses the same suffix match as parseNode but stops at the first address bar found. It returns
     * "" for an address bar with no text, and null when there is none or no browser is set.
     */
    private String findUrl(AccessibilityNodeInfo node) {
        if (node == null || browser == null) {
            return null;
        }
        int count = node.getChildCount();
        if (count == 0) {
            if (node.getClassName() != null && node.getClassName().toString().equals("android.widget.EditText")
                    && node.getViewIdResourceName() != null && node.getViewIdResourceName().endsWith(browser.getUriViewId())) {
                return node.getText() != null ? node.getText().toString() : "";
            }
            return null;
        }
        for (int i = 0; i < count; i++) {
            String found = findUrl(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Browser findBrowser(String packageName) {
        // Exact package-name match; any package not in SUPPORTED_BROWSERS yields null.
        for (int i = 0; i < SUPPORTED_BROWSERS.size(); i++) {
            if (SUPPORTED_BROWSERS.get(i).getPackageName().equals(packageName))
                return SUPPORTED_BROWSERS.get(i);
        }
        return null;
    }

    /**
     * Each entry pairs a browser package with its address-bar id suffix; supporting another
     * browser means adding one pair here.
     */
    private static final ArrayList<Browser> SUPPORTED_BROWSERS = new ArrayList<Browser>(Arrays.asList(
            new Browser("com.android.chrome", "url_bar"),
            new Browser("com.chrome.beta", "url_bar"),
            new Browser("org.chromium.chrome", "url_bar"),
            new Browser("com.android.browser", "url"),
            new Browser("com.brave.browser", "url_bar"),
            new Browser("com.opera.browser", "url_field"),
            new Browser("com.opera.browser.beta", "url_field"),
            new Browser("com.opera.mini.native", "url_field"),
            new Browser("com.opera.touch", "addressbarEdit"),
            new Browser("com.chrome.dev", "url_bar"),
            new Browser("com.chrome.canary", "url_bar"),
            new Browser("com.google.android.apps.chrome", "url_bar"),
            new Browser("com.google.android.apps.chrome_dev", "url_bar"),
            new Browser("org.codeaurora.swe.browser", "url_bar"),
            new Browser("org.iron.srware", "url_bar"),
            new Browser("com.sec.android.app.sbrowser", "location_bar_edit_text"),
            new Browser("com.sec.android.app.sbrowser.beta", "location_bar_edit_text"),
            new Browser("com.yandex.browser", "bro_omnibar_address_title_text"),
            new Browser("org.mozilla.firefox", "url_bar_title"),
            new Browser("org.mozilla.firefox_beta", "url_bar_title"),
            new Browser("org.mozilla.fennec_aurora", "url_bar_title"),
            new Browser("org.mozilla.fennec_fdroid", "url_bar_title"),
            new Browser("org.mozilla.focus", "display_url"),
            new Browser("org.mozilla.klar", "display_url"),
            new Browser("org.mozilla.fenix", "mozac_browser_toolbar_url_view"),
            new Browser("org.mozilla.fenix.nightly", "mozac_browser_toolbar_url_view"),
            new Browser("org.mozilla.reference.browser", "mozac_browser_toolbar_url_view"),
            new Browser("com.ghostery.android.ghostery", "search_field"),
            new Browser("org.adblockplus.browser", "url_bar_title"),
            new Browser("com.htc.sense.browser", "title"),
            new Browser("com.amazon.cloud9", "url"),
            new Browser("mobi.mgeek.TunnyBrowser", "title"),
            new Browser("com.nubelacorp.javelin", "enterUrl"),
            new Browser("com.jerky.browser2", "enterUrl"),
            new Browser("com.mx.browser", "address_editor_with_progress"),
            new Browser("com.mx.browser.tablet", "address_editor_with_progress"),
            new Browser("com.linkbubble.playstore", "url_text"),
            new Browser("com.ksmobile.cb", "address_bar_edit_text"),
            new Browser("acr.browser.lightning", "search"),
            new Browser("acr.browser.barebones", "search"),
            new Browser("com.microsoft.emmx", "url_bar"),
            new Browser("com.duckduckgo.mobile.android", "omnibarTextInput"),
            new Browser("mark.via.gp", "aw"),
            new Browser("org.bromite.bromite", "url_bar"),
            new Browser("com.kiwibrowser.browser", "url_bar"),
            new Browser("com.ecosia.android", "url_bar"),
            new Browser("com.qwant.liberty", "url_bar_title"))
    );
}
