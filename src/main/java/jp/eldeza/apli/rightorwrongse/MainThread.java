/*
 * Runs a render loop that locks the holder's canvas, clears it to black and draws the current
 * screen, while touch events from the view go through the same per-screen methods with a null
 * canvas. Each screen method therefore draws when given a canvas and handles input when given an
 * event. Screen one shows two image buttons, each playing its own sound, and a triangular slider
 * that sets the music stream volume. While a sound plays, push_flg is set and screen one ignores
 * all touches. onResume must run before slider touches and before onPause, because it obtains the
 * AudioManager; onPause restores the user's volume, saves the app's volume and releases both
 * players.
 */
package jp.eldeza.apli.rightorwrongse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

public class MainThread extends Thread {

    private MainView mainview = null;

    /**
     * Measured once in the constructor from the default display, so every position derived from
     * CENTER_X and CENTER_Y stays fixed for the thread's lifetime.
     */
    private int SCREEN_WIDTH = 0;
    private int SCREEN_HEIGHT = 0;

    private int CENTER_X = 0;
    private int CENTER_Y = 0;

    private SurfaceHolder holder;
    private Activity context;

	/**
	 * volatile so the run loop sees the false that setThreadLoop writes from another thread.
	 */
	private volatile boolean loopFlg = true;

    /**
     * The preferences hold the app's volume under the key "vol", read in onResume and written in
     * onPause.
     */
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;

    /**
     * Both mainProc and onTouchEvent switch on this value; in the code shown it is only ever set
     * here.
     */
    private  int scrn = SCRN_GAME_001;          // current screen

    private static final int SCRN_GAME_NONE = -1;
    private static final int SCRN_GAME_001 = 1;
    private static final int SCRN_GAME_002 = 2;
    private static final int SCRN_GAME_003 = 3;
    private static final int SCRN_GAME_004 = 4;

    // indices into a button array { x, y, width, height }
    private static final int BTN_X = 0;
    private static final int BTN_Y = 1;
    private static final int BTN_W = 2;
    private static final int BTN_H = 3;

    /**
     * push_flg stays true from a button press until that player's completion listener clears it.
     * chg_flg forces the pressed image for one drawn frame, even if the sound ends before the next
     * draw. sel is 1 or 2 for the button pressed.
     */
    private boolean push_flg = false;
    private boolean chg_flg = false;
    private int sel = 0;

    private Paint pBLACK = null;
    private Paint pWHITE = null;
    private Paint pYELLOW = null;
    private Paint pWHITE2 = null;
    private Paint pBLUE = null;
    private Paint pRED = null;

    /**
     * vol is in stream-volume steps (0 to volMax) and volPos in slider pixels (0 to 200), related
     * by vol = volMax * volPos / 200; for example, volMax 15 and volPos 100 give 7.5, which is
     * applied as step 7.
     */
    private float vol = 0f;                     // sound volume
    private float volPos = 100f;                // slider position (0 - 200)
    private float volMax = 0f;                  // maximum stream volume
    private AudioManager am = null;
    /**
     * Captured in onResume and put back in onPause, so the app's volume change lasts only while it
     * is resumed.
     */
    private int userVolume = 0;                 // volume before the app changed it

    private MediaPlayer mp1 = null;
    private MediaPlayer mp2 = null;

    /**
     * btn1i and btn2i are the normal images for the two buttons; btn3i and btn4i are their pressed
     * versions.
     */
    private Bitmap btn1i = null;
    private Bitmap btn2i = null;
    private Bitmap btn3i = null;
    private Bitmap btn4i = null;


