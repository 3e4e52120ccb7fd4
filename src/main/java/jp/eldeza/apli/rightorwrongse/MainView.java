/*
 * A SurfaceView that owns the render thread: it registers itself as the holder's callback, creates
 * and starts a MainThread on request, stops it by clearing its loop flag and joining, and forwards
 * every touch to it. The surface callbacks are empty, so starting and stopping depend on the
 * caller.
 */
package jp.eldeza.apli.rightorwrongse;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {


	private SurfaceHolder holder;
    private Activity context;
    private MainThread thread;

	public MainView(Activity context) {
		super(context);

        this.context = context;

        holder = getHolder();

		holder.addCallback(this);
	}

	@Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
	    // The event is handled on the UI thread by MainThread's onTouchEvent, with no queue
	    // between them.
	    return thread.onTouchEvent(motionEvent);
    }

    /**
     * Starts the drawing thread if it is not running.
     *
     * @return the drawing thread
     */
	public MainThread startThread() {

		// A finished Thread cannot be restarted, so a new MainThread is built, which also creates
		// new players and decodes the bitmaps again.
		if (thread == null || thread.getState() == Thread.State.TERMINATED) {
			thread = new MainThread(holder, context, new Handler());
			thread.setMainView(this);
			thread.start();
		}

        return thread;
	}

	/**
     * Stops the drawing thread and waits for it to end.
     */
	public void stopThread() {
		try {
			thread.setThreadLoop(false);
			// join blocks the caller until run returns, which happens after the current frame
			// completes.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {


    }

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

	}

}
