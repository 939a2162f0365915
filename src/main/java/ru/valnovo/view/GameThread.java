/*
 * Runs a snake-style game on a SurfaceHolder in its own thread: key, touch and trackball handlers
 * set the leftPressed/rightPressed flags and wasEvent, and the run loop, holding the surfaceHolder
 * lock, applies trackball timeouts, advances the Python by a distance based on elapsed time, then
 * draws the frame. setState moves between running, paused, restored and crashed. Each change
 * messages the activity's handler and saves or clears the "PythonState" preferences.
 * setSurfaceSize must run before any drawing, because it sets the frame, button regions, gameView
 * and pizza and then calls restoreState. The thread starts parked until startThread.
 */
package ru.valnovo.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.valnovo.R;
import ru.valnovo.food.SimplePizza;
import ru.valnovo.python.Python;
import ru.valnovo.python.PythonSettings;

public class GameThread extends Thread {
    public static final int ONSCREEN_BUTTON_HEIGHT = 150;

    public static final int ONSCREEN_BUTTON_WIDTH = 150;

    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;

    public static final int STATE_INDETERMINATE = 0;

    public static final int STATE_RUNNING = 1;

    public static final int STATE_PAUSE = 2;

    public static final int STATE_CRASH = 3;
    
    public static final int STATE_RESTORED = 4;
    
    /**
     * Steering input shared by all input handlers; both set or both clear means go straight.
     */
    private boolean leftPressed = false;

    private boolean rightPressed = false;

    /**
     * Distance the Python moves in the current frame; set and capped in updateScreen.
     */
    private float dLength;

    private String scoreText;

    /**
     * Last score rendered into scoreText, so the string is rebuilt only when the score changes.
     */
    private int oldScore;

    /**
     * Time of the last movement step; setState(STATE_RUNNING) resets it so time spent paused is
     * not turned into movement.
     */
    private long oldTime = System.currentTimeMillis();

    private String highScoreText;

    private int score = 0;

    /**
     * Paddings between the surface edge and the playing frame, computed per orientation in
     * setSurfaceSize.
     */
    private float framePadHor;

    private float framePadVertTop;

    private float framePadVertBottom;

    private final Paint scorePaint = new Paint();

    private Drawable left;

    private Drawable left_pressed;

    private Drawable right;

    private Drawable right_pressed;

    private final Python python;

    private int backgroundColor;

    /**
     * Starts at 1 instead of 0 until setSurfaceSize supplies the real surface size.
     */
    private int mCanvasWidth = 1;

    private int mCanvasHeight = 1;

    /**
     * Current game state, one of the STATE_* constants; changed only through setState.
     */
    private int mMode = STATE_INDETERMINATE;

    private boolean stripes;

    private Paint mStripesPaint;

    private Paint mPythonPaint;

    /**
     * Four line segments as x0,y0,x1,y1 for Canvas.drawLines: top edge, right edge, bottom edge,
     * left edge of the frame, filled in setSurfaceSize.
     */
    private final float vertexes[] = new float[16];

    private Paint mBorderPaint;

    private final SurfaceHolder surfaceHolder;

    private final GameActivity gameActivity;

    private final SharedPreferences prefs;

    /**
     * Result of the latest Python movement call, interpreted in updateScreen as either food eaten
     * or a crash.
     */
    private boolean hit = false;

    /**
     * Created by setSurfaceSize or restoreState; doDraw uses it without a null check, so it must
     * exist before the first draw.
     */
    private SimplePizza pizza = null;

    /**
     * Time of the latest trackball event, or 0 when no trackball steering is pending.
     */
    private long trackballEvent;

    /**
     * Set whenever steering changes; updateScreen consumes it to call straight or turn once, and
     * otherwise calls updateWorm.
     */
    private boolean wasEvent = false;

    private Vibrator vibrator;