	public MainThread(SurfaceHolder holder, Activity context, Handler handler) {

		this.holder = holder;
		this.context = context;

        Display disp = ( (WindowManager)context.getSystemService(Activity.WINDOW_SERVICE) ).getDefaultDisplay();
        SCREEN_WIDTH = disp.getWidth();
        SCREEN_HEIGHT = disp.getHeight();
        CENTER_X = SCREEN_WIDTH/2;
        CENTER_Y = SCREEN_HEIGHT/2;

        // editor is kept for onPause, which writes the volume through it.
        preferences = this.context.getSharedPreferences("fastestbuzzerbutton", Activity.MODE_PRIVATE);
        editor = preferences.edit();

        pBLACK = new Paint();
        pBLACK.setColor(Color.BLACK);

        pWHITE = new Paint();
        pWHITE.setColor(Color.WHITE);
        pWHITE.setTextSize(20f);

        pWHITE2 = new Paint();
        pWHITE2.setColor(Color.WHITE);
        pWHITE2.setStrokeWidth(2f);
        pWHITE2.setStyle(Paint.Style.STROKE);

        pYELLOW = new Paint();
        pYELLOW.setColor(Color.YELLOW);
        pYELLOW.setTextSize(20f);

        pBLUE = new Paint();
        pBLUE.setColor(Color.BLUE);
        pBLUE.setTextSize(20f);

        pRED = new Paint();
        pRED.setColor(Color.RED);

        mp1 = MediaPlayer.create(this.context.getApplicationContext(), R.raw.snd1);
        // Clearing push_flg when a sound finishes lets screen one accept touches again; both
        // listeners do the same.
        mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                push_flg = false;
            }
        });

        mp2 = MediaPlayer.create(this.context.getApplicationContext(), R.raw.snd2);
        mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                push_flg = false;
            }
        });


        // Bitmaps are decoded once here and reused for every frame.
        Resources res = this.context.getResources();
        btn1i = BitmapFactory.decodeResource(res, R.drawable.btn1 );
        btn2i = BitmapFactory.decodeResource(res, R.drawable.btn2 );
        btn3i = BitmapFactory.decodeResource(res, R.drawable.btn3 );
        btn4i = BitmapFactory.decodeResource(res, R.drawable.btn4 );

	}

    public void init(){
    }


	@Override
    public void run() {

        init();

        Canvas c = null;

        while (loopFlg) {

            try {
                // lockCanvas can return null while the surface is not ready; that pass then draws
                // nothing and the loop tries again.
                c = holder.lockCanvas();
                if (c != null) {
                    // Holding the holder's lock while drawing makes setThreadLoop wait until the
                    // current frame is finished.
                    synchronized (holder) {
                        mainProc(c);
                    }
                }
            } catch (Exception e) {
                // An exception in one frame is only printed, and the loop goes on to the next
                // frame.
                e.printStackTrace();
            } finally {
                // The canvas is posted in finally, so a frame that threw still releases the
                // surface.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

		}
	}

	/**
     * Sets whether the drawing loop keeps running.
     */
	public void setThreadLoop(boolean flg) {
		synchronized (holder) {
            loopFlg = flg;
		}
	}

    /**
     * Passes a touch event to the current screen.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Runs on the caller's thread, not on the render thread, and passes a null canvas so the
        // screen method takes its input branch.
        switch ( scrn )
        {
            case SCRN_GAME_001:
                scrnGame001(null,motionEvent);
                break;
            case SCRN_GAME_002:
                scrnGame002(null,motionEvent);
                break;
            case SCRN_GAME_003:
                scrnGame003(null,motionEvent);
                break;
            case SCRN_GAME_004:
                scrnGame004(null,motionEvent);
                break;
        }

        // Returning true for every event keeps the later events of the gesture coming to this
        // view.
        return true;
    }

    /**
     * Clears the screen and draws the current screen.
     *
     * @param c
     *            canvas to draw on
     */

    private void mainProc(Canvas c) {

        // The whole surface is filled black first, so nothing from an earlier frame shows through.
        c.drawRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT,pBLACK);

        switch ( scrn )
        {
            case SCRN_GAME_001:
                scrnGame001(c,null);
                break;
            case SCRN_GAME_002:
                scrnGame002(c,null);
                break;
            case SCRN_GAME_003:
                scrnGame003(c,null);
                break;
            case SCRN_GAME_004:
                scrnGame004(c,null);
                break;
        }

    }


    private void scrnGame001(Canvas c,MotionEvent motionEvent) {

        // Buttons are rebuilt on each call as 400 by 200 rectangles centred horizontally, at y 60
        // and 300; with CENTER_X 540, both span x 340 to 740.
        int btn1[] = { CENTER_X - 200 , 60 , 400 , 200 };
        int btn2[] = { CENTER_X - 200 , 300 , 400 , 200 };

        if ( c != null ) {

            String str = "\u6b63\u89e3\uff4f\uff52\u9593\u9055\u3044\uff33\uff25";
            // The x offset centres the title as if it were nine characters, each one text size
            // wide; at size 20 it starts at CENTER_X - 90.
            c.drawText(str, (CENTER_X - (pWHITE.getTextSize()*9)/2), 30f, pWHITE);

            Bitmap bm1 = btn1i;
            Bitmap bm2 = btn2i;

            // The pressed image shows while the sound plays, and for at least the first frame
            // after a press.
            if ( push_flg == true || chg_flg == true ) {
                switch ( sel )
                {
                    case 1:
                        // on touch
                        bm1 = btn3i;
                        break;
                    case 2:
                        // on touch
                        bm2 = btn4i;
                        break;
                }
                chg_flg = false;
            }

            dspImg(c, bm1, btn1[BTN_X], btn1[BTN_Y], btn1[BTN_W], btn1[BTN_H]);
            dspImg(c, bm2, btn2[BTN_X], btn2[BTN_Y], btn2[BTN_W], btn2[BTN_H]);

            // volume slider: filled level and outline
            Path path = new Path();
            // The filled triangle grows from the left tip at (CENTER_X - 100, 550); its
            // half-height is 3 * volPos / 20, so volPos 100 gives ±15 and volPos 200 gives ±30,
            // matching the 520 to 580 outline.
            float vol_base_y = 550;
            path.moveTo(CENTER_X-100,vol_base_y);
            path.lineTo(CENTER_X-100+volPos,vol_base_y-(3f*volPos)/20f);
            path.lineTo(CENTER_X-100+volPos,vol_base_y+(3f*volPos)/20f);
            path.lineTo(CENTER_X-100,vol_base_y);
            c.drawPath(path, pYELLOW);

            // The outline is always the full-volume triangle, so the filled part shows the level
            // within it.
            Path path2 = new Path();
            path2.moveTo(CENTER_X-100,vol_base_y);
            path2.lineTo(CENTER_X+100,520);
            path2.lineTo(CENTER_X+100,580);
            path2.lineTo(CENTER_X-100,vol_base_y);
            c.drawPath(path2, pWHITE2);

        } else {

            if ( motionEvent != null ) {

                // vol bar
                if ( push_flg == false ) {
                    // The hit area reaches 20 pixels past each end of the slider; touches there
                    // are clamped to 0 or 200 below. Any action counts, so dragging keeps
                    // adjusting the volume.
                    if (motionEvent.getX() >= (CENTER_X - 120) && motionEvent.getX() <= (CENTER_X + 120) &&
                            motionEvent.getY() >= 520 && motionEvent.getY() <= 580) {
                        float vol_pos = 0f;
                        if ( motionEvent.getX() > (CENTER_X + 100 )) {
                            vol_pos = (CENTER_X + 100) - (CENTER_X - 100) ;
                        } else if ( motionEvent.getX() < (CENTER_X - 100 )) {
                            vol_pos = (CENTER_X - 100) - (CENTER_X - 100) ;
                        } else {
                            // Example: a touch at CENTER_X + 50 gives vol_pos 150; with volMax 15,
                            // vol becomes 11.25 and the stream is set to 11.
                            vol_pos = motionEvent.getX() - (CENTER_X - 100) ;
                        }
                        if (200>= vol_pos && vol_pos >= 0f) {
                            volPos = vol_pos;
                            vol = ((volMax * vol_pos) / 200f);
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
                        }
                    } else if (touchBtnRect(motionEvent, btn1, MotionEvent.ACTION_DOWN)) {
                        sel = 1;
                        push_flg = true;
                        chg_flg = true;
                        // Playback completion later clears push_flg through the listener set in
                        // the constructor.
                        mp1.start();
                    } else if (touchBtnRect(motionEvent, btn2, MotionEvent.ACTION_DOWN)) {
                        sel = 2;
                        push_flg = true;
                        chg_flg = true;
                        mp2.start();
                    }
                }
            }

        }

    }

    private void scrnGame002(Canvas c, MotionEvent motionEvent) {

        int btn_W = 50;
        int btn_H = 50;

        // y is about the screen height less 270; with a height of 1920 (CENTER_Y 960), y is 1650,
        // d is 550, and both 50 by 50 buttons sit at y 50 + 570 * 3 = 1760, left and right of
        // CENTER_X.
        int y = (CENTER_Y * 2 - 270);
        int d = y/3;

        int btn1[] = { CENTER_X - btn_W , 50 + (d+20)*3, btn_W , btn_H };
        int btn2[] = { CENTER_X , 50 + (d+20)*3, btn_W , btn_H};

        if ( c != null ) {

        } else {

            if ( motionEvent != null ) {
                // First match wins: down on the left button, then move and up on the right one.
                if (touchBtnRect(motionEvent, btn1, MotionEvent.ACTION_DOWN)) {
                } else if (touchBtnRect(motionEvent, btn2, MotionEvent.ACTION_MOVE)) {
                } else if (touchBtnRect(motionEvent, btn2, MotionEvent.ACTION_UP)) {
                } else {
                }

            }

        }

    }


    private void scrnGame003(Canvas c, MotionEvent motionEvent) {

    }


    private void scrnGame004(Canvas c, MotionEvent motionEvent) {

    }


    public int rand(int range) {
        // Returns a value from 0 to range - 1; Random.nextInt throws if range is not positive.
        Random rnd = new Random();
        return rnd.nextInt(range);
    }


    /**
     * Draws the background widened by one text size on each side, then centres the text as if
     * every character were one text size wide. The baseline sits at mid-height plus a third of the
     * font's line spacing.
     */
    public void drawBtnRect(Canvas c, String txt, Paint p, int[] btn, Paint pb) {
        drawBtnRect(c,p,btn,pb);
        c.drawText(txt, btn[BTN_X] + btn[BTN_W]/2 - (txt.length()*p.getTextSize())/2, btn[BTN_Y] + btn[BTN_H]/2 + p.getFontMetrics(null)/3, p);
    }
    /**
     * Wraps the text into lines of floor(width / text size) characters and centres the block
     * vertically. Example: width 100, size 20 and 12 characters give 5 per line; 12 / 5 = 2.4
     * rounds up to 3 lines, cut at 0-5, 5-10 and 10-12.
     */
    public void drawBtnRectAutoS(Canvas c, String txt, Paint p, int[] btn, Paint pb) {
        float rect_w = p.getTextSize();
        float rect_h = p.getFontMetrics(null);
        float txt_w = txt.length()*rect_w;
        int rect_num = 1;
        ArrayList<String> txtArray = new ArrayList<>();
        // split the text into lines that fit the button width
        if ( btn[BTN_W] <= txt_w ) {
            double d_rect_num = (int)(btn[BTN_W] / rect_w);
            rect_num = (int)(txt.length()/d_rect_num);
            double ans = txt.length()/d_rect_num;
            // A fractional line count means a partial last line, so one more line is added.
            if ( ans != rect_num ) {
                rect_num ++;
            }
            int j = 0;
            int j_old = 0;
            for (int i = 0; i < rect_num; i++ ) {
                j = (int)(d_rect_num * (i+1));
                String str = "";
                // The last line takes whatever remains instead of a fixed-length slice.
                if ( i == (rect_num - 1) && d_rect_num < txt.length()) {
                    str = txt.substring(j_old,txt.length());
                } else {
                    str = txt.substring(j_old,j);
                    j_old = j;
                }
                txtArray.add(str);
            }
            // The width of a full line is used as the x offset for every line, so all lines share
            // one left edge.
            txt_w = ((int)d_rect_num) * rect_w;
        } else {
            txtArray.add(txt);
        }
        c.drawRect(btn[BTN_X], btn[BTN_Y], btn[BTN_X] + btn[BTN_W], btn[BTN_Y] + btn[BTN_H], pb);
        // cy is half the space left after the lines, putting equal gaps above and below the block.
        int cy = (btn[BTN_H] - ((int)rect_h)*txtArray.size())/2;
        for (int i = 0; i < txtArray.size(); i++ ) {
            String str = txtArray.get(i);
            c.drawText(str, btn[BTN_X] + btn[BTN_W]/2 - txt_w/2, btn[BTN_Y] + cy + rect_h*(i+1), p);
        }
    }
    /**
     * Wraps text the same way as drawBtnRectAutoS, but the background starts at the top and
     * extends down to the last line plus 5 pixels. The text is not centred vertically.
     */
    public void drawBtnRectAutoS2(Canvas c, String txt, Paint p, int[] btn, Paint pb) {
        float rect_w = p.getTextSize();
        float rect_h = p.getFontMetrics(null);
        float txt_w = txt.length()*rect_w;
        int rect_num = 1;
        ArrayList<String> txtArray = new ArrayList<>();
        // split the text into lines that fit the button width
        if ( btn[BTN_W] <= txt_w ) {
            double d_rect_num = (int)(btn[BTN_W] / rect_w);
            rect_num = (int)(txt.length()/d_rect_num);
            double ans = txt.length()/d_rect_num;
            if ( ans != rect_num ) {
                rect_num ++;
            }
            int j = 0;
            int j_old = 0;
            for (int i = 0; i < rect_num; i++ ) {
                j = (int)(d_rect_num * (i+1));
                String str = "";
                if ( i == (rect_num - 1) && d_rect_num < txt.length()) {
                    str = txt.substring(j_old,txt.length());
                } else {
                    str = txt.substring(j_old,j);
                    j_old = j;
                }
                txtArray.add(str);
            }
            txt_w = ((int)d_rect_num) * rect_w;
        } else {
            txtArray.add(txt);
        }
        for (int i = 0; i < txtArray.size(); i++ ) {
            // Each rectangle reaches one line lower than the last, so the final one covers all the
            // lines.
            c.drawRect(btn[BTN_X] - p.getTextSize(), btn[BTN_Y], btn[BTN_X] + btn[BTN_W] + p.getTextSize(), btn[BTN_Y] + rect_h*(i+1) + 5f, pb);
        }
        for (int i = 0; i < txtArray.size(); i++ ) {
            String str = txtArray.get(i);
            c.drawText(str, btn[BTN_X] + btn[BTN_W]/2 - txt_w/2, btn[BTN_Y] + rect_h*(i+1), p);
        }
    }
    /**
     * Sizes the background to the text (characters times text size, plus one text size on each
     * side, and one line high), ignoring the button's width and height. The text x works out to
     * btn[BTN_X], because the two half-widths cancel.
     */
    public void drawBtnRectAutoR(Canvas c, String txt, Paint p, int[] btn, Paint pb) {
        float rect_w = txt.length()*p.getTextSize();
        float rect_h = p.getFontMetrics(null);
        c.drawRect(btn[BTN_X] - p.getTextSize(), btn[BTN_Y], btn[BTN_X] + rect_w + p.getTextSize(), btn[BTN_Y] + rect_h, pb);
        c.drawText(txt, btn[BTN_X] + rect_w/2 - (txt.length()*p.getTextSize())/2, btn[BTN_Y] + rect_h/2 + p.getFontMetrics(null)/3, p);
    }

    /**
     * Widened by one text size on each side, like the background in the text overload above.
     */
    public void drawBtnRect(Canvas c, Paint p, int[] btn, Paint pb) {
        c.drawRect(btn[BTN_X] - p.getTextSize(),btn[BTN_Y],btn[BTN_X]+btn[BTN_W]+p.getTextSize(),btn[BTN_Y]+btn[BTN_H],pb);
    }


    public void drawBtnRect(Canvas c, int[] btn, Paint pb) {
        c.drawRect(btn[BTN_X],btn[BTN_Y],btn[BTN_X]+btn[BTN_W],btn[BTN_Y]+btn[BTN_H],pb);
    }


    // true when the event has the given action and lies inside the button
    public boolean touchBtnRect(MotionEvent motionEvent, int[] btn, int state) {
        // The comparisons are strict, so a touch exactly on an edge does not count.
        if ( motionEvent.getAction() == state ) {
            if (motionEvent.getX() > btn[BTN_X] && motionEvent.getX() < btn[BTN_X] + btn[BTN_W] &&
                    motionEvent.getY() > btn[BTN_Y] && motionEvent.getY() < btn[BTN_Y] + btn[BTN_H]) {
                return true;
            }
        }
        return false;
    }

    public void onResume(){
        // am is first set here; the slider and onPause both need it.
        am = (AudioManager)context.getSystemService(Activity.AUDIO_SERVICE);
        userVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // restore the saved volume, or use half of the maximum
        vol = preferences.getFloat("vol", -1f);
        // -1 marks that no volume has been saved yet, so half the maximum is used; volMax 15 gives
        // 7.5, applied as step 7.
        if ( vol == -1f ) {
            vol = volMax / 2 ;
            volPos = 100f;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
        // The slider position is recomputed from vol; a saved 11.25 with volMax 15 gives volPos
        // 150.
        volPos = (200f * vol) / volMax;
    }

    /**
     * Needs onResume to have run first so am is set. commit writes synchronously. The players are
     * released because the thread ends after this; resuming builds a new thread with new players.
     */
    public void onPause(){
        // restore the previous volume and save the app's volume
        am.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume, 0);
        // vol is saved with its fraction, so the slider returns to the same spot rather than a
        // rounded step.
        editor.putFloat("vol", vol);
        editor.commit();
        mp1.release();
        mp2.release();
    }


    // draws the image scaled into the given rectangle
    public void dspImg(Canvas c, Bitmap img, int x, int y, int w, int h) {

        // The whole bitmap is stretched into the target rectangle, regardless of its aspect ratio.
        Rect i_src = new Rect(0,0,img.getWidth(),img.getHeight());
        Rect i_dst = new Rect(x,y,w+x,h+y);
        c.drawBitmap( img ,i_src, i_dst , null );
    }

    public void setMainView(MainView mainview) {
        this.mainview = mainview;
    }




}
