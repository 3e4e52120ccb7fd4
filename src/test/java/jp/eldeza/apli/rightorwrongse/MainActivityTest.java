/*
 * Runs MainActivity under Robolectric with native graphics and checks what it draws and how it
 * reacts to touches. start() swaps the view's SurfaceHolder for a proxy, so each frame the drawing
 * thread draws lands in a bitmap the test reads through surface.frame(). Touches go to the view
 * through dispatchTouchEvent. Volume is read back from AudioManager's music stream. A sound is
 * finished by advancing the main looper past the length registered in setUp. Every test leaves the
 * activity resumed so that finish() can pause, stop and destroy it.
 */
package jp.eldeza.apli.rightorwrongse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Runs MainActivity as the host starts it, on a 1080x1920 screen (robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Length given to both sounds in setUp; complete() idles just past it.
     */
    private static final int SOUND_MS = 400;
    /**
     * Touch points: the horizontal centre of the 1080-wide screen, then the rows of the slider and
     * of the two buttons.
     */
    private static final int CENTER_X = 540;
    private static final int SLIDER_Y = 550;
    private static final int RIGHT_Y = 160;
    private static final int WRONG_Y = 400;
    // the fill colours of res/drawable/btn1..btn4
    private static final int BTN1 = 0xff1b5e20;
    private static final int BTN2 = 0xffc62828;
    private static final int BTN3 = 0xffa5d6a7;
    private static final int BTN4 = 0xffef9a9a;

    /**
     * One frame bitmap per test; start() installs its holder into the view.
     */
    private final Surface surface = new Surface();
    private AudioManager am;
    private ActivityController<MainActivity> controller;
    private MainView view;

    @Before
    public void setUp() {
        // The device decoder's part: the length of each sound.
        for (int id : new int[] {R.raw.snd1, R.raw.snd2}) {
            // MediaInfo takes the duration and a preparation delay of 0. It is registered before
            // any activity is built, so the players find it when they load these sources.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(id)), new MediaInfo(SOUND_MS, 0));
        }
        am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void finish() {
        // Pausing first keeps the lifecycle order valid, since each test ends with the activity
        // resumed.
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsMainViewWithItsThreadAtHalfVolume() {
        start();
        // The tests reach the thread started in onResume through startThread.
        assertTrue(view.startThread().isAlive());
        // Half of 15, the top volume that sliderClampsPastEitherEnd reaches, is 7.5, which reads
        // back as 7.
        assertEquals(7, volume());
    }

    @Test
    public void leavingStopsTheThreadThoughTheSurfaceGivesNoCanvas() throws Exception {
        // the host's own surface, which gives no canvas here
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first child of the content frame is the view given to setContentView.
        view = (MainView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        MainThread thread = view.startThread();
        // Lets the thread run for a while against a holder that yields no canvas, before the pause
        // has to stop it.
        Thread.sleep(1000);
        controller.pause();
        assertFalse(thread.isAlive());
        // Resumed again so that finish() pauses a running activity.
        controller.resume();
    }

    @Test
    public void screen1DrawsTitleButtonsAndSliderAtTheVolume() throws Exception {
        start();
        Bitmap frame = surface.frame();
        // Any white pixel in the band counts, since glyphs don't fill it.
        assertTrue(painted(frame, 440, 5, 640, 35, Color.WHITE));
        assertEquals(BTN1, frame.getPixel(345, 65));
        assertEquals(BTN2, frame.getPixel(735, 495));
        // half the volume fills the slider to its middle
        assertEquals(Color.YELLOW, frame.getPixel(CENTER_X - 5, SLIDER_Y));
        // Black just right of centre puts the end of the fill between x 535 and 545.
        assertEquals(Color.BLACK, frame.getPixel(CENTER_X + 5, SLIDER_Y));
        assertEquals(Color.WHITE, frame.getPixel(CENTER_X + 100, SLIDER_Y));
    }

    @Test
    public void rightButtonPlaysSnd1AndShowsBtn3UntilItCompletes() throws Exception {
        start();
        touch(MotionEvent.ACTION_DOWN, CENTER_X, RIGHT_Y);
        MediaPlayer mp1 = player("mp1");
        assertEquals(DataSource.toDataSource(uri(R.raw.snd1)), shadowOf(mp1).getDataSource());
        assertTrue(mp1.isPlaying());
        assertEquals(BTN3, surface.frame().getPixel(345, 65));
        // A second frame must still show the pressed colour, so it lasts while the sound plays.
        assertEquals(BTN3, surface.frame().getPixel(345, 65));
        complete();
        assertEquals(BTN1, surface.frame().getPixel(345, 65));
    }

    @Test
    public void wrongButtonPlaysSnd2AndShowsBtn4UntilItCompletes() throws Exception {
        start();
        touch(MotionEvent.ACTION_DOWN, CENTER_X, WRONG_Y);
        MediaPlayer mp2 = player("mp2");
        assertEquals(DataSource.toDataSource(uri(R.raw.snd2)), shadowOf(mp2).getDataSource());
        assertTrue(mp2.isPlaying());
        Bitmap frame = surface.frame();
        assertEquals(BTN4, frame.getPixel(345, 305));
        assertEquals(BTN1, frame.getPixel(345, 65));
        // One more frame is drawn while snd2 still plays.
        surface.frame();
        complete();
        assertEquals(BTN2, surface.frame().getPixel(345, 305));
    }

    @Test
    public void touchesAreIgnoredWhileASoundPlays() throws Exception {
        start();
        touch(MotionEvent.ACTION_DOWN, CENTER_X, RIGHT_Y);
        // Both of these land while snd1 plays, so neither the wrong button nor the slider reacts.
        touch(MotionEvent.ACTION_DOWN, CENTER_X, WRONG_Y);
        touch(MotionEvent.ACTION_DOWN, CENTER_X + 100, SLIDER_Y);
        assertFalse(player("mp2").isPlaying());
        assertEquals(7, volume());
        complete();
        // Once the sound has completed, the same touch plays snd2.
        touch(MotionEvent.ACTION_DOWN, CENTER_X, WRONG_Y);
        assertTrue(player("mp2").isPlaying());
    }

    @Test
    public void sliderSetsTheVolumeInProportionAndFollowsADrag() throws Exception {
        start();
        // 50 px right of centre gives three quarters of 15, which is 11.25 and reads back as 11.
        // The move 50 px left gives a quarter, 3.75, which reads back as 3.
        touch(MotionEvent.ACTION_DOWN, CENTER_X + 50, SLIDER_Y);
        assertEquals(11, volume());
        // 25 px below the slider row still counts as a drag.
        touch(MotionEvent.ACTION_MOVE, CENTER_X - 50, SLIDER_Y + 25);
        assertEquals(3, volume());
        Bitmap frame = surface.frame();
        // The fill now ends between CENTER_X-55 and CENTER_X-45.
        assertEquals(Color.YELLOW, frame.getPixel(CENTER_X - 55, SLIDER_Y));
        assertEquals(Color.BLACK, frame.getPixel(CENTER_X - 45, SLIDER_Y));
    }

    @Test
    public void sliderClampsPastEitherEnd() {
        start();
        // Past either end the volume stops at 15 or at 0.
        touch(MotionEvent.ACTION_DOWN, CENTER_X + 110, SLIDER_Y);
        assertEquals(15, volume());
        touch(MotionEvent.ACTION_MOVE, CENTER_X - 120, SLIDER_Y);
        assertEquals(0, volume());
    }

    @Test
    public void touchesOnNoControlChangeNothing() throws Exception {
        start();
        // 121 px from centre and 31 px below the row fall outside the slider's touch area, while
        // 110, 120 and 25 in the other tests fall inside. A y of 280 lies between the two buttons.
        touch(MotionEvent.ACTION_DOWN, CENTER_X + 121, SLIDER_Y);
        touch(MotionEvent.ACTION_DOWN, CENTER_X, SLIDER_Y + 31);
        touch(MotionEvent.ACTION_DOWN, CENTER_X, 280);
        // only a touch down presses a button
        touch(MotionEvent.ACTION_UP, CENTER_X, RIGHT_Y);
        touch(MotionEvent.ACTION_MOVE, CENTER_X, WRONG_Y);
        assertEquals(7, volume());
        assertFalse(player("mp1").isPlaying());
        assertFalse(player("mp2").isPlaying());
        assertEquals(BTN1, surface.frame().getPixel(345, 65));
    }

    @Test
    public void leavingPutsBackTheUsersVolumeAndComingBackSetsTheSavedOne() throws Exception {
        // The user's own volume before the app starts.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        start();
        MainThread before = view.startThread();
        touch(MotionEvent.ACTION_DOWN, CENTER_X + 50, SLIDER_Y);
        controller.pause();
        assertFalse(before.isAlive());
        // Pausing gives back the user's 3.
        assertEquals(3, volume());
        float saved = controller.get().getSharedPreferences("fastestbuzzerbutton", Activity.MODE_PRIVATE)
                .getFloat("vol", -1f);
        // The saved float keeps the unrounded 11.25 that the stream volume truncates to 11.
        assertEquals(11.25f, saved, 0f);
        controller.resume();
        // Each resume runs a new thread.
        assertNotSame(before, view.startThread());
        assertEquals(11, volume());
        Bitmap frame = surface.frame();
        // The redrawn fill ends at the saved value, between CENTER_X+45 and +55.
        assertEquals(Color.YELLOW, frame.getPixel(CENTER_X + 45, SLIDER_Y));
        assertEquals(Color.BLACK, frame.getPixel(CENTER_X + 55, SLIDER_Y));
    }

    @Test
    public void drawingHelpersWorkAsWritten() {
        start();
        MainThread thread = view.startThread();
        // Scratch canvas; unpainted pixels read 0.
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint text = new Paint();
        text.setTextSize(20f);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // getFontMetrics(null) returns the recommended line spacing, which serves as the line
        // height below.
        float line = text.getFontMetrics(null);

        // Rects are x, y, width and height, so {10, 10, 30, 20} covers x 10 to 39: red at 10, none
        // at 40.
        thread.drawBtnRect(c, new int[] {10, 10, 30, 20}, red);
        assertEquals(Color.RED, b.getPixel(10, 10));
        assertEquals(0, b.getPixel(40, 10));
        // widened by the text size on both sides
        thread.drawBtnRect(c, text, new int[] {100, 10, 30, 20}, red);
        // With text size 20, x 100 and width 30, the fill runs from 80 to 150: red at 81 and 149,
        // none at 151.
        assertEquals(Color.RED, b.getPixel(81, 10));
        assertEquals(Color.RED, b.getPixel(149, 29));
        assertEquals(0, b.getPixel(151, 10));
        thread.drawBtnRect(c, "AB", text, new int[] {200, 10, 60, 30}, red);
        // The label is drawn in black inside the button.
        assertTrue(painted(b, 210, 10, 250, 40, Color.BLACK));

        // 12 characters on a 100 pixel button: lines of 5, 5 and 2
        b.eraseColor(0);
        thread.drawBtnRectAutoS(c, "ABCDEFGHIJKL", text, new int[] {10, 10, 100, 100}, red);
        // Baseline of the third line: the three-line block is centred in the 100 px height, so top
        // 10, plus half the spare height, plus three line heights.
        int base3 = 10 + (100 - 3 * (int) line) / 2 + (int) (3 * line);
        assertTrue(painted(b, 10, base3 - 10, 110, base3, Color.BLACK));
        // The two-character last line leaves nothing black from x 45 on.
        assertFalse(painted(b, 45, base3 - 10, 110, base3, Color.BLACK));
        // The background still covers the whole given rect.
        assertEquals(Color.RED, b.getPixel(109, 109));

        // the background grows to the last line plus 5, with no regard to the height
        b.eraseColor(0);
        thread.drawBtnRectAutoS2(c, "ABCDEFGHIJKL", text, new int[] {30, 10, 100, 1}, red);
        // The red starts left of the given x 30, at x 11 or before, and ends between 4 and 6 px
        // below the third line.
        assertEquals(Color.RED, b.getPixel(11, 10 + (int) (3 * line) + 4));
        assertEquals(0, b.getPixel(11, 10 + (int) (3 * line) + 6));
        // The third line's text lies between the second and third line heights.
        assertTrue(painted(b, 30, 10 + 2 * (int) line, 130, 10 + 3 * (int) line, Color.BLACK));

        // the box fits the text, one line high
        b.eraseColor(0);
        thread.drawBtnRectAutoR(c, "ABC", text, new int[] {30, 10, 1, 1}, red);
        // The fill spans x 11 to 109 and stops before 111, though the given width and height are
        // 1.
        assertEquals(Color.RED, b.getPixel(11, 10));
        assertEquals(Color.RED, b.getPixel(109, 10 + (int) line - 1));
        assertEquals(0, b.getPixel(111, 10));

        Bitmap img = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        img.setPixel(1, 0, Color.BLUE);
        // The 2x1 image is stretched to 40x10 at (200, 200): its blue right pixel reaches (239,
        // 209) and stops at 240.
        thread.dspImg(c, img, 200, 200, 40, 10);
        assertEquals(Color.BLUE, b.getPixel(239, 209));
        assertEquals(0, b.getPixel(240, 209));

        int[] btn = {10, 10, 30, 20};
        // (11, 29) is inside. The left edge, x 10, counts as outside. An UP event fails the DOWN
        // check even inside the rect.
        assertTrue(thread.touchBtnRect(event(MotionEvent.ACTION_DOWN, 11, 29), btn, MotionEvent.ACTION_DOWN));
        assertFalse(thread.touchBtnRect(event(MotionEvent.ACTION_DOWN, 10, 20), btn, MotionEvent.ACTION_DOWN));
        assertFalse(thread.touchBtnRect(event(MotionEvent.ACTION_UP, 20, 20), btn, MotionEvent.ACTION_DOWN));

        // Over 50 draws rand(3) stays in 0 to 2; rand(0) throws.
        for (int i = 0; i < 50; i++) {
            int r = thread.rand(3);
            assertTrue(r >= 0 && r < 3);
        }
        assertThrows(IllegalArgumentException.class, () -> thread.rand(0));
    }

    /** Builds MainActivity, gives its view the test surface, and resumes it. */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        view = (MainView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        try {
            // The holder has to be replaced before resume, because onResume starts the thread that
            // locks canvases from it.
            Field holder = MainView.class.getDeclaredField("holder");
            holder.setAccessible(true);
            holder.set(view, surface.holder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        controller.start().resume().visible();
    }

    private MediaPlayer player(String name) throws ReflectiveOperationException {
        // Reads the private mp1 or mp2 field of the thread currently running.
        Field field = MainThread.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MediaPlayer) field.get(view.startThread());
    }

    private void touch(int action, float x, float y) {
        view.dispatchTouchEvent(event(action, x, y));
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time, event time and meta state are all 0.
        return MotionEvent.obtain(0L, 0L, action, x, y, 0);
    }

    private void complete() {
        // Advancing the main looper past SOUND_MS lets the shadow player reach its end and report
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MS + 1));
    }

    private int volume() {
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static String uri(int id) {
        // Has to equal the data source the app gives MediaPlayer, because both the setUp keys and
        // the data-source checks compare against it.
        return "android.resource://jp.eldeza.apli.rightorwrongse/" + id;
    }

    private static boolean painted(Bitmap b, int left, int top, int right, int bottom, int color) {
        // Scans the half-open rect and returns on the first pixel of exactly that colour.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (b.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The device surface's part: hands the drawing thread a canvas over a bitmap, one frame per request. */
    private static class Surface implements InvocationHandler {
        /**
         * Screen-sized, to match the 1080x1920 display.
         */
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        /**
         * Every SurfaceHolder method call on this proxy goes to invoke.
         */
        final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class}, this);
        /**
         * Set by frame() and cleared when the thread hands back a drawn frame.
         */
        private boolean wanted;

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("lockCanvas")) {
                // A canvas only while a frame is wanted, so the thread draws just on request.
                return wanted ? new Canvas(bitmap) : null;
            }
            // Any other call, such as unlockCanvasAndPost after drawing, ends the request and
            // wakes frame().
            wanted = false;
            notifyAll();
            return null;
        }

        synchronized Bitmap frame() throws InterruptedException {
            wanted = true;
            // Waits in steps of 1 s for up to 10 s, then fails if no frame came.
            long end = System.currentTimeMillis() + 10000;
            while (wanted && System.currentTimeMillis() < end) {
                wait(1000);
            }
            assertFalse("no frame drawn", wanted);
            return bitmap;
        }
    }
}