    /**
     * Loop flags for run: threadRun ends the loop, threadPause parks it in wait(); both are
     * changed under the object's monitor by startThread and stopThread.
     */
    private boolean threadRun = true;

    private boolean threadPause = true;

    private final RectF leftRegion = new RectF();

    private final RectF rightRegion = new RectF();

    private String namePresent;

    private final RectF gameBorders = new RectF();

    private View gameView;

    private long newTime;

    /**
     * Milliseconds without trackball events after which checkControls releases trackball steering.
     */
    private static final int TRACKBALL_TIMEOUT = 200;

    /**
     * Display orientation, refreshed from the default display before it is used for layout,
     * restore or restart.
     */
    private static int orientation = 0;

    /**
     * The context must be a GameActivity because of the cast. readPrefs runs first so the stripes
     * paint exists before any drawing.
     */
    public GameThread(Context context, SurfaceHolder holder) {
        super("Game thread");
        gameActivity = (GameActivity) context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        readPrefs();

        surfaceHolder = holder;

        Resources res = context.getResources();

        left = res.getDrawable(R.drawable.button_left);
        right = res.getDrawable(R.drawable.button_right);
        left_pressed = res.getDrawable(R.drawable.button_left_down);
        right_pressed = res.getDrawable(R.drawable.button_right_down);

        mPythonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPythonPaint.setStyle(Paint.Style.STROKE);
        mPythonPaint.setColor(prefs.getInt("LP_python_color", -2406573));
        mPythonPaint.setStrokeWidth(PythonSettings.PYTHON_WIDTH);
        mPythonPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundColor = prefs.getInt("LP_background_color", Color.WHITE);

        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(PythonSettings.PYTHON_WIDTH / 2);

        vibrator = (Vibrator) gameActivity
                .getSystemService(Context.VIBRATOR_SERVICE);

        // The Python is only given its length here; startPython or restoreState positions it
        // later.
        python = new Python(PythonSettings.startLength);

        scorePaint.setTextSize(PythonSettings.TEXT_SIZE);

        highScoreText = new StringBuilder(context
                .getString(R.string.high_score)).append(
                PythonSettings.highScore).toString();

        scoreText = new StringBuilder(context.getString(R.string.score_text))
                .append("0").toString();
    }

    /**
     * Releases steering that came from the trackball once no event has arrived for more than
     * TRACKBALL_TIMEOUT ms. Example: last event at 1000 ms, now 1201 ms, so the delta is 201,
     * which is over 200, and both flags clear, wasEvent is set and the timestamp returns to 0.
     */
    private void checkControls() {

        long current = System.currentTimeMillis();
        long deltaTime = current - trackballEvent;
        if (trackballEvent != 0 && deltaTime > TRACKBALL_TIMEOUT) {

            rightPressed = false;
            leftPressed = false;
            wasEvent = true;
            trackballEvent = 0;
        }
    }

    /**
     * Renders one frame. With onBitmap true, as for the crash snapshot file, it skips the high
     * score, the buttons and the blur, and keeps only the field, the score, the Python, the frame,
     * the food and the crash marker.
     */
    private void doDraw(Canvas canvas, boolean onBitmap) {

        canvas.drawColor(backgroundColor);


        scorePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(scoreText, PythonSettings.TEXT_POS_X + framePadHor,
                PythonSettings.TEXT_POS_Y + this.framePadVertTop, scorePaint);

        if (!onBitmap) {
            scorePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(highScoreText, mCanvasWidth - 
                    PythonSettings.TEXT_POS_X  - framePadHor, PythonSettings.TEXT_POS_Y + this.framePadVertTop,
                    scorePaint);

            // The on-screen buttons are drawn only in touch mode, in their pressed or normal
            // image.
            if (gameView.isInTouchMode()) {
                if (leftPressed) {
                    left_pressed.draw(canvas);
                } else {
                    left.draw(canvas);
                }

                if (rightPressed) {
                    right_pressed.draw(canvas);
                } else {
                    right.draw(canvas);
                }
            }
        }

        // The paint is shared across frames, so the mask filter is cleared every time and the blur
        // is added back only while crashed on screen.
        mPythonPaint.setMaskFilter(null);
        if (mMode == STATE_CRASH && !onBitmap) {
            mPythonPaint.setMaskFilter(new BlurMaskFilter(10,
                    BlurMaskFilter.Blur.NORMAL));
        }

        python.drawWorm(canvas, mPythonPaint);
        // Stripes are a dashed stroke drawn over the same worm path.
        if (stripes) {
            python.drawWorm(canvas, mStripesPaint);
        }

        canvas.drawLines(vertexes, mBorderPaint);

        pizza.draw(canvas);

        // After a crash a blurred red dot of radius 6 marks the hit point, when the Python reports
        // one.
        switch (mMode) {
        case STATE_CRASH: {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            paint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
            PointF hit = python.getWormHit();
            if (hit != null) {
                canvas.drawCircle(hit.x, hit.y, 6, paint);
            }
            break;
        }
        default:
        }
    }

