/*
 * Hosts the snake game on a SurfaceView and turns key, touch and trackball input into static
 * fields of SnakeGameView. A game-loop object, started on its own thread in the constructor, reads
 * those fields. Multi-touch members of MotionEvent are resolved once by reflection; if any is
 * missing, touch handling falls back to single-pointer actions. With two fingers down, pointer ids
 * are recorded so that lifting one finger moves the touch position to the one still down. Surface
 * size changes are forwarded to the loop together with a resume call, and surface destruction
 * sends it a redraw request.
 */
package ru.valnovo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//-----------------------------------------------------------------------------
public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * The loop object is kept here, but the Thread running it is held only in a local variable.
     */
    private final SnakeGameView gameLoop;
    /**
     * Pointer id of the finger from ACTION_DOWN. When that finger lifts first, it is replaced by
     * secondPointerId.
     */
    private int primaryPointerId;
    /**
     * Pointer id of the finger from the most recent pointer-down event.
     */
    private int secondPointerId;

    /**
     * Becomes true only when every field and method below was resolved. onTouchEvent reads it to
     * pick the reflective or plain path.
     */
    private static boolean reflectionAvailable = false;
    /**
     * Values copied from MotionEvent at class load. actionMask strips the pointer bits from
     * getAction(), and the id mask and shift extract the pointer index.
     */
    private static int actionMask;
    private static int actionPointerUp;
    private static int actionPointerDown;
    private static int actionPointerIdMask;
    private static int actionPointerIdShift;

    /**
     * Index-taking variants of getX, getY and getPointerId, plus findPointerIndex and
     * getPointerCount, all invoked reflectively in onTouchEvent.
     */
    private static Method getXMethod;
    private static Method getYMethod;
    private static Method getPointerIdMethod;
    private static Method findPointerIndexMethod;
    private static Method getPointerCountMethod;

    //----------------------------------------------------------------------
    static
    {
        // multi-touch constants and methods are looked up by reflection;
        //  reflectionAvailable stays false if any of them is missing
        try
        {
            // An exception at any lookup skips the rest. Fields already assigned keep their values
            // but are not read, since every use sits behind reflectionAvailable.
            actionMask = MotionEvent.class.getField( "ACTION_MASK" ).getInt( null );

            actionPointerUp = MotionEvent.class.getField( "ACTION_POINTER_UP" ).getInt( null );
            actionPointerDown = MotionEvent.class.getField( "ACTION_POINTER_DOWN" ).getInt( null );
            actionPointerIdMask = MotionEvent.class.getField( "ACTION_POINTER_ID_MASK" ).getInt( null );
            actionPointerIdShift = MotionEvent.class.getField( "ACTION_POINTER_ID_SHIFT" ).getInt( null );

            getXMethod = MotionEvent.class.getMethod( "getX", Integer.TYPE );
            getYMethod = MotionEvent.class.getMethod( "getY", Integer.TYPE );
            getPointerIdMethod = MotionEvent.class.getMethod( "getPointerId", Integer.TYPE );
            findPointerIndexMethod = MotionEvent.class.getMethod( "findPointerIndex", Integer.TYPE );
            getPointerCountMethod = MotionEvent.class.getMethod( "getPointerCount" );

            reflectionAvailable = true;
        }
        catch ( IllegalArgumentException ex )
        {
            // Each failure is only logged, so the class still loads and touch input takes the
            // fallback path.
            Log.w( "GameView", "Static init", ex );
        }
        catch ( SecurityException ex )
        {
            Log.w( "GameView", "Static init", ex );
        }
        catch ( IllegalAccessException ex )
        {
            Log.w( "GameView", "Static init", ex );
        }
        catch ( NoSuchFieldException ex )
        {
            Log.w( "GameView", "Static init", ex );
        }
        catch ( NoSuchMethodException ex )
        {
            Log.w( "GameView", "Static init", ex );
        }
    }

    //----------------------------------------------------------------------
    public GameView( final Context context, final AttributeSet attrs )
    {
        super( context, attrs );

        // register our interest in hearing about changes to our surface
        final SurfaceHolder holder = getHolder();
        // Registering the callback is what routes surfaceChanged and surfaceDestroyed to this view
        // and on to the loop.
        holder.addCallback( this );

        // create the game loop thread
        gameLoop = new SnakeGameView( context, holder );
        // The loop runs on a thread named "Game thread" from construction onward, before any
        // surface exists. surfaceChanged later supplies its size and resumes it.
        final Thread t = new Thread( gameLoop, "Game thread" );
        t.start();

        // let the keyboard/pad events come to us
        setFocusable( true );
    }

    //----------------------------------------------------------------------
    public final SnakeGameView getGameLoop()
    {
        return gameLoop;
    }

    //----------------------------------------------------------------------
    /**
     * Standard override method: called when a keyboard button is pushed.
     * 
     * @param keyCode
     *            the key pushed
     * @param msg
     *            other information about the event
     */
    @Override
    public boolean onKeyDown( final int keyCode, final KeyEvent msg )
    {
        boolean handled = true;

        // Keys map to three slots of SnakeGameView.keyDown: up, left, Q and Z go to slot 0; down,
        // right, P and comma to slot 1; centre and space to slot 2. For example, KEYCODE_P sets
        // keyDown[1]. Unmapped keys return false so the framework can handle them.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_Z:
                SnakeGameView.keyDown[0] = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_COMMA:
                SnakeGameView.keyDown[1] = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                SnakeGameView.keyDown[2] = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    //----------------------------------------------------------------------
    /**
     * Standard override method: called when a keyboard button is released.
     * 
     * @param keyCode
     *            the key released
     * @param msg
     *            other information about the event
     */
    @Override
    public boolean onKeyUp( final int keyCode, final KeyEvent msg )
    {
        boolean handled = true;

        // Uses the same key groups as onKeyDown but clears the slot, so a slot stays true only
        // between its key's down and up events.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_Z:
                SnakeGameView.keyDown[0] = false;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_COMMA:
                SnakeGameView.keyDown[1] = false;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                SnakeGameView.keyDown[2] = false;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    //----------------------------------------------------------------------
    /**
     * Standard override method that passes touch events to the game
     */
    @Override
    public boolean onTouchEvent( final MotionEvent event )
    {
        if ( reflectionAvailable )
        {
            final int action = event.getAction();
            // Masking removes the pointer-index bits. A second finger's press therefore compares
            // equal to actionPointerDown instead of matching none of the cases.
            final int maskedAction = action & actionMask;
            try
            {
                switch (maskedAction)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // The position is written before the flag that tells the loop to read it.
                        SnakeGameView.touchX = event.getX();
                        SnakeGameView.touchY = event.getY();
                        SnakeGameView.touching = true;
                        // The id of the finger at index 0 is kept so it can be recognised later
                        // when some finger lifts.
                        primaryPointerId = ( (Integer) getPointerIdMethod.invoke( event, 0 ) ).intValue();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        int numPointers = 0;
                        numPointers = ( (Integer) getPointerCountMethod.invoke( event ) ).intValue();

                        // only a single-finger move updates the touch position
                        if ( numPointers == 1 )
                        {
                            SnakeGameView.touchX = event.getX();
                            SnakeGameView.touchY = event.getY();
                            SnakeGameView.touching = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    {
                        SnakeGameView.touching = false;
                        break;
                    }
                    // Pointer-down and pointer-up are read at runtime rather than being
                    // compile-time constants. They are therefore tested with if statements inside
                    // default.
                    default:
                    {
                        Object val;
                        if ( maskedAction == actionPointerDown )
                        {
                            // The pointer index comes from the id bits of getAction(). For
                            // example, an action whose id bits hold 1 yields index 1, the second
                            // finger.
                            int pointerIndex = ( action & actionPointerIdMask ) >> actionPointerIdShift;
                            val = getPointerIdMethod.invoke( event, pointerIndex );
                            secondPointerId = ( (Integer) val ).intValue();
                            val = getXMethod.invoke( event, pointerIndex );
                            // The newest finger's position replaces the touch point, while
                            // touching keeps its current value.
                            SnakeGameView.touchX = ( (Float) val ).floatValue();
                            val = getYMethod.invoke( event, pointerIndex );
                            SnakeGameView.touchY = ( (Float) val ).floatValue();
                        }
                        if ( maskedAction == actionPointerUp )
                        {
                            int pointerIndex = ( action & actionPointerIdMask ) >> actionPointerIdShift;
                            val = getPointerIdMethod.invoke( event, pointerIndex );
                            int pointerId = ( (Integer) val ).intValue();

                            // continue tracking the pointer that is still down
                            int otherIndex = -1;
                            // If the primary finger lifted, the second becomes primary and its
                            // index is looked up. If the second lifted, the primary's index is
                            // looked up. Any other lifted finger leaves otherIndex at -1 and the
                            // position unchanged.
                            if ( primaryPointerId == pointerId )
                            {
                                val = findPointerIndexMethod.invoke( event, secondPointerId );
                                otherIndex = ( (Integer) val ).intValue();
                                primaryPointerId = secondPointerId;
                            }
                            else
                            {
                                if ( secondPointerId == pointerId )
                                {
                                    val = findPointerIndexMethod.invoke( event, primaryPointerId );
                                    otherIndex = ( (Integer) val ).intValue();
                                }
                            }

                            // findPointerIndex gives -1 for an id absent from this event, so the
                            // position is updated only for a pointer that was found.
                            if ( otherIndex >= 0 )
                            {
                                val = getXMethod.invoke( event, otherIndex );
                                SnakeGameView.touchX = ( (Float) val ).floatValue();
                                val = getYMethod.invoke( event, otherIndex );
                                SnakeGameView.touchY = ( (Float) val ).floatValue();
                            }
                        }
                    }
                }
            }
            catch ( IllegalArgumentException ex )
            {
                // A reflection failure is logged for that event only, and the event is still
                // consumed below.
                Log.w( "GameView", "onTouchEvent", ex );
            }
            catch ( IllegalAccessException ex )
            {
                Log.w( "GameView", "onTouchEvent", ex );
            }
            catch ( InvocationTargetException ex )
            {
                Log.w( "GameView", "onTouchEvent", ex );
            }
        }
        else
        {
            // Single-pointer fallback: down and move both set the position and mark touching,
            // while up, cancel and outside clear it.
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                {
                    SnakeGameView.touchX = event.getX();
                    SnakeGameView.touchY = event.getY();
                    SnakeGameView.touching = true;
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                {
                    SnakeGameView.touching = false;
                    break;
                }
            }
        }

        // After either path, a touch whose pressure is below SnakeGameView.sensitivity is dropped.
        // For example, with a sensitivity of 0.3, a press reported at 0.2 clears touching even
        // though its position was already written.
        if ( SnakeGameView.touching )
        {
            if ( event.getPressure() < SnakeGameView.sensitivity )
            {
                SnakeGameView.touching = false;
            }
        }
        try
        {
            // Every touch event pauses the calling thread for 50 ms before returning. An interrupt
            // only cuts the pause short and is logged.
            Thread.sleep( 50 );
        }
        catch ( InterruptedException ex )
        {
            Log.w( "GameView", "onTouchEvent", ex );
        }
        // Returning true consumes every touch event, including actions no branch handled, so the
        // view keeps receiving the rest of the gesture.
        return true;
    }

    //----------------------------------------------------------------------
    /**
     * Standard override method that passes trackball events to the game
     */
    @Override
    public boolean onTrackballEvent( final MotionEvent event )
    {
        // Only trackball movement is used: it stamps lastTouchTime and stores the event's
        // horizontal value as swipeX. Other trackball actions, such as presses, change nothing but
        // still get the pause.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_MOVE:
            {
                SnakeGameView.lastTouchTime = System.currentTimeMillis();
                SnakeGameView.swipeX = event.getX();
                break;
            }
        }

        try
        {
            // Pauses 16 ms per trackball event, and an interrupt is logged under the onTouchEvent
            // tag.
            Thread.sleep( 16 );
        }
        catch ( InterruptedException ex )
        {
            Log.w( "GameView", "onTouchEvent", ex );
        }
        return true;
    }

    //----------------------------------------------------------------------
    /**
     * Callback invoked when the Surface has been created and is ready to be used.
     */
    @Override
    public void surfaceCreated( final SurfaceHolder holder )
    {
    }

    //----------------------------------------------------------------------
    /**
     * Callback invoked when the surface dimensions change.
     */
    @Override
    public void surfaceChanged( final SurfaceHolder holder, final int format, final int width, final int height )
    {
        // The size is passed before resume, so the loop restarts with current dimensions. This
        // runs on every size change, not only the first.
        gameLoop.setSize( width, height );
        gameLoop.resume();
    }

    //----------------------------------------------------------------------
    /**
     * Callback invoked when the Surface has been destroyed and must no longer be touched. WARNING: after this method is invoked the Surface will be destroyed
     */
    @Override
    public void surfaceDestroyed( final SurfaceHolder holder )
    {
        // The only call made to the loop when the surface goes away is this redraw request.
        gameLoop.requestRedraw();
    }
}
