/*
 * Robolectric tests drive the Html147565 screen's WebView by calling its WebViewClient,
 * WebChromeClient and DownloadListener directly. They then read the outcome from the WebView
 * shadow, the queue of started activities, toasts and dialogs. The webView and client helpers look
 * both objects up again on every call, so they still work after the activity is recreated. open
 * imitates a finished navigation by loading, recording history and firing the start and finish
 * callbacks in that order. click asks the client whether it takes a URL and lets Host settle
 * before the test looks at side effects.
 */
package com.cynelia.mauliddibamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class HtmlScreenTest extends AppTestBase {
    /**
     * Page expected whenever the screen is launched without a page extra; several tests check that
     * a handled link left it as the last loaded URL.
     */
    private static final String START = "file:///android_asset/Html147565/index.html";

    /**
     * Looked up by id each time rather than cached, so after controller.recreate() it returns the
     * new activity's view.
     */
    private static WebView webView(Html147565 screen) {
        return screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Html147565 screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    /**
     * The page starts and finishes loading as the WebView reports it.
     */
    private static void open(Html147565 screen, String url) {
        WebView view = webView(screen);
        view.loadUrl(url);
        // The history entry is pushed by hand so that two open calls leave a back stack, which
        // canGoBack and the back-key test depend on.
        shadowOf(view).pushEntryToHistory(url);
        // Start before finish, as a real load reports them, so the screen sees a complete page
        // load for this URL.
        client(screen).onPageStarted(view, url, null);
        client(screen).onPageFinished(view, url);
    }

    private static boolean click(Html147565 screen, String url) {
        boolean handled = client(screen).shouldOverrideUrlLoading(webView(screen), url);
        // Settling runs whatever the client posted, such as toasts and started activities, before
        // the caller inspects them.
        Host.settle();
        return handled;
    }

    private Intent nextActivity() {
        // Removes and returns the oldest activity started since the last call, or null when there
        // is none, so each call sees only new starts.
        return shadowOf((Application) app).getNextStartedActivity();
    }

    @Test
    public void opensTheStartPageANamedPageOrTheSavedHistory() {
        ActivityController<Html147565> controller = Host.launch(Html147565.class);
        // A plain launch loads the start page and titles the screen "Page".
        assertEquals(START, shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertEquals("Page", controller.get().getTitle().toString());

        Html147565 about = Host.launch(Html147565.class,
                new Intent().putExtra("com.cynelia.mauliddibamp3offline.NAVIGATION_PAGE", "/about.html")).get();
        assertEquals("file:///android_asset/Html147565/about.html", shadowOf(webView(about)).getLastLoadedUrl());

        open(controller.get(), START);
        open(controller.get(), "file:///android_asset/Html147565/about.html");
        // After two pages were opened, recreating the activity must bring back both the last page
        // and a history that can go back.
        controller.recreate();
        Host.settle();
        ShadowWebView restored = shadowOf(webView(controller.get()));
        assertEquals("file:///android_asset/Html147565/about.html", restored.getLastLoadedUrl());
        assertTrue(webView(controller.get()).canGoBack());
    }

    @Test
    public void linksGoToTheAppThatTakesThem() {
        Html147565 screen = Host.launch(Html147565.class).get();
        // The dial intent's data is "tel:5550100", so the space in the link does not reach the
        // dialer.
        assertTrue(click(screen, "tel:555 0100"));
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // smsto links start ACTION_SENDTO, while plain sms links start ACTION_VIEW.
        assertTrue(click(screen, "smsto:5550100"));
        assertEquals(Intent.ACTION_SENDTO, nextActivity().getAction());
        assertTrue(click(screen, "sms:5550100"));
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
        // These schemes go out as ACTION_VIEW with the link unchanged as data.
        for (String link : new String[]{"mailto:someone@example.com", "geo:0,0?q=Main", "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(click(screen, link));
            Intent view = nextActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }

        assertTrue(click(screen, "andromo://Audio546855"));
        assertEquals(Audio546855.class.getName(), nextActivity().getComponent().getClassName());
        // about:blank after a handled link repeats that link: Audio546855 starts again, and START
        // stays the loaded page.
        assertTrue(click(screen, "about:blank"));
        assertEquals(Audio546855.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(START, shadowOf(webView(screen)).getLastLoadedUrl());
        assertTrue(click(screen, "andromo://Nowhere"));
        assertEquals("Failed to open andromo://Nowhere", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());

        // https is not taken over, so the WebView loads it itself, and the following about:blank
        // loads that address again.
        assertFalse(click(screen, "https://example.com/news"));
        assertTrue(click(screen, "about:blank"));
        assertEquals("https://example.com/news", shadowOf(webView(screen)).getLastLoadedUrl());
        click(screen, "tel:5550199");
        // Drains the dial intent so that the next read sees only what the about:blank click
        // started.
        nextActivity();
        assertTrue(click(screen, "about:blank"));
        assertEquals("tel:5550199", nextActivity().getDataString());
    }

    @Test
    public void linksWithoutAnAppTellTheUser() {
        // With activity checks on, starting an intent that nothing resolves fails, so each link
        // below takes the screen's no-app path.
        shadowOf((Application) app).checkActivities(true);
        Html147565 screen = Host.launch(Html147565.class).get();
        // Each pair is a link and the toast it must produce; the link doubles as the assertion
        // message, so a failure names its case.
        String[][] cases = {
                {"tel:5550100", "No dialer available"},
                {"sms:5550100", "No app found to open this link"},
                {"mailto:a@example.com", "No email app is set up"},
                {"geo:0,0", "No app found to open this location"},
                {"market://details?id=x", "No app store found to open this link"},
                {"vnd.youtube:abc", "No app found to open this link"}};
        for (String[] link : cases) {
            assertTrue(click(screen, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshReloadsTheCurrentPageAlsoAfterAnError() {
        Html147565 screen = Host.launch(Html147565.class).get();
        open(screen, "https://example.com/news");
        // The blank load is not pushed to history, and refresh returns to the page open recorded
        // rather than to about:blank.
        webView(screen).loadUrl("about:blank");
        pickOption(screen, R.id.refresh);
        assertEquals("https://example.com/news", shadowOf(webView(screen)).getLastLoadedUrl());

        // Error code -2 for the current page swaps in about:blank. Even after the dialog is
        // dismissed, refresh goes back to the failed address.
        client(screen).onReceivedError(webView(screen), -2, "offline", "https://example.com/news");
        Host.settle();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("about:blank", shadowOf(webView(screen)).getLastLoadedUrl());
        pickOption(screen, R.id.refresh);
        assertEquals("https://example.com/news", shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void aFailingMainPageOffersRetryAndAFailingImageDoesNot() {
        Html147565 screen = Host.launch(Html147565.class).get();
        open(screen, "https://example.com/news");
        // An error for a URL other than the current page, such as an image, shows no dialog and
        // leaves the page loaded.
        client(screen).onReceivedError(webView(screen), -2, "offline", "https://example.com/logo.png");
        Host.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://example.com/news", shadowOf(webView(screen)).getLastLoadedUrl());

        // An error for the page itself blanks the view and shows an alert, and the positive button
        // loads the failed URL again.
        client(screen).onReceivedError(webView(screen), -2, "offline", "https://example.com/news");
        Host.settle();
        assertEquals("about:blank", shadowOf(webView(screen)).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("https://example.com/news", shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void noErrorDialogWhileThePageIsPaused() {
        ActivityController<Html147565> controller = Host.launch(Html147565.class);
        open(controller.get(), "https://example.com/news");
        // While paused, a page error still blanks the view but raises no dialog.
        controller.pause();
        client(controller.get()).onReceivedError(webView(controller.get()), -2, "offline", "https://example.com/news");
        Host.settle();
        assertEquals("about:blank", shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadsGoToAnAppForTheirTypeElseToTheBrowser() {
        shadowOf((Application) app).checkActivities(true);
        Html147565 screen = Host.launch(Html147565.class).get();
        String url = "https://example.com/song.mp3";
        // A browser takes web addresses; no app takes audio/mpeg.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // The browser is registered only for ACTION_VIEW on https with the default category, so it
        // cannot take the audio/mpeg type.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        // Nothing takes audio/mpeg, so the screen falls back to viewing the bare URL: data set,
        // type null.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 100);
        Intent opened = nextActivity();
        assertEquals(url, opened.getDataString());
        assertNull(opened.getType());

        // No app takes the type or the address either.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart("ftp://example.com/a.bin", "agent", "", "application/x-bin", 100);
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());

        // With checks off every start succeeds, so the first attempt, the one carrying the MIME
        // type, is the intent started.
        shadowOf((Application) app).checkActivities(false);
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 100);
        assertEquals("audio/mpeg", nextActivity().getType());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        Html147565 screen = Host.launch(Html147565.class).get();
        open(screen, START);
        open(screen, "file:///android_asset/Html147565/about.html");
        // Back with history is consumed: goBack runs once and the activity does not finish.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(screen)).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void locationIsDeniedWithoutAPromptAndTheDatabaseQuotaDoubles() {
        Html147565 screen = Host.launch(Html147565.class).get();
        WebChromeClient chrome = shadowOf(webView(screen)).getWebChromeClient();
        // Both answers start true, so the false asserts prove the callback ran with allow and
        // retain both false.
        boolean[] answer = {true, true};
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            answer[0] = allow;
            answer[1] = retain;
        };
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
        assertFalse(answer[0]);
        assertFalse(answer[1]);
        assertNull(ShadowDialog.getLatestDialog());
        // Denial needs no runtime permission request.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        long[] quota = {0};
        WebStorage.QuotaUpdater updater = newQuota -> quota[0] = newQuota;
        // The estimated size here is 5,000,000, and the quota granted is twice that, 10,000,000.
        chrome.onExceededDatabaseQuota("https://example.com", "db", 1000, 5000000, 1000, updater);
        assertEquals(10000000, quota[0]);
    }

    @Test
    public void anEmptyLinkIsSwallowed() {
        Html147565 screen = Host.launch(Html147565.class).get();
        // An empty link is reported as handled, loads nothing new and starts nothing.
        assertTrue(click(screen, ""));
        assertEquals(START, shadowOf(webView(screen)).getLastLoadedUrl());
        assertNull(nextActivity());
    }
}
