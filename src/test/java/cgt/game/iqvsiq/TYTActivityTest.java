/*
 * Robolectric tests of TYTActivity that drive it through the object its WebView registers under
 * "tytandroidfunction", and through the ActivityController for lifecycle steps. setUp builds and
 * resumes the activity, digs the WebView out of the content view, registers two raw sounds with
 * ShadowMediaPlayer, records each created MediaPlayer in players, and maps page ids 1 and 2 to
 * sound_effect and sound_music. Tests then check the WebView's last loaded URL to see which
 * javascript: call reached the page, and the started-activity queue for share and view intents.
 */
package cgt.game.iqvsiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TYTActivityTest {
    private ActivityController<TYTActivity> controller;
    private TYTActivity activity;
    private WebView webView;
    private TYTActivity.JavaScriptInterface bridge;
    /**
     * Filled in creation order by the create listener, so index 0 is a test's first player and
     * lastPlayer reads the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private int effectRawId;
    private int musicRawId;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so tests begin in the resumed state and
        // controller.pause() is a valid next step.
        controller = Robolectric.buildActivity(TYTActivity.class).setup();
        activity = controller.get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The WebView is the first child of the first child of android.R.id.content; a change to
        // that nesting breaks this lookup.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Bridge methods are called directly on the Java object, not through JavaScript in the
        // page.
        bridge = (TYTActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("tytandroidfunction");

        // The host's part: the media that MediaPlayer can open, and a record of each player made.
        effectRawId = activity.getResources().getIdentifier("sound_effect", "raw", activity.getPackageName());
        musicRawId = activity.getResources().getIdentifier("sound_music", "raw", activity.getPackageName());
        for (int rawId : new int[] {effectRawId, musicRawId}) {
            // Media info is keyed by each raw id's android.resource URI; MediaInfo(100, 0) gives a
            // 100 ms duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + rawId),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // Set before tytInitMedia because the split uses whatever separator is current.
        bridge.tytSetSplitChar(",");
        bridge.tytInitMedia("sound_effect,sound_music", "1,2");
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws when no player has been created yet, so call it only after an action that makes
        // one.
        return Shadow.extract(players.get(players.size() - 1));
    }

    private void setLinks() {
        // Each of the six links gets a different value, so the asserted text shows exactly which
        // field was chosen.
        bridge.tytSetMarketEnLink("market-en");
        bridge.tytSetMarketVnLink("market-vn");
        bridge.tytSetDomainLinkEn("domain-en");
        bridge.tytSetDomainLinkVi("domain-vi");
        bridge.tytSetGuideLinkEn("guide-en");
        bridge.tytSetGuideLinkVi("guide-vi");
    }

    private Intent sharedIntent() {
        // getNextStartedActivity removes the intent it returns, so successive calls read
        // successive shares, as the Vietnamese test relies on.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // createChooser wraps the ACTION_SEND intent as EXTRA_INTENT of the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void startShowsTheBundledPageInAFullSizeWebView() throws Exception {
        // A separate activity taken only through create(), to check what onCreate alone sets up.
        activity = Robolectric.buildActivity(TYTActivity.class).create().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getDatabaseEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("tytandroidfunction") instanceof TYTActivity.JavaScriptInterface);
        assertEquals("file:///android_asset/index.html", lastUrl());
        // Reads the bundled page to confirm it refers to the same interface name the activity
        // registers.
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("tytandroidfunction"));
        }
    }

    @Test
    public void loadErrorLoadsTheBundledPageAgain() {
        webView.loadUrl("https://example.com/");
        // After a load error the WebView must be pointed back at the bundled page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://example.com/");
        assertEquals("file:///android_asset/index.html", lastUrl());
    }

    @Test
    public void pauseAndResumeTellThePageAndStopAndRestartTheMusic() {
        bridge.tytPlaySoundBG(2);
        ShadowMediaPlayer music = lastPlayer();
        controller.pause();
        assertEquals("javascript:tytOnPause()", lastUrl());
        // END means the music player was released on pause, so resume has to make a second player
        // (size 2) from the same raw id.
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
        controller.resume();
        assertEquals("javascript:tytOnResume()", lastUrl());
        assertEquals(2, players.size());
        assertEquals(musicRawId, lastPlayer().getSourceResId());
        assertTrue(players.get(1).isPlaying());
        assertTrue(players.get(1).isLooping());
    }

    @Test
    public void backTellsThePageAndKeepsTheActivityOpen() {
        // Back is handed to the page instead of closing the activity.
        activity.onBackPressed();
        assertEquals("javascript:tytOnBackPress()", lastUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void adEventsReachThePageAndAdsStayOff() {
        activity.androidToWebFirebaseAdsLoad();
        assertEquals("javascript:tytOnAdsLoad();", lastUrl());
        activity.androidToWebFirebaseAdsShow();
        assertEquals("javascript:tytOnAdsShow();", lastUrl());
        activity.androidToWebFirebaseAdsFail();
        assertEquals("javascript:tytOnAdsFail();", lastUrl());
        assertTrue(bridge.tytGetIsAdsNotShow());
    }

    @Test
    public void soundEffectPlaysTheSoundAtTheSamePositionOnceAndIsReleasedWhenDone() {
        bridge.tytPlayMedia(1);
        ShadowMediaPlayer effect = lastPlayer();
        assertEquals(effectRawId, effect.getSourceResId());
        assertTrue(players.get(0).isPlaying());
        assertFalse(players.get(0).isLooping());
        // 200 ms is past the 100 ms duration registered in setUp, so playback completes and the
        // completion listener releases the player, giving END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, effect.getState());
    }

    @Test
    public void unknownSoundsPlayNothing() {
        // Id 99 was never mapped, and "no_such_sound" resolves to no resource, so neither play
        // path may create a player.
        bridge.tytPlayMedia(99);
        bridge.tytInitMedia("no_such_sound", "3");
        bridge.tytPlayMedia(3);
        bridge.tytPlaySoundBG(3);
        assertTrue(players.isEmpty());
    }

    @Test
    public void splitCharIsTakenLiterally() {
        // "|" is a regex metacharacter; with the order swapped, id 6 must map to sound_effect.
        bridge.tytSetSplitChar("|");
        bridge.tytInitMedia("sound_music|sound_effect", "5|6");
        bridge.tytPlayMedia(6);
        assertEquals(effectRawId, lastPlayer().getSourceResId());
    }

    @Test
    public void backgroundMusicLoopsAndStopForgetsIt() {
        bridge.tytPlaySoundBG(2);
        ShadowMediaPlayer music = lastPlayer();
        assertEquals(musicRawId, music.getSourceResId());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        // Switching tracks must release the old player first.
        bridge.tytPlaySoundBG(1);
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
        bridge.tytStopSoundBG();
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
        // Pausing and resuming after an explicit stop must create no new player, so the count
        // stays at the two from the plays above.
        controller.pause().resume();
        assertEquals(2, players.size());
    }

    @Test
    public void logReachesTheAndroidLogOnlyWhileOn() {
        // Logging is off at first, so only the message sent while the flag is on may appear.
        bridge.tytLog("hidden before");
        bridge.tytSetIsShowLog(true);
        bridge.tytLog("shown");
        bridge.tytSetIsShowLog(false);
        bridge.tytLog("hidden after");
        List<String> messages = new ArrayList<String>();
        // ShadowLog collects the activity's Log calls, so their messages can be checked here.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            messages.add(item.msg);
        }
        assertTrue(messages.contains("shown"));
        assertFalse(messages.contains("hidden before"));
        assertFalse(messages.contains("hidden after"));
    }

    @Test
    public void shareSendsTheMarketLinkOfARelease() {
        setLinks();
        bridge.tytSetIsAppRelease(true);
        bridge.tytShareDialog();
        assertEquals("market-en", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareSendsTheDomainLinkWhenNotReleased() {
        setLinks();
        bridge.tytSetIsAppRelease(false);
        bridge.tytShareDialog();
        assertEquals("domain-en", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void guideOpensTheGuideLink() {
        setLinks();
        bridge.tytShowWebGuide();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("guide-en", view.getDataString());
    }

    @Test
    public void webLinkOpensThatUrl() {
        bridge.tytShowWebLink("https://example.com/page");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
    }

    @Test
    public void exitFinishesTheActivity() {
        bridge.tytExitApp();
        // Idles the main looper so work posted by the bridge call runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageIsEnglishByDefault() {
        // Default resources report "en", which selects the English links in the other tests.
        assertEquals("en", bridge.tytGetAndroidCurLanguage());
    }

    /**
     * The "vi" qualifier loads Vietnamese resources, so the language reads "vi" and every link
     * choice switches to its vi variant.
     */
    @Test
    @Config(qualifiers = "vi")
    public void vietnameseLocaleUsesTheViLinks() {
        setLinks();
        assertEquals("vi", bridge.tytGetAndroidCurLanguage());
        bridge.tytSetIsAppRelease(true);
        bridge.tytShareDialog();
        assertEquals("market-vn", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        // Same links, now unreleased, so the domain link is expected; sharedIntent reads the
        // second queued chooser.
        bridge.tytSetIsAppRelease(false);
        bridge.tytShareDialog();
        assertEquals("domain-vi", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        bridge.tytShowWebGuide();
        assertEquals("guide-vi", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