    /**
     * Maps left keys (up, left, Q, Z) and right keys (down, right, P, comma) to steering. A
     * repeated key-down while the key is held does not set wasEvent again. Returns whether the key
     * was one of those handled here.
     */
    public boolean doKeyDown(int keyCode, KeyEvent msg) {

        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_Q:
        case KeyEvent.KEYCODE_Z: {
            if (!leftPressed) {
                leftPressed = true;
                wasEvent = true;
            }
            handled = true;
            break;
        }
        // Center and space pause the game, and only when it is running.
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_SPACE: {
            pause();
            handled = true;
            break;
        }
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_P:
        case KeyEvent.KEYCODE_COMMA:
        {
            if (!rightPressed) {
                rightPressed = true;
                wasEvent = true;
            }
            handled = true;
            break;
        }
        }
        return handled;
    }

    /**
     * Releasing a steering key always clears its flag and sets wasEvent, even if the flag was
     * already clear.
     */
    public boolean doKeyUp(int keyCode, KeyEvent msg) {

        boolean handled = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_Q:
        case KeyEvent.KEYCODE_Z: {
            leftPressed = false;
            wasEvent = true;
            handled = true;
            break;
        }
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_P:
        case KeyEvent.KEYCODE_COMMA:
        {
            rightPressed = false;
            wasEvent = true;
            handled = true;
            break;
        }
        }

        return handled;
    }

    /**
     * On ACTION_DOWN, a touch in a button region steers that way and drops the other direction. A
     * touch outside both regions pauses the game unless it is already crashed or paused. Any
     * release or cancel clears both flags. Returns true for every event.
     */
    public boolean doTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            float x = event.getX();
            float y = event.getY();

            // A second press on an already-held side falls through every branch, because the point
            // is inside a region, so nothing changes.
            if (!leftPressed && leftRegion.contains(x, y)) {
                rightPressed = false;
                leftPressed = true;
                wasEvent = true;
            } else if (!rightPressed && rightRegion.contains(x, y)) {
                rightPressed = true;
                leftPressed = false;
                wasEvent = true;
            } else if (!leftRegion.contains(x, y)
                    && !rightRegion.contains(x, y) && mMode != STATE_CRASH
                    && mMode != STATE_PAUSE) {
                setState(STATE_PAUSE);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL: {
            rightPressed = false;
            leftPressed = false;
            wasEvent = true;
        }
        }

        return true;

    }

    /**
     * A negative x steers left and a positive x steers right; x equal to 0 only refreshes the
     * timestamp. The timestamp is set on every event, and checkControls releases the steering 200
     * ms after the last one.
     */
    public boolean doTrackballEvent(MotionEvent event) {

        if (!leftPressed && event.getX() < 0) {
            rightPressed = false;
            leftPressed = true;
            wasEvent = true;
        } else if (!rightPressed && event.getX() > 0) {
            rightPressed = true;
            leftPressed = false;
            wasEvent = true;
        }
        trackballEvent = System.currentTimeMillis();

        return true;

    }

    public int getGameState() {
        return mMode;
    }

    /**
     * Shorter side of the surface, passed to the Python and pizza for scaling; for example 480x800
     * gives 480.
     */
    private float getRotateFactor() {
        return mCanvasHeight < mCanvasWidth ? mCanvasHeight : mCanvasWidth;
    }

    public int getScore() {
        return score;
    }

    public void pause() {

        if (mMode == STATE_RUNNING) {
            setState(STATE_PAUSE);
        }
    }

    /**
     * Sets the flag without notifying; the run loop parks at the start of its next iteration.
     */
    public void pauseThread() {
        threadPause = true;
    }

    /**
     * mStripesPaint is created only when stripes are enabled; doDraw uses it only under the same
     * flag.
     */
    private void readPrefs() {
        stripes = prefs.getBoolean("LP_stripes", true);
        if (stripes) {
            mStripesPaint = new Paint();
            mStripesPaint.setStyle(Paint.Style.STROKE);
            mStripesPaint.setColor(prefs.getInt("LP_stripes_color", Color.BLACK));
            mStripesPaint.setStrokeWidth(PythonSettings.PYTHON_WIDTH);
            mStripesPaint.setPathEffect(new DashPathEffect(new float[] {
                    PythonSettings.STRIPE_SHORT, PythonSettings.STRIPE_LONG },
                    0));
        }
        namePresent = prefs.getString("LP_username", "");
    }

    /**
     * Repositions the Python for the current orientation and size, refreshes the high-score text,
     * and enters STATE_RUNNING, which also clears any saved state.
     */
    public void restartGame() {
        hit = false;
        orientation = gameActivity.getWindowManager().getDefaultDisplay().getOrientation();

        python.startPython(orientation, getRotateFactor());

        highScoreText = new StringBuilder(gameActivity
                .getString(R.string.high_score))
                .append(PythonSettings.highScore).toString();

        setState(STATE_RUNNING);
    }

    /**
     * If "StateSaved" is set, restores the Python, the score and the food from "PythonState" at
     * the current orientation and rotate factor and enters STATE_RESTORED. Otherwise it starts a
     * new game. Returns whether saved state was found. The canvas size must already be set, as
     * setSurfaceSize does before calling this.
     */
    public boolean restoreState() {

        SharedPreferences state = gameActivity.getSharedPreferences(
                "PythonState", Context.MODE_PRIVATE);

        boolean restored = state.getBoolean("StateSaved", false);
        orientation = gameActivity.getWindowManager().getDefaultDisplay().getOrientation();

        if (restored) {
            python.restoreState(state, orientation, this.getRotateFactor());
            if (pizza == null) {
                pizza = new SimplePizza();
                pizza.setColor(prefs.getInt("LP_food_color", -6283024));
            }

            score = state.getInt("Current Score", 0);
            scoreText = new StringBuilder(gameActivity.getString(R.string.score_text))
                    .append(score).toString();

            SimplePizza.restoreState(state, orientation, this
                    .getRotateFactor());

            setState(STATE_RESTORED);

        } else {
            this.restartGame();
        }

        return restored;
    }

    @Override
    public void run() {

        while (threadRun) {

            // The thread starts paused and blocks here until startThread clears the pause or
            // stopThread ends the run; both are checked under the lock, so a call made before the
            // wait is not missed. After waking it clears the pause and rechecks threadRun, so
            // stopThread ends the loop.
            if (threadPause) {

                try {
                    synchronized (this) {
                        if (threadPause && threadRun)
                            wait();
                    }
                } catch (InterruptedException e) {
                }

                // The pause is cleared even when stopThread caused the wake-up; continue then
                // rechecks threadRun, so the loop exits instead of drawing.
                threadPause = false;

                continue;
            }

            Canvas c = null;
            try {
                // Holding the surfaceHolder lock keeps input timeouts, movement and drawing atomic
                // with respect to the crash-snapshot thread, which draws under the same lock.
                synchronized (surfaceHolder) {
                    checkControls();
                    // updateScreen returns false when too little time has passed to move, so no
                    // canvas is locked that iteration.
                    if (updateScreen()) {
                        c = surfaceHolder.lockCanvas();
                        if (c != null) {
                            doDraw(c, false);
                        }
                    }
                }
            } finally {
                // Unlocking in finally posts the canvas even if drawing throws, so the surface is
                // not left locked.
                if (c != null)
                    surfaceHolder.unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Writes the Python, the food, the score and the "StateSaved" flag, then commits
     * synchronously. orientation is refreshed only after saving, so the data is stored under the
     * orientation that was in effect before.
     */
    public void saveState() {
        SharedPreferences state = gameActivity.getSharedPreferences(
                "PythonState", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = state.edit();

        python.saveState(editor, orientation, this.getRotateFactor());
        SimplePizza.saveState(editor, orientation, this.getRotateFactor());

        editor.putInt("Current Score", score);
        editor.putBoolean("StateSaved", true);

        editor.commit();
        orientation = gameActivity.getWindowManager().getDefaultDisplay().getOrientation();
    }

    /**
     * Unknown modes are ignored.
     */
    public void setState(int mode) {
        switch (mode) {
        case STATE_RUNNING: {
            // Running makes any saved snapshot stale, so it is cleared.
            PythonSettings.clearSavedState(gameActivity);
            // Held steering is dropped; if any was held, wasEvent makes the next step call
            // straight, since both flags are now equal.
            if (leftPressed || rightPressed) {
                wasEvent = true;
            }
            leftPressed = rightPressed = false;
            // Restarting the clock prevents the paused interval from producing one large step;
            // updateScreen also caps it.
            oldTime = System.currentTimeMillis();
            mMode = mode;

            gameActivity.getHandler().sendEmptyMessage(GameActivity.PLAYING);
            break;
        }
        case STATE_PAUSE: {
            mMode = mode;
            // Pausing saves the game so restoreState can resume it later.
            saveState();
            gameActivity.getHandler().sendEmptyMessage(GameActivity.PAUSED);
            System.gc();
            break;
        }
        // A crash vibrates for 20 ms and clears the saved state, so a later restoreState starts a
        // new game.
        case STATE_CRASH: {
            vibrator.vibrate(20);
            mMode = mode;
            PythonSettings.clearSavedState(gameActivity);

            // Render the crashed field into a private PNG file in the background
            new Thread("Create bitmap") {

                public void run() {
                    // The snapshot uses the current surface size in RGB_565 and is written as
                    // "b.png" in the app's private files.
                    Bitmap bmp = Bitmap.createBitmap(mCanvasWidth,
                            mCanvasHeight, Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(bmp);
                    // The paints are shared with the game loop, which draws under the same lock.
                    synchronized (surfaceHolder) {
                        doDraw(c, true);
                    }
                    try {
                        FileOutputStream out = gameActivity.openFileOutput(
                                "b.png",
                                Context.MODE_PRIVATE);
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        Log.e("Bitmap create", e.getMessage(), e);
                    } catch (IOException e) {
                        Log.e("Bitmap create", e.getMessage(), e);
                    }
                };
            }.start();

            gameActivity.getHandler().sendEmptyMessage(GameActivity.GAME_OVER);
            System.gc();
            break;
        }
        // Same PAUSED message as a pause, but nothing is saved again because the state was just
        // loaded.
        case STATE_RESTORED: {
        	mMode = mode;
        	gameActivity.getHandler().sendEmptyMessage(GameActivity.PAUSED);
        	break;
        }
        }
    }

    /**
     * Recomputes the layout for a new surface size. The padding uses the orientation's extra space
     * plus 3*ratio on each side. Example, portrait with ratio 1 and EXTRA_SPACE_VERT 40:
     * framePadHor = 20 + 3 = 23.
     */
    public void setSurfaceSize(int width, int height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
        orientation = gameActivity.getWindowManager().getDefaultDisplay().getOrientation();

        if (orientation == ORIENTATION_PORTRAIT) {
            framePadHor = PythonSettings.EXTRA_SPACE_VERT / 2
                    + 3 * PythonSettings.ratio;
            framePadVertTop = 3 * PythonSettings.ratio;
            framePadVertBottom = PythonSettings.EXTRA_SPACE_HOR
                    + 3 * PythonSettings.ratio;
        } else {
            framePadHor = PythonSettings.EXTRA_SPACE_HOR / 2
                    + 3 * PythonSettings.ratio;
            framePadVertTop = 3 * PythonSettings.ratio;
            framePadVertBottom = PythonSettings.EXTRA_SPACE_VERT
                    + 3 * PythonSettings.ratio;
        }

        // Chained assignments fill gameBorders and the matching vertexes together, so the drawn
        // frame and the bounds used for collision stay identical.
        gameBorders.left = vertexes[14] = vertexes[12] = vertexes[10] = vertexes[0] = framePadHor;
        gameBorders.top = vertexes[15] = vertexes[5] = vertexes[3] = vertexes[1] = framePadVertTop;
        gameBorders.right = vertexes[8] = vertexes[6] = vertexes[4] = vertexes[2] = mCanvasWidth
                - framePadHor;

        gameBorders.bottom = vertexes[13] = vertexes[11] = vertexes[9] = vertexes[7] = mCanvasHeight
                - framePadVertBottom;

        // doDraw reads gameView, so it needs this lookup to have run first.
        gameView = gameActivity.findViewById(R.id.game);

        // The button areas are registered with SimplePizza as areas to avoid, replacing those from
        // any earlier size.
        SimplePizza.clearAreasToAvoid();

        // Portrait touch regions are the lower half of each edge, ONSCREEN_BUTTON_WIDTH*ratio
        // wide. Example, 480x800 with ratio 1: left (0,400,150,800), right (330,400,480,800). In
        // landscape they are full-height strips.
        if (orientation == ORIENTATION_PORTRAIT) {
            SimplePizza.addAreaToAvoid(new RectF(0, mCanvasHeight - ONSCREEN_BUTTON_HEIGHT * PythonSettings.ratio, mCanvasWidth, mCanvasHeight));
            leftRegion.set(0, height / 2, ONSCREEN_BUTTON_WIDTH
                    * PythonSettings.ratio, height);
            rightRegion.set(width - ONSCREEN_BUTTON_WIDTH * PythonSettings.ratio, height / 2,
                    width,  height);
        } else {
            SimplePizza.addAreaToAvoid(
            		new RectF(0, mCanvasHeight - ONSCREEN_BUTTON_HEIGHT * PythonSettings.ratio, ONSCREEN_BUTTON_WIDTH *PythonSettings.ratio, mCanvasHeight));
            SimplePizza.addAreaToAvoid(
                    new RectF(mCanvasWidth - ONSCREEN_BUTTON_WIDTH * PythonSettings.ratio
                            , mCanvasHeight - ONSCREEN_BUTTON_HEIGHT * PythonSettings.ratio, mCanvasWidth, mCanvasHeight));
            leftRegion.set(0, 0, ONSCREEN_BUTTON_WIDTH
                    * PythonSettings.ratio, height);
            rightRegion.set(width - ONSCREEN_BUTTON_WIDTH
                    * PythonSettings.ratio, 0, width, height);
        }

        // The button images always sit in the bottom corners at 150*ratio square, whatever the
        // touch regions are.
        left.setBounds(0, (int) (height - ONSCREEN_BUTTON_HEIGHT * PythonSettings.ratio),
                (int) (ONSCREEN_BUTTON_WIDTH * PythonSettings.ratio), height);
        left_pressed.setBounds(0,
                (int) (height - ONSCREEN_BUTTON_HEIGHT * PythonSettings.ratio),
                (int) (ONSCREEN_BUTTON_WIDTH * PythonSettings.ratio), height);
        right.setBounds(
                (int) (width - ONSCREEN_BUTTON_WIDTH * PythonSettings.ratio),
                (int) (height - ONSCREEN_BUTTON_HEIGHT * PythonSettings.ratio),
                width, height);
        right_pressed
                .setBounds(
                        (int) (width - ONSCREEN_BUTTON_WIDTH * PythonSettings.ratio),
                        (int) (height - ONSCREEN_BUTTON_HEIGHT * PythonSettings.ratio),
                        width, height);
        SimplePizza.setBounds(gameBorders);
        // The food is created and placed only once; later size changes keep it.
        if (pizza == null) {
            pizza = new SimplePizza();
            pizza.setColor(prefs.getInt("LP_food_color", -6283024));
            SimplePizza.nextFood();
        }
        // Each surface size change ends by restoring the saved game or starting a new one.
        this.restoreState();
    }

    /**
     * threadRun is set before notifying, so a thread that wakes sees both flags.
     */
    public void startThread() {
        threadRun = true;
        synchronized (this) {
            threadPause = false;
            notify();
        }
    }

    /**
     * notify wakes a parked loop so it can observe threadRun and exit.
     */
    public void stopThread() {
        threadRun = false;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Moves the Python only while running; in any other state it returns true so the frame is
     * redrawn. The step is PYTHON_SPEED times the elapsed ms. Example, 0.1 per ms over 25 ms gives
     * 2.5. Under 1 it returns false without touching oldTime, so elapsed time accumulates until
     * the next call.
     */
    private boolean updateScreen() {

        if (mMode != STATE_RUNNING) {
            return true;
        }

        newTime = System.currentTimeMillis();

        dLength = Python.PYTHON_SPEED * (newTime - oldTime);
        if (dLength < 1) {
            return false;
        }

        // A long gap moves at most PYTHON_WIDTH-1 per step.
        if (dLength > PythonSettings.PYTHON_WIDTH - 1) {
            dLength = PythonSettings.PYTHON_WIDTH - 1;
        }

        oldTime = newTime;

        // A pending input change is applied once: straight when both flags match, otherwise a
        // turn, with false for left and true for right.
        if (wasEvent) {
            if (leftPressed == rightPressed) {
                hit = python.straight(dLength, gameBorders, pizza);
            } else if (leftPressed) {
                hit = python.turn(false, dLength, gameBorders, pizza);
            } else if (rightPressed) {
                hit = python.turn(true, dLength, gameBorders, pizza);
            }
            wasEvent = false;
        } else {
            hit = python.updateWorm(dLength, gameBorders, pizza);
        }
        // Score is growth beyond the start length times SCORE_SCALE, clamped at 0.
        score = (int) ((python.getLength() - PythonSettings.startLength) * PythonSettings.SCORE_SCALE);
        if (score < 0) {
            score = 0;
        }
        if (score != oldScore) {

            scoreText = new StringBuilder(
                    gameActivity.getString(R.string.score_text))
                    .append(score).toString();
            oldScore = score;
        }
        // A hit with no worm hit point is treated as eating: vibrate, place new food, grow
        // targetLength, and clear hit so the crash check below does not fire.
        if (hit) {
            if (python.getWormHit() == null) {

                vibrator.vibrate(20);
                SimplePizza.nextFood();
                python.targetLength += PythonSettings.FOOD_INC;
                hit = false;
            }
        }
        // Any other hit is a crash; the high score is updated after the state change.
        if (hit) {
            setState(STATE_CRASH);
            PythonSettings.updateHighScore(gameActivity, score);
        }
        return true;
    }
}
