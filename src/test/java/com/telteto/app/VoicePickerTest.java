/*
 * Checks the voice picker sheet that opens from MainActivity's menu against the Backend's voice
 * catalog. It covers listing the learning language's voices with their downloaded portraits,
 * playing a sample and sending the chosen voice with the next call, and fetching the catalog again
 * once the cached copy is over an hour old. openPicker and portrait find views by their text in
 * the dialog. resume waits for work the activity queues on its executor.
 */
package com.telteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import app.callflow.state.Scenario;
import app.voice.PortraitLoader;
import app.voice.VoiceCatalogCache;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class VoicePickerTest {
    /**
     * Shared by the class. Its request log records portrait, catalog and call requests, and tests
     * compare it against counts taken beforehand.
     */
    private static Backend backend;

    @BeforeClass
    public static void backend() {
        backend = Backend.start();
    }

    /** Opens the voice picker from home's menu and waits until the voice is listed. */
    private static View openPicker(MainActivity activity, String voice) {
        Screen.click(activity.getWindow().getDecorView(), "Menu");
        Screen.click(Screen.dialogRoot(), "Ren's voice");
        View sheet = Screen.dialogRoot();
        // The list fills only once the catalog arrives, so the wait polls for the voice's name in
        // the sheet.
        Screen.waitFor(voice, 10000, () -> Screen.find(sheet, voice) != null);
        return sheet;
    }

    /** The portrait shown on a voice's tile (the tile's frame holds it first). */
    private static Drawable portrait(View sheet, String voice) {
        // The tile is the parent of the name label. Its first child is a frame whose first child
        // is the portrait's ImageView.
        ViewGroup tile = (ViewGroup) Screen.find(sheet, voice).getParent();
        return ((ImageView) ((ViewGroup) tile.getChildAt(0)).getChildAt(0)).getDrawable();
    }

    @Test
    public void pickerListsTheLearningLanguageVoicesWithPortraits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default learning language is "ko", so Korean voices are listed.
        assertEquals("ko", activity.languagePair.learningLanguage);
        View sheet = openPicker(activity, "Jiwoo");
        assertTrue(Screen.texts(sheet).containsAll(java.util.List.of("Jiwoo", "Minjun", "Seoyeon")));
        for (String voice : new String[] {"Jiwoo", "Minjun", "Seoyeon"}) {
            // The tile shows the portrait downloaded from the stand-in (not the drawn monogram).
            String id = "ko-" + voice.toLowerCase();
            String key = PortraitLoader.portraitKey(activity.dp(60), "https://backend.example/api/voices/" + id + "/portrait.png");
            Screen.waitFor(voice + "'s portrait", 10000, () -> {
                Bitmap portrait = ((app.voice.BitmapLruCache) activity.imageLoader.cache).get(key);
                // The tile must show the very bitmap instance held in the cache. A drawn monogram
                // or another image fails the == check.
                return portrait != null && ((BitmapDrawable) portrait(sheet, voice)).getBitmap() == portrait;
            });
        }
        assertTrue(backend.requests.contains("GET /api/voices/ko-jiwoo/portrait.png"));
    }

    @Test
    public void tappingAVoicePlaysItsSampleAndTheNextCallAsksForIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File sample = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice_samples"), "ko-minjun.wav");
        // Registers the cached sample path with ShadowMediaPlayer, giving a 1000 ms duration and
        // no preparation delay, so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        View sheet = openPicker(activity, "Minjun");
        Screen.click(sheet, "Minjun");
        Screen.waitFor("the sample to play", 10000, () -> activity.voiceSampleManager.loader.isPlaying("ko-minjun")
                && Shadows.shadowOf((MediaPlayer) activity.voiceSampleManager.loader.e).getState() == ShadowMediaPlayer.State.STARTED);
        // The downloaded sample begins with a RIFF header, as a WAV file does.
        assertEquals("RIFF", new String(Files.readAllBytes(sample.toPath()), 0, 4, "US-ASCII"));
        // Closing the picker stops the sample.
        activity.voiceDialog.dismiss();
        Screen.waitFor("the sample to stop", 2000, () -> !activity.voiceSampleManager.loader.isPlaying("ko-minjun"));
        // Counted before the call so that the voice this call requested sits at index before.
        int before = backend.realtime.voiceIds.size();
        Screen.micLevel = 0;
        Screen.startCall((Scenario) Scenario.ALL.get(0));
        assertEquals("ko-minjun", backend.realtime.voiceIds.get(before));
    }

    @Test
    public void theCatalogFollowsTheLearningLanguageAndIsRefreshedAfterAnHour() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Switching the learning language to "ja" makes the picker list Japanese voices.
        activity.applyLanguage("ja", false, null);
        View sheet = openPicker(activity, "Haruto");
        assertTrue(Screen.texts(sheet).containsAll(java.util.List.of("Aoi", "Yui")));
        // Back in front within the hour: the cached catalog stays; an hour later it is fetched again.
        activity.voiceDialog.dismiss();
        // The cache time for "ja" is written after the sheet closes, so the test waits for it
        // before counting requests.
        Screen.waitFor("the catalog save", 5000, () -> VoiceCatalogCache.cacheTimes.containsKey("ja"));
        int before = backend.requests.size();
        resume(controller);
        assertTrue(!backend.requests.subList(before, backend.requests.size()).contains("GET /api/voices"));
        // Backdates the cache by 3,700,000 ms, just over the hour of 3,600,000, so the next resume
        // must fetch the catalog again.
        VoiceCatalogCache.cacheTimes.put("ja", System.currentTimeMillis() - 3_700_000L);
        resume(controller);
        Screen.waitFor("the refresh", 5000, () -> backend.requests.subList(before, backend.requests.size()).contains("GET /api/voices"));
    }

    private static void resume(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.pause().resume().get();
        // The refresh runs on the activity's executor: wait for it by queueing behind it.
        boolean[] done = {false};
        activity.executor.execute(() -> done[0] = true);
        Screen.waitFor("the executor", 5000, () -> done[0]);
    }
}
