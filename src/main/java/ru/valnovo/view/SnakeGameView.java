/*
 * Runs a snake game on a SurfaceHolder: run() is a loop that turns touch, swipe and key input,
 * read from public static fields, into a left, right or straight move of a Snake scaled by elapsed
 * time, then draws the frame through drawFrame while holding the surface lock. The int state
 * drives both drawing and input handling; setState changes it, saves or clears the stored game in
 * the "PythonState" preferences and sends a message to the activity's handler. setSize must run
 * before frames are drawn, since it creates the snake, paints, border, touch boxes, view reference
 * and food and then restores a saved game or starts a new one. pause and resume coordinate with
 * the loop through this object's monitor.
 */
package ru.valnovo.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.larvalabs.svgandroid.SVGBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.valnovo.R;
import ru.valnovo.codec.ImageCodec;
import ru.valnovo.food.CircleFood;
import ru.valnovo.food.PictureFood;
import ru.valnovo.snake.GameSettings;
import ru.valnovo.snake.Snake;

/*
Desc: Game view, draw graphics, handle events and refresh model
*/

public final class SnakeGameView implements Runnable
{
    /**
     * 1 when the view is wider than tall, else 0; set in setSize and used to pick which offset
     * pair is passed to snake and food save, load and reset. Static, so every instance shares it.
     */
    private static int orientation;
    /**
     * Touch position, tested by run each tick against leftBox and rightBox, but only while
     * touching is true.
     */
    public static float touchX;
    public static float touchY;
    /**
     * Only the sign of swipeX is read: positive turns right and negative turns left, and only
     * while lastTouchTime is within 200 ms.
     */
    public static float swipeX;
    /**
     * 0 means no swipe is pending; run sets it back to 0 once more than 200 ms have passed.
     */
    public static long lastTouchTime;
    public static boolean touching = false;
    /**
     * run reads slot 0 as left and slot 1 as right; resetGame clears every slot.
     */
    public static boolean[] keyDown = new boolean[3];
    /**
     * randomFood and sensitivity are static and each constructor overwrites them from the
     * preferences, so the last view built sets the shared value.
     */
    public static boolean randomFood = true;
    public static float sensitivity = GameSettings.defaultSensitivity;
    /**
     * Values of state. LOSTMENU is only the initial value; setState has no case for it, so passing
     * it leaves the state unchanged.
     */
    private static final int MAIN = 2;
    private static final int WINMENU = 3;
    private static final int RUNNING = 1;
    private static final int LOSTMENU = 0;
    private static final int PAUSED = 4;
    private static final int FADEAWAY = 5;

