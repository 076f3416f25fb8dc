/*
 * Gives subclasses a full-screen FrameLayout plus helpers for sound, debug logging, sharing,
 * opening links and closing the activity. onCreate installs the layout and only then calls the
 * TYTLibCreateActivity hook. TYTLibInitMedia fills mediaMap, which both one-shot effects and
 * looping background music read through TYTLibCreateMediaPlayer. Background music is released in
 * onPause and rebuilt in onResume from the remembered id. The link setters store URLs that the
 * share and guide methods choose between using isAppRelease and the tytlib_cur_language string.
 */
package tyttoot.tytlib.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.regex.Pattern;

import cgt.game.iqvsiq.R;

public class TYTLibActivity extends Activity {
    private static final String TYT_LIB_LOG_TAG = "TYTLib";

    /**
     * Assigned in onCreate before the hook runs, so a subclass reading it in TYTLibCreateActivity
     * gets a non-null layout.
     */
    private FrameLayout tyt_main_layout = null;

    private boolean isShowLog = false;

    /**
     * Read by TYTLibInitMedia when it splits, so it must be set before that call; it is quoted, so
     * "|" splits on the bar itself rather than acting as a regex alternation.
     */
    private String splitChar = ",";

    // Page sound id -> raw resource id, filled by TYTLibInitMedia.
    private final HashMap<Integer, Integer> mediaMap = new HashMap<Integer, Integer>();

    private MediaPlayer backgroundPlayer = null;

    /**
     * -1 means there is no music to restore in onResume.
     */
    private int curRawBackgroundId = -1;

    private boolean isAppRelease = false;

    private String marketEnLink;
    private String marketVnLink;
    private String domainLinkEn;
    private String domainLinkVi;
    private String guideLinkEn;
    private String guideLinkVi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tyt_main_layout = new FrameLayout(this);
        setContentView(tyt_main_layout);
        // Runs after setContentView, so views the hook adds go into a layout that is already the
        // content view.
        TYTLibCreateActivity();
    }

    protected void TYTLibCreateActivity() {
    }

    protected FrameLayout TYTLibGetMainLayout() {
        return tyt_main_layout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (curRawBackgroundId != -1) {
            // A fresh player is created because onPause released the previous one.
            TYTLibPlaySoundBG(curRawBackgroundId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TYTLibStopSoundBG();
    }

    protected void TYTLibSetIsShowLog(boolean isShow) {
        isShowLog = isShow;
    }

    protected void TYTLibLog(String content) {
        if (isShowLog) {
            Log.d(TYT_LIB_LOG_TAG, content);
        }
    }

    protected void TYTLibSetSplitChar(String splitChar) {
        this.splitChar = splitChar;
    }

    // resRawId lists raw resource names and resId the page's ids for them, position by position.
    protected void TYTLibInitMedia(String resRawId, String resId) {
        // Names and ids pair by position; for "a,b,c" and "1,2" only a→1 and b→2 are stored and
        // the extra name is dropped.
        String[] names = resRawId.split(Pattern.quote(splitChar));
        String[] ids = resId.split(Pattern.quote(splitChar));
        for (int i = 0; i < names.length && i < ids.length; i++) {
            // getIdentifier returns 0 for an unknown name; that 0 is stored and later treated as
            // no sound.
            int rawId = getResources().getIdentifier(names[i].trim(), "raw", getPackageName());
            // A non-numeric id makes parseInt throw, leaving earlier pairs stored; a repeated id
            // overwrites its earlier sound.
            mediaMap.put(Integer.parseInt(ids[i].trim()), rawId);
        }
    }

    // Creates a player for the page id's sound, or returns null when the id or its sound is unknown.
    private MediaPlayer TYTLibCreateMediaPlayer(int resId) {
        Integer rawId = mediaMap.get(resId);
        if (rawId == null || rawId == 0) {
            return null;
        }
        // Each call builds a new player, so callers own it and must release it.
        return MediaPlayer.create(this, rawId);
    }

    protected void TYTLibPlayMedia(int resId) {
        MediaPlayer player = TYTLibCreateMediaPlayer(resId);
        if (player == null) {
            return;
        }
        // The player is not kept anywhere, so effects can overlap and each one frees itself only
        // when playback ends.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    protected void TYTLibPlaySoundBG(int resId) {
        // Stopping first keeps at most one background player alive; the id is stored even when no
        // player can be made.
        TYTLibStopSoundBG();
        curRawBackgroundId = resId;
        backgroundPlayer = TYTLibCreateMediaPlayer(resId);
        if (backgroundPlayer != null) {
            backgroundPlayer.setLooping(true);
            backgroundPlayer.start();
        }
    }

    protected void TYTLibSetCurRawBackgroundId(int resId) {
        // Only records the id, so the music starts at the next onResume.
        curRawBackgroundId = resId;
    }

    // Stops and releases the music but keeps curRawBackgroundId, so onResume can play it again.
    protected void TYTLibStopSoundBG() {
        if (backgroundPlayer != null) {
            backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }

    protected void TYTLibSetIsAppRelease(boolean isRelease) {
        isAppRelease = isRelease;
    }

    protected void TYTLibSetMarketEnLink(String url) {
        marketEnLink = url;
    }

    protected void TYTLibSetMarketVnLink(String url) {
        marketVnLink = url;
    }

    protected void TYTLibSetDomainLinkEn(String url) {
        domainLinkEn = url;
    }

    protected void TYTLibSetDomainLinkVi(String url) {
        domainLinkVi = url;
    }

    protected void TYTLibSetGuideLinkEn(String url) {
        guideLinkEn = url;
    }

    protected void TYTLibSetGuideLinkVi(String url) {
        guideLinkVi = url;
    }

    private boolean TYTLibIsVietnamese() {
        return "vi".equals(getString(R.string.tytlib_cur_language));
    }

    protected void TYTLibShareDialog() {
        boolean vi = TYTLibIsVietnamese();
        // Release picks the market link, otherwise the domain link; "vi" selects the Vietnamese
        // variant of either, and a link never set is sent as null text.
        String link = isAppRelease ? (vi ? marketVnLink : marketEnLink) : (vi ? domainLinkVi : domainLinkEn);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(send, getString(R.string.tytlib_share_via)));
    }

    protected void TYTLibShowWebGuide() {
        TYTLibShowWebLink(TYTLibIsVietnamese() ? guideLinkVi : guideLinkEn);
    }

    protected void TYTLibShowWebLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void TYTLibExitApp() {
        finish();
    }
}