    private final Paint textPaint;
    /**
     * True only when the simple-food preference is off and GameSettings.getPythonKaa() returns
     * true; it picks PictureFood over CircleFood and the matching respawn call.
     */
    private boolean useComplexFood;
    /**
     * Null when vibration is off; every vibrate call is guarded by vibrateOn.
     */
    private Vibrator vibrator;
    private Snake snake;
    private int score;
    private int width;
    private int height;
    private int state;
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Null when sounds are off; each play is guarded by soundsOn, and run releases the pool when
     * the loop ends.
     */
    private SoundPool soundPool;
    /**
     * Time of the last applied move; step is measured from it, and it only advances when a step of
     * at least 1 is taken.
     */
    private long lastTime;
    /**
     * Result of the last move: 1 means food was eaten. In game mode 2 only 3 has an effect,
     * wrapping the head; outside mode 2 any other nonzero value ends the game.
     */
    private int eatResult;
    private CircleFood food;
    private final Paint headPaint;
    /**
     * running keeps the loop alive and paused makes it wait on this object; the constructor sets
     * both to true, so run blocks until resume is called.
     */
    private boolean running;
    private boolean paused;
    /**
     * Insets of the field from the side and top edges, set in setSize; bottomMargin is the inset
     * at the bottom.
     */
    private float textX;
    private float textY;
    private float bottomMargin;
    private long now;
    /**
     * Distance moved this tick, in the units Snake.stepScale converts milliseconds to; run clamps
     * it to margin - 1.
     */
    private float step;
    /**
     * Touch areas for turning left and right, placed by orientation in setSize.
     */
    private final RectF leftBox;
    private final RectF rightBox;
    private String highScoreText;
    private String scoreText;
    /**
     * Splash drawn at the hit point during FADEAWAY; splashSize is its height, used for both axes
     * when centring.
     */
    private final Picture splashPicture;
    private final int splashSize;
    /**
     * FADEAWAY counters: splashTimer falls by 5 per frame from 255, and splashZoom grows by 0.06
     * per frame from 0.1 until it reaches 1.
     */
    private int splashTimer;
    private float splashZoom;
    /**
     * Four line segments for drawLines, each stored as two x,y points.
     */
    private final float[] border;
    /**
     * Frames to wait in WINMENU after nextPoint returns false before beginMeasure restarts the
     * sequence.
     */
    private int fadeCount;
    /**
     * Score that scoreText was last built from.
     */
    private int lastScore;
    /**
     * Field rectangle that matches border; run passes it to the snake's moves as the walls, and
     * setSize passes it to PictureFood.setBounds.
     */
    private final RectF fieldBounds;
    /**
     * Two segments each, forming a chevron drawn over the touch boxes.
     */
    private final float[] leftArrow;
    private final float[] rightArrow;
    /**
     * Grows by step only while the snake is growing; its integer part picks the dash phase, so the
     * stripes shift along the body.
     */
    private float stripesOffset;
    /**
     * One dash effect per whole unit of the dash period, with phases 0, -1, -2 and so on, built in
     * setSize.
     */
    private DashPathEffect[] dashEffects;
    private final int backgroundColor;
    /**
     * The view with id game; drawFrame asks it whether touch mode is on before drawing the arrows.
     */
    private View gameView;

    private final SurfaceHolder surface;
    private final SharedPreferences prefs;
    private boolean stripesOn;
    private boolean vibrateOn;
    private boolean soundsOn;
    private boolean simpleFoodPref;
    private Paint pythonPaint;
    private final GameActivity act;
    private Paint stripesPaint;
    private final int biteSoundId;
    private final int headshotSoundId;
    private Paint borderPaint;
    /**
     * Taken from the intent extra game_mode, default 1. Mode 0 draws with the camera following the
     * head, mode 2 wraps the head through walls, and other modes end the game on a hit.
     */
    private final int gameMode;

    /*
    Desc: Init values, decode pictures, load all prefs, defaults
    */
    public SnakeGameView(final Context context, final SurfaceHolder surfaceHolder)
    {
        // Only reads preferences and loads the sounds and splash; the snake, its paints, sizes and
        // food are made later in setSize, so width and height start at 1.
        surface = surfaceHolder;
        act = (GameActivity) context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        stripesOn = prefs.getBoolean("LP_stripes", true);
        randomFood = prefs.getBoolean("LP_random_food", true);
        sensitivity = prefs.getFloat("LP_sensitivity", GameSettings.defaultSensitivity);
        soundsOn = prefs.getBoolean("LP_sounds", true);
        vibrateOn = prefs.getBoolean("LP_vibrate", true);
        simpleFoodPref = prefs.getBoolean("LP_simple_food", true);
        width = 1;
        height = 1;
        score = 0;
        state = LOSTMENU;
        leftPressed = false;
        rightPressed = false;
        lastTime = System.currentTimeMillis();
        eatResult = 0;
        food = null;
        running = true;
        paused = true;
        border = new float[16];
        leftBox = new RectF();
        rightBox = new RectF();
        splashZoom = 1.0F;
        lastScore = 0;
        fieldBounds = new RectF();
        leftArrow = new float[8];
        rightArrow = new float[8];
        stripesOffset = 0.0F;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        useComplexFood = (!simpleFoodPref && (GameSettings.getPythonKaa()));
        gameMode = act.getIntent().getIntExtra("game_mode", 1);
        backgroundColor = prefs.getInt("LP_background_color", 0xFFFFFFFF);
        if (vibrateOn)
            vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        else
            vibrator = null;
        snake = null;
        // Built here and again in resetGame, so a new high score shows only after the next reset.
        highScoreText = context.getString(R.string.high_score) + GameSettings.highScore;
        scoreText = context.getString(R.string.score_text) + "0";
        if (soundsOn)
        {
            // At most two sounds play at once, on the music stream. Both ids stay 0 when sounds
            // are off, because final fields need a value on every path.
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0x5622);
            biteSoundId = soundPool.load(context, R.raw.bite2, 10);
            headshotSoundId = soundPool.load(context, R.raw.headshot3, 10);
        } else
        {
            soundPool = null;
            headshotSoundId = 0;
            biteSoundId = 0;
        }
        splashPicture = new SVGBuilder().readFromResource(context.getResources(), R.raw.splash).build().getPicture();
        splashSize = splashPicture.getHeight();
    }

    /*
    Desc: Common method to draw UI (state modes)
    */
    private void drawFrame(final Canvas canvas, final boolean notDrawUI)
    {
        // Draws in a fixed order: background and score text first, in screen coordinates; then any
        // camera transform; then the snake, stripes, border and food in that transformed space;
        // then the overlay for the current state. notDrawUI, passed as true only by getScreenshot,
        // drops the high score, the arrows and the WINMENU zoom.
        canvas.drawColor(backgroundColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(scoreText, GameSettings.tailRadius + textX, GameSettings.maxTurnRadius + textY, textPaint);
        if (!notDrawUI)
        {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(highScoreText, width - GameSettings.tailRadius - textX, GameSettings.maxTurnRadius + textY, textPaint);
            if (gameView.isInTouchMode())
            {
                canvas.drawLines(leftArrow, borderPaint);
                canvas.drawLines(rightArrow, borderPaint);
            }
        }
        if (state == WINMENU && !notDrawUI)
        {
            // Moves the head to the screen centre, zooms 4x around it and rotates the canvas by
            // 270 minus the heading around it; nextPoint then advances the snake one point per
            // frame.
            canvas.translate(canvas.getWidth() * 0.5F - snake.position.x, canvas.getHeight() * 0.5F - snake.position.y);
            canvas.scale(4F, 4F, snake.position.x, snake.position.y);
            canvas.rotate(270.0F - snake.heading, snake.position.x, snake.position.y);
            if (!snake.nextPoint())
            {
                // Once nextPoint returns false, each frame takes one from fadeCount; starting from
                // 150, that gives 150 frames before beginMeasure is called and the count is reset,
                // so the sequence repeats.
                fadeCount--;
                if (fadeCount <= 0)
                {
                    snake.beginMeasure();
                    fadeCount = 150;
                }
            }
        }
        // Mode 0 keeps the head centred with the same rotation but no zoom; updateHead is called
        // before position and heading are read for the transform.
        if (gameMode == 0 && state != WINMENU)
        {
            snake.updateHead();
            canvas.translate(canvas.getWidth() * 0.5F - snake.position.x, canvas.getHeight() * 0.5F - snake.position.y);
            canvas.rotate(270.0F - snake.heading, snake.position.x, snake.position.y);
        }
        snake.draw(canvas, pythonPaint);
        if (stripesOn)
        {
            // Example: with 16 effects and stripesOffset at 37.5, index is 37 % 16 = 5, giving
            // phase -5.
            int index = (int) stripesOffset;
            index %= dashEffects.length;
            stripesPaint.setPathEffect(dashEffects[index]);
            snake.draw(canvas, stripesPaint);
        }
        canvas.drawLines(border, borderPaint);
        // save and restore keep any transform the food applies from reaching the overlay drawn
        // next.
        canvas.save();
        food.draw(canvas);
        canvas.restore();
        switch (state)
        {
            case WINMENU :
                {
                    // Marks the hit point with a red dot of radius 6 when the snake has recorded
                    // one.
                    final PointF point = snake.hitPoint;
                    if (point != null)
                        canvas.drawCircle(point.x, point.y, 6F, headPaint);
                    break;
                }

            case RUNNING :
            default:
                break;

            case FADEAWAY :
                // Without a hit point, drawSplash stays false and the state moves to WINMENU on
                // this same frame.
                final PointF point = snake.hitPoint;
                boolean drawSplash = false;
                if (point != null)
                {
                    snake.updateHead();
                    // The splash is centred on the hit point by shifting half its scaled height on
                    // both axes, since splashSize is the picture height.
                    canvas.translate(point.x - (splashSize * splashZoom) / 2.0F, point.y - (splashSize * splashZoom) / 2.0F);
                    canvas.scale(splashZoom, splashZoom);
                    canvas.drawPicture(splashPicture);
                    if (splashZoom < 1.0F)
                        splashZoom += 0.06F;
                    // Falling from 255 in steps of 5, the timer reaches 0 after 51 frames, while
                    // the zoom reaches 1 after about 15.
                    splashTimer -= 5;
                    if (splashTimer <= 0)
                        drawSplash = false;
                    else
                        drawSplash = true;
                }
                if (!drawSplash)
                {
                    // beginMeasure is called before entering WINMENU, where drawFrame then steps
                    // nextPoint each frame.
                    snake.beginMeasure();
                    setState(WINMENU);
                }
                break;
        }
    }

    /*
    Desc: Load saved snake and food state from preferences
    */
    private boolean restoreState()
    {
        // Called at the end of every setSize. With StateSaved set, it loads the snake, food
        // position and score and enters PAUSED; otherwise resetGame starts a new game in RUNNING.
        // The returned flag is ignored by setSize.
        final SharedPreferences settings = act.getSharedPreferences("PythonState", 0);
        final boolean on = settings.getBoolean("StateSaved", false);
        if (on)
        {
            // This offset pair matches the one setState(MAIN) saves with and resetGame resets with
            // for the same orientation; for example, landscape passes offsetY / 2 first and 0
            // second.
            if (orientation == 1)
                snake.loadSnake(settings, orientation, GameSettings.offsetY / 2.0F, 0.0F);
            else
                snake.loadSnake(settings, orientation, 0.0F, GameSettings.offsetX / 2.0F);
            if (food == null)
            {
                if (useComplexFood)
                    food = new PictureFood(act);
                else
                    food = new CircleFood();
                food.setColor(prefs.getInt("LP_food_color", 0xFFA020F0));
            }
            score = settings.getInt("Current Score", 0);
            // The food position is loaded through static PictureFood methods whichever food type
            // is in use, just as setState(MAIN) saves it.
            if (orientation == 1)
                PictureFood.loadState(settings, orientation, GameSettings.offsetY / 2.0F, 0.0F);
            else
                PictureFood.loadState(settings, orientation, 0.0F, GameSettings.offsetX / 2.0F);
            setState(PAUSED);
        } else
        {
            resetGame();
        }
        return on;
    }

    /*
    Desc: Render the field into a PNG and return it encoded as a string
    */
    public final String getScreenshot()
    {
        // The RGB_565 bitmap is freed in finally whether or not encoding worked; result stays null
        // if an IOException escapes outside the encode call.
        final Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Passing true leaves out the high score, the arrows and the WINMENU step, but the other
        // branches still run on this call, so a FADEAWAY frame advances its counters and mode 0
        // calls updateHead.
        drawFrame(new Canvas(screen), true);
        ByteArrayOutputStream out = null;
        String result = null;
        try
        {
            out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            final byte[] png = out.toByteArray();
            try
            {
                // If encode throws, encodeFallback is tried on the same bytes.
                result = ImageCodec.encode(png);
            } catch (IOException ex)
            {
                result = ImageCodec.encodeFallback(png);
            }
        } catch (FileNotFoundException e)
        {
            Log.e("Bitmap create", e.getMessage(), e);
        } catch (IOException e)
        {
            Log.e("Bitmap create", e.getMessage(), e);
        } finally
        {
            screen.recycle();
            if (out != null)
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    Log.e("Bitmap create", e.getMessage(), e);
                }
        }
        return result;
    }

    /*
    Desc: Switch current state and send event messages
    */
    public final void setState(final int state)
    {
        // An unlisted value such as LOSTMENU falls to default and leaves the state as it was. Each
        // case that sends a handler message sets this.state first.
        switch (state)
        {
            default:
                break;

            case RUNNING:
                // Starting play clears the stored game, so a later restoreState starts a new one.
                // lastTime is reset so time spent outside RUNNING is not counted into the first
                // step.
                GameSettings.clearState(act);
                rightPressed = false;
                leftPressed = false;
                lastTime = System.currentTimeMillis();
                this.state = state;
                act.getHandler().sendEmptyMessage(GameActivity.PLAYING);
                break;

            case MAIN:
                this.state = state;
                // Saves the game so that restoreState can bring it back as PAUSED; commit writes
                // synchronously before the activity is told of the pause.
                final SharedPreferences.Editor editor = act.getSharedPreferences("PythonState", 0).edit();
                if (orientation == 1)
                {
                    snake.saveSnake(editor, orientation, GameSettings.offsetY / 2.0F, 0.0F);
                    PictureFood.saveState(editor, orientation, GameSettings.offsetY / 2.0F, 0.0F);
                } else
                {
                    snake.saveSnake(editor, orientation, 0.0F, GameSettings.offsetX / 2.0F);
                    PictureFood.saveState(editor, orientation, 0.0F, GameSettings.offsetX / 2.0F);
                }
                editor.putInt("Current Score", score);
                editor.putBoolean("StateSaved", true);
                editor.putInt("GameMode", gameMode);
                editor.commit();
                act.getHandler().sendEmptyMessage(GameActivity.PAUSED);
                System.gc();
                break;

            case WINMENU:
                this.state = state;
                // Clearing the store means a finished game is not restored later.
                GameSettings.clearState(act);
                act.getHandler().sendEmptyMessage(GameActivity.GAME_OVER);
                if (score > 150 && !act.getPackageName().equals("ru.valnovo"))
                    Toast.makeText(act, "Game over", Toast.LENGTH_LONG).show();
                System.gc();
                break;

            case PAUSED :
                this.state = state;
                act.getHandler().sendEmptyMessage(GameActivity.PAUSED);
                break;

            case FADEAWAY :
                this.state = state;
                // Starts the splash at zoom 0.1 with the timer at 255, and sets fadeCount ready
                // for WINMENU.
                fadeCount = 150;
                splashTimer = 255;
                splashZoom = 0.1F;
                if (vibrateOn)
                    vibrator.vibrate(20L);
                break;
        }
    }

    /*
    Desc: Set the dimensions of the field and its elements
    */
    public final void setSize(final int width, final int height)
    {
        // GameSettings.resize runs first, because every later size here (margin, scale, offsets,
        // radii) is read from GameSettings. The snake and paints are created once, while their
        // widths are updated on every call.
        this.width = width;
        this.height = height;
        GameSettings.resize(width, height);
        if (snake == null)
        {
            snake = new Snake(GameSettings.startLength);
        }
        if (pythonPaint == null)
        {
            pythonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pythonPaint.setStyle(Paint.Style.STROKE);
            pythonPaint.setColor(prefs.getInt("LP_python_color", 0xFFDB4753));
            pythonPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        pythonPaint.setStrokeWidth(GameSettings.margin);
        if (borderPaint == null)
        {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        borderPaint.setStrokeWidth(GameSettings.margin / 2.0F);
        if (stripesOn)
        {
            if (stripesPaint == null)
            {
                stripesPaint = new Paint();
                stripesPaint.setStyle(Paint.Style.STROKE);
                stripesPaint.setColor(prefs.getInt("LP_stripes_color", 0xff000000));
            }
            stripesPaint.setStrokeWidth(GameSettings.margin);
            stripesPaint.setPathEffect(new DashPathEffect(new float[]
                    {
                            GameSettings.lineWidth, GameSettings.turnRadius
                    }, stripesOffset));
            // One effect per unit of the truncated dash period lineWidth + turnRadius; with 10 and
            // 6, that is 16 effects with phases 0 to -15.
            dashEffects = new DashPathEffect[(int) (GameSettings.lineWidth + GameSettings.turnRadius)];
            for (int i = 0; i < dashEffects.length; i++)
                dashEffects[i] = new DashPathEffect(new float[]
                        {
                                GameSettings.lineWidth, GameSettings.turnRadius
                        }, -i);
        }
        // Light border and text on a dark background, dark on a light one
        if (((backgroundColor & 0xff0000) >> 16) + ((backgroundColor & 0xff00) >> 8) + (backgroundColor & 0xff) < 192)
        {
            // The default white sums to 765, so black is chosen; 0xFF303030 sums to 48 * 3 = 144,
            // below 192, so white is used.
            borderPaint.setColor(Color.WHITE);
            textPaint.setColor(Color.WHITE);
        } else
        {
            borderPaint.setColor(Color.BLACK);
            textPaint.setColor(Color.BLACK);
        }
        textPaint.setTextSize(GameSettings.headRadius);
        headPaint.setColor(Color.RED);
        headPaint.setStyle(Paint.Style.FILL);
        // Landscape (1) only when strictly wider than tall, so a square view counts as portrait.
        if (height < width)
            orientation = 1;
        else
            orientation = 0;
        // Landscape swaps which GameSettings offset sets the side inset and which sets the bottom;
        // the top inset is 3 * scale either way.
        if (orientation == 0)
        {
            textX = (GameSettings.offsetX / 2.0F + 3F * GameSettings.scale);
            textY = 3F * GameSettings.scale;
            bottomMargin = (GameSettings.offsetY + 3F * GameSettings.scale);
        } else
        {
            textX = (GameSettings.offsetY / 2.0F + 3F * GameSettings.scale);
            textY = 3F * GameSettings.scale;
            bottomMargin = (GameSettings.offsetX + 3F * GameSettings.scale);
        }
        // Border as four segments: top, right, bottom, left
        fieldBounds.left = border[0] = border[10] = border[12] = border[14] = textX;
        fieldBounds.top = border[1] = border[3] = border[5] = border[15] = textY;
        fieldBounds.right = border[2] = border[4] = border[6] = border[8] = this.width - textX;
        fieldBounds.bottom = border[7] = border[9] = border[11] = border[13] = this.height - bottomMargin;
        gameView = act.findViewById(R.id.game);
        PictureFood.clearBlocked();
        if (orientation == 0)
        {
            // Portrait: the touch boxes are 150 * scale wide and cover the lower half of the
            // screen, and the whole bottom band 150 * scale high goes to addBlocked. Touches above
            // leftBox.top, here the upper half, open MAIN in run.
            PictureFood.addBlocked(new RectF(0.0F, this.height - 150F * GameSettings.scale, this.width, this.height));
            leftBox.set(0.0F, this.height / 2, 150F * GameSettings.scale, this.height);
            rightBox.set(this.width - 150F * GameSettings.scale, this.height / 2, this.width, this.height);
        } else
        {
            // Landscape: the boxes are 150 * scale squares in the two bottom corners, and both
            // squares go to addBlocked.
            PictureFood.addBlocked(new RectF(0.0F, this.height - 150F * GameSettings.scale, 150F * GameSettings.scale, this.height));
            PictureFood.addBlocked(new RectF(this.width - 150F * GameSettings.scale, this.height - 150F * GameSettings.scale, this.width, this.height));
            leftBox.set(0.0F, this.height - 150F * GameSettings.scale, 150F * GameSettings.scale, this.height);
            rightBox.set(this.width - 150F * GameSettings.scale, this.height - 150F * GameSettings.scale, this.width, this.height);
        }
        // With b = 150 * scale, the tip sits at x = b / 3, y = height - b / 2, and the lines run
        // to points 25 * scale to its right, one below and one above, forming a left-pointing
        // chevron; the right arrow mirrors it at width - b / 3.
        leftArrow[2] = (150F * GameSettings.scale) / 3F;
        leftArrow[3] = this.height - (150F * GameSettings.scale) / 2.0F;
        leftArrow[0] = leftArrow[2] + 25F * GameSettings.scale;
        leftArrow[1] = leftArrow[3] + 25F * GameSettings.scale;
        leftArrow[4] = leftArrow[2];
        leftArrow[5] = leftArrow[3];
        leftArrow[6] = leftArrow[0];
        leftArrow[7] = leftArrow[3] - 25F * GameSettings.scale;
        rightArrow[2] = this.width - (150F * GameSettings.scale) / 3F;
        rightArrow[3] = this.height - (150F * GameSettings.scale) / 2.0F;
        rightArrow[0] = rightArrow[2] - 25F * GameSettings.scale;
        rightArrow[1] = rightArrow[3] + 25F * GameSettings.scale;
        rightArrow[4] = rightArrow[2];
        rightArrow[5] = rightArrow[3];
        rightArrow[6] = rightArrow[0];
        rightArrow[7] = rightArrow[3] - 25F * GameSettings.scale;
        PictureFood.setBounds(fieldBounds);
        // Food is made only on the first call and later resizes keep it; its first position is
        // placed before restoreState may overwrite it from a saved game.
        if (food == null)
        {
            if (useComplexFood)
                food = new PictureFood(act);
            else
                food = new CircleFood();
            food.setColor(prefs.getInt("LP_food_color", 0xFFA020F0));
            if (useComplexFood)
                PictureFood.respawn();
            else
                CircleFood.placeFood();
        }
        restoreState();
    }

    public final int getState()
    {
        return state;
    }

    public final int getScore()
    {
        return score;
    }

    public final void onTap()
    {
        // A tap saves and pauses only a running game; in other states it does nothing.
        if (state == RUNNING)
            setState(MAIN);
    }

    public final void requestRedraw()
    {
        paused = true;
    }

    /*
    Desc: Set back to some default state
    */

    public final void resetGame()
    {
        // score is not cleared here; run recomputes it from the snake length on the next tick.
        // Entering RUNNING also clears the stored game.
        eatResult = 0;
        if (orientation == 1)
            snake.reset(orientation, GameSettings.offsetY / 2.0F, 0.0F);
        else
            snake.reset(orientation, 0.0F, GameSettings.offsetX / 2.0F);
        highScoreText = act.getString(R.string.high_score) + GameSettings.highScore;
        for (int i = 0; i < keyDown.length; i++)
            keyDown[i] = false;
        setState(RUNNING);
    }

    public final void resume()
    {
        // running is set before paused is cleared under the lock, so a loop woken by notify sees
        // it true and keeps going.
        running = true;
        synchronized (this)
        {
            paused = false;
            notify();
        }
    }

    public final void pause()
    {
        // running is cleared first, and notify then wakes a waiting loop, which leaves through the
        // while check; a loop in the middle of a frame finishes that frame first.
        running = false;
        synchronized (this)
        {
            notify();
        }
    }

    /*
    Desc: Main loop of the game
    */
    @Override
    public final void run()
    {
        while (running)
        {
            // requestRedraw sets paused, so the loop blocks here until resume() clears it or
            // pause() stops the loop; both are checked under the lock, so a call made before the
            // wait is not missed. After waking it clears paused and rechecks running, so pause()
            // ends the loop.
            if (paused)
            {
                try
                {
                    synchronized (this)
                    {
                        if (paused && running)
                            wait();
                    }
                } catch (final InterruptedException e)
                {
                }
                paused = false;
                continue;
            }
            Canvas canvas = null;
            try
            {
                synchronized (surface)
                {
                    // Left and right are rebuilt from scratch each tick from swipe, touch and
                    // keys; any source can set them, and both being true counts as straight.
                    rightPressed = false;
                    leftPressed = false;
                    // Example: a swipe 150 ms ago with swipeX = 12 turns right this tick; at 250
                    // ms lastTouchTime is cleared and the swipe no longer counts.
                    final long touchDelta = System.currentTimeMillis() - lastTouchTime;
                    if (lastTouchTime != 0L)
                        if (touchDelta > 200)
                            lastTouchTime = 0L;
                        else if (swipeX > 0.0F)
                            rightPressed = true;
                        else if (swipeX < 0.0F)
                            leftPressed = true;
                    if (touching)
                        if (touchY > leftBox.top && touchY < leftBox.bottom && touchX < leftBox.right && touchX > leftBox.left)
                            leftPressed = true;
                        else if (touchY > rightBox.top && touchY < rightBox.bottom && touchX < rightBox.right && touchX > rightBox.left)
                            rightPressed = true;
                        else if ((touchY < leftBox.top) && (state != WINMENU) && (state != MAIN))
                            setState(MAIN);
                    if (keyDown[0])
                        leftPressed = true;
                    if (keyDown[1])
                        rightPressed = true;
                    if (state == RUNNING)
                    {
                        now = System.currentTimeMillis();
                        // Example: with stepScale 0.1, 40 ms gives 4, while 200 ms gives 20,
                        // clipped to 7 for a margin of 8. Below 1 the tick is skipped without
                        // updating lastTime, so time adds up until a full unit passes; no canvas
                        // is locked yet, so continue needs no unlock.
                        step = (now - lastTime) * Snake.stepScale;
                        if (step < 1.0F)
                            continue;
                        if (step > GameSettings.margin - 1.0F)
                            step = GameSettings.margin - 1.0F;
                        lastTime = now;
                        if (snake.currentLength < snake.targetLength)
                            stripesOffset += step;
                        if (leftPressed == rightPressed)
                            eatResult = snake.moveStraight(step, fieldBounds, food);
                        else if (leftPressed)
                            eatResult = snake.moveTurn(false, step, fieldBounds, food);
                        else if (rightPressed)
                            eatResult = snake.moveTurn(true, step, fieldBounds, food);
                        // Score is derived from length each tick rather than counted: 30 units
                        // over startLength at bonusValue 2 gives 60, and a snake shorter than the
                        // start clamps to 0. scoreText is rebuilt only when the score changes.
                        score = (int) ((snake.currentLength - GameSettings.startLength) * GameSettings.bonusValue);
                        if (score < 0)
                            score = 0;
                        if (score != lastScore)
                        {
                            scoreText = act.getString(R.string.score_text) + score;
                            lastScore = score;
                        }
                        if (eatResult == 1)
                        {
                            if (soundsOn)
                                soundPool.play(biteSoundId, 1.0F, 1.0F, 10, 0, 1.0F);
                            if (vibrateOn)
                                vibrator.vibrate(20L);
                            // Eating raises targetLength by the food's reach, and new food is
                            // placed before eatResult is cleared, so the check below sees 0.
                            snake.targetLength += food.getReach();
                            if (useComplexFood)
                                PictureFood.respawn();
                            else
                                CircleFood.placeFood();
                            eatResult = 0;
                        }
                        if (eatResult != 0)
                        {
                            if (gameMode == 2)
                            {
                                // Wrap the head through the opposite wall
                                if (eatResult == 3)
                                {
                                    // A hit point on one edge of fieldBounds is mapped to the
                                    // opposite edge on each axis, so the head comes out across
                                    // the field.
                                    PointF point = snake.hitPoint;
                                    // Example: with left 10 and right 310, a hit at x = 310
                                    // becomes x = 10; a coordinate strictly inside the bounds is
                                    // kept, so only the crossed axis changes.
                                    float hitX = point.x;
                                    float hitY = point.y;
                                    if (hitY <= fieldBounds.top)
                                        hitY = fieldBounds.bottom;
                                    else if (hitY >= fieldBounds.bottom)
                                        hitY = fieldBounds.top;
                                    if (hitX <= fieldBounds.left)
                                        hitX = fieldBounds.right;
                                    else if (hitX >= fieldBounds.right)
                                        hitX = fieldBounds.left;
                                    snake.setTarget(hitX, hitY);
                                }
                            } else
                            {
                                // Outside mode 2, a nonzero result other than 1 plays the hit
                                // sound, starts FADEAWAY and passes the score to saveHighScore.
                                if (soundsOn)
                                    soundPool.play(headshotSoundId, 1.0F, 1.0F, 10, 0, 1.0F);
                                setState(FADEAWAY);
                                GameSettings.saveHighScore(act, score);
                            }
                        }
                    }
                    // Drawing happens inside the surface lock after the move, so each frame shows
                    // the state just computed; the finally block posts the canvas even if
                    // drawFrame throws.
                    canvas = surface.lockCanvas();
                    if (canvas != null)
                        drawFrame(canvas, false);
                }
            } finally
            {
                if (canvas != null)
                    surface.unlockCanvasAndPost(canvas);
            }
        }
        // The loop ends on pause(), when the game screen is destroyed, so the sounds go with it.
        if (soundPool != null)
            soundPool.release();
    }
}
