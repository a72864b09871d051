/*
 * Draws a firefly bitmap at glowX/glowY with a fading trail of glow bitmaps along the finger's
 * path, and turns touches into taps, four-way swipes or rotation steps sent to a GestureListener.
 * onTouchEvent builds gesturePath and moves the firefly. onDraw reads that path, or after lift the
 * saved trailPath, and starts the wander and flicker animations whose listeners write glowX, glowY
 * and alpha back into this view. onDraw ends by invalidating itself, so the view redraws every
 * frame. onAttachedToWindow must run before touches and drawing, since it creates the preferences,
 * gesture detector and animator listeners they use.
 */
package cz.talsator.relaxmelodies2.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.crash.FirebaseCrash;

import cz.talsator.relaxmelodies2.R;
import cz.talsator.relaxmelodies2.RelaxApplication;

import org.apache.commons.lang3.RandomUtils;

import java.util.Random;

/**
 * User input view which controls the firefly
 *
 * @see android.view.View
 * @see android.view.View#onLayout(boolean, int, int, int, int)
 * @see android.view.View#onAttachedToWindow()
 */

public class SvetluskaView extends View {
    private static final String LOG_TAG = SvetluskaView.class.getSimpleName();
    private SharedPreferences preferences;
    /**
     * Shared by all instances; only picks the off-screen starting offsets in onLayout.
     */
    private final static Random random = new Random();
    /**
     * Set on attach to a quarter of the display's shorter side: on a 1080 x 1920 display it is 270
     * px. A swipe path must reach this length before it can turn into a rotation.
     */
    private int minGestureLength;

    /**
     * Decoded once per view; the firefly is drawn twice each frame and the glow once per trail
     * point.
     */
    private final Bitmap fireflyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.svetluskanew);
    private final Bitmap glowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glownew);

    private final Paint paint = new Paint();
    /**
     * Reused to measure both gesturePath and trailPath; position receives each sampled trail
     * point.
     */
    private final PathMeasure pathMeasure = new PathMeasure();
    private final float[] position = new float[2];
    /**
     * Finger path of the current touch, reset on lift; while it is non-empty, onDraw draws the
     * live trail and starts no idle wander.
     */
    private final Path gesturePath = new Path();
    /**
     * Tail left behind after lift, cut from the end of gesturePath and shortened by onDraw every
     * frame.
     */
    private final Path trailPath = new Path();
    /**
     * Scratch rectangle for the gesture's bounding box.
     */
    private final RectF bounds = new RectF();

    /**
     * These drive glowX, glowY and alpha through listeners added in onAttachedToWindow; their
     * values are set afresh before each start.
     */
    private final ValueAnimator glowXAnimator = ValueAnimator.ofFloat();
    private final ValueAnimator glowYAnimator = ValueAnimator.ofFloat();
    private final ValueAnimator alphaAnimator = ValueAnimator.ofInt();

    /**
     * Distance in pixels between trail glows along a path; it also divides the diagonal when the
     * trail is sized.
     */
    private byte step = 5;
    /**
     * Glow count per trail, set in onLayout as diagonal / step / 2. A 1080 x 1920 view has a 2202
     * px diagonal, giving 2202 / 5 / 2 = 220 glows spread over 1100 px, half the diagonal.
     */
    private int trailLength;
    /**
     * Firefly centre. It is package-private so the glow update listeners can write it, and touch
     * handling writes it directly too.
     */
    float glowX, glowY;
    /**
     * Paint alpha of the flickering firefly layer, written by AlphaUpdateListener; it starts at 0,
     * then moves between 85 and 254.
     */
    int alpha;
    private GestureListener gestureListener;

    private static final short GESTURE_SWIPE = 0;
    private static final short GESTURE_ROTATE = 1;
    /**
     * Every touch starts in GESTURE_SWIPE. ACTION_MOVE can switch it to GESTURE_ROTATE, where it
     * stays until the next ACTION_DOWN, and flings meanwhile no longer count as swipes.
     */
    private int gestureMode;

    private float startX;
    private float startY;

    /**
     * Centre of the idle wander: the view centre after layout, then the latest touch point.
     */
    private float anchorX;
    private float anchorY;

    private GestureDetectorCompat gestureDetector;


    /**
     * Needed constructor
     *
     * @param context View context
     * @see android.view.View
     */
    public SvetluskaView(Context context) {
        super(context);
    }

    /**
     * Needed constructor
     *
     * @param context View context
     * @param attrs   Inflation attributes
     * @see android.view.View
     */
    public SvetluskaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needed constructor
     *
     * @param context  View context
     * @param attrs    Inflation attributes
     * @param defStyle Inflation style
     * @see android.view.View
     */
    public SvetluskaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needed constructor
     *
     * @param context  View context
     * @param attrs    Inflation attributes
     * @param defStyle Inflation style
     * @see android.view.View
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("unused")
    public SvetluskaView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Runs on every layout pass, so each pass resizes the trail and replays the fly-in.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        @SuppressWarnings("NumericCastThatLosesPrecision")
        int diagonal = (int) Math.sqrt(Math.pow(getMeasuredWidth(), 2) + Math.pow(getMeasuredHeight(), 2));
        trailLength = diagonal / step / 2;
        Log.d(LOG_TAG, glowX + " " + glowY);
        // Over 500 ms the firefly flies from a random point at or beyond the top-left corner,
        // within one view width and height of it, to the view centre.
        glowXAnimator.setFloatValues(-random.nextInt(getWidth()), getWidth() / 2);
        glowXAnimator.setDuration(500).start();
        glowYAnimator.setFloatValues(-random.nextInt(getHeight()), getHeight() / 2);
        glowYAnimator.setDuration(500).start();

        // The idle wander centres on the view middle until the first touch.
        anchorX = getWidth() / 2;
        anchorY = getHeight() / 2;
    }


    /**
     * Runs again on each attach: it loads preferences for the "screen" switch, display metrics for
     * the gesture threshold and canvas density, and a new gesture detector.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Log.i(LOG_TAG, "Attached to window");
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        //noinspection ConstantConditions
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        minGestureLength = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 4;
        Log.d(LOG_TAG, "MIN_GESTURE_LENGTH = " + minGestureLength);
        // A view attached again replaces its update listeners rather than adding more.
        glowXAnimator.removeAllUpdateListeners();
        glowXAnimator.addUpdateListener(GlowXUpdateListener.create(this));
        // All three animators share the application's interpolator.
        glowXAnimator.setInterpolator(RelaxApplication.interpolator);
        glowYAnimator.removeAllUpdateListeners();
        glowYAnimator.addUpdateListener(GlowYUpdateListener.create(this));
        glowYAnimator.setInterpolator(RelaxApplication.interpolator);
        alphaAnimator.removeAllUpdateListeners();
        alphaAnimator.addUpdateListener(AlphaUpdateListener.create(this));
        alphaAnimator.setInterpolator(RelaxApplication.interpolator);

        gestureDetector = new GestureDetectorCompat(getContext(), gestureCallback);
    }

    /**
     * Taps always reach the listener; flings count as swipes only while the gesture is still in
     * swipe mode.
     */
    @SuppressWarnings("ObjectEquality")
    private final GestureDetector.SimpleOnGestureListener gestureCallback = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (gestureListener != null)
                gestureListener.onTap();
            else
                FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Listener is null!");
            // Reports the tap as handled only when a listener is set.
            return gestureListener != null;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (gestureListener != null && gestureMode == GESTURE_SWIPE) {
                Log.d(LOG_TAG, velocityX + " " + velocityY);
                // The faster axis wins, and ties go horizontal: velocity (-1200, 300) gives
                // onSwipeLeft. Positive y points down the screen, so a positive velocityY means
                // onSwipeDown.
                if (Math.abs(velocityX) < Math.abs(velocityY)) {
                    if (velocityY > 0)
                        gestureListener.onSwipeDown();
                    else
                        gestureListener.onSwipeUp();
                } else {
                    if (velocityX > 0)
                        gestureListener.onSwipeRight();
                    else
                        gestureListener.onSwipeLeft();
                }
            } else if (gestureListener == null) {
                FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Listener is null!");
            }
            return gestureListener != null && gestureMode == GESTURE_SWIPE;
        }
    };

    @SuppressWarnings({"ObjectEquality", "NumericCastThatLosesPrecision"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        Log.v(LOG_TAG, "ME" + event.getActionMasked() + " " + event.getX() + " " + event.getY());
        gestureDetector.onTouchEvent(event);
        // Every event moves the wander centre to the finger, so after lift the firefly hovers
        // where the finger left.
        anchorX = event.getX();
        anchorY = event.getY();
        switch (event.getActionMasked()) {
            // Snaps the firefly to the finger and cancels the wander, so the animators stop
            // overwriting glowX and glowY during the touch.
            case MotionEvent.ACTION_DOWN:
                glowX = event.getX();
                glowY = event.getY();
                startX = glowX;
                startY = glowY;
                // Starts a new contour; the path is cleared again on ACTION_UP or ACTION_CANCEL.
                gesturePath.moveTo(glowX, glowY);
                gestureMode = GESTURE_SWIPE;
                glowXAnimator.cancel();
                glowYAnimator.cancel();
            break;
            case MotionEvent.ACTION_MOVE:
                gesturePath.lineTo(event.getX(), event.getY());
                // Without a listener the mode never changes, so no rotation is detected.
                if (gestureListener != null) {
                    switch (gestureMode) {
                        // glowX and glowY still hold the previous touch point here, since they are
                        // updated only after this switch.
                        case GESTURE_ROTATE:
                            gesturePath.computeBounds(bounds, false);
                            float mX = event.getX() - bounds.centerX();
                            float mY = event.getY() - bounds.centerY();
                            float sX = glowX - bounds.centerX();
                            float sY = glowY - bounds.centerY();
                            // a and b form the cross product, and c and d the dot product, of the
                            // two vectors from the box centre. Going from (1, 0) to (0, 1), one
                            // clockwise step on screen, gives +90.
                            float a = mX * sY;
                            float b = sX * mY;
                            float c = mX * sX;
                            float d = mY * sY;

                            // Signed angle between the previous and the current touch point around the gesture centre
                            float alpha = (float) Math.toDegrees(Math.atan2(b - a, c + d));
                            Log.v(LOG_TAG, "\u03b1 = " + alpha);
                            // Scales degrees down, so a 90 degree step is sent as 0.025;
                            // counter-clockwise steps are negative.
                            gestureListener.onRotate(alpha / 3600);
                            break;
                        default:
                            pathMeasure.setPath(gesturePath, false);
                            float gestureLength = pathMeasure.getLength();
                            Log.v(LOG_TAG, "Gesture length " + gestureLength);
                            // The swipe becomes a rotation once the path is at least
                            // minGestureLength long and its bounding box is roughly square, with
                            // width/height strictly between 0.5 and 2. A 400 x 20 straight swipe
                            // (ratio 20) stays a swipe, while a 300 x 280 loop (about 1.07)
                            // rotates. A zero height gives Infinity or NaN, and both stay a swipe.
                            if(gestureLength >= minGestureLength) {
                                gesturePath.computeBounds(bounds, false);
                                float ratio = bounds.width() / bounds.height();
                                Log.v(LOG_TAG, "Bounds " + bounds.width() + " * " + bounds.height() + " (" + ratio + ")");
                                if (ratio < 2 && ratio > 0.5f) {
                                    gestureMode = GESTURE_ROTATE;
                                }
                            }
                    }
                } else
                    FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Listener is null!");
                // This becomes the previous point for the next rotation step.
                glowX = event.getX();
                glowY = event.getY();
            break;
            case MotionEvent.ACTION_CANCEL:
            // Saves the last trailLength * step pixels of the finger path (1100 px in the 220
            // example) as trailPath; PathMeasure pins a negative start to 0, so a shorter path is
            // copied whole. Rewinding gesturePath then lets onDraw draw the fading tail and
            // restart the wander.
            case MotionEvent.ACTION_UP:
                trailPath.rewind();
                pathMeasure.setPath(gesturePath, false);
                pathMeasure.getSegment(pathMeasure.getLength() - trailLength * step, pathMeasure.getLength(), trailPath, true);
                gesturePath.rewind();
            break;
            default:
                Log.w(LOG_TAG, "Unhandled motion event " + event.getActionMasked());
                // Other actions, such as extra pointers, go to the default handler.
                consumed = super.onTouchEvent(event);
            break;
        }

        // Returning true for ACTION_DOWN keeps the rest of that gesture's moves and its lift
        // coming to this view.
        return consumed;
    }


    /**
     * A null listener is allowed: taps and moves then log an error and do nothing else.
     */
    void setGestureListener(GestureListener callback) {
        gestureListener = callback;
    }

    /**
     * Filled on attach; densityDpi also serves as the canvas density in onDraw.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A canvas with no density gets the display density, so getScaledWidth and getScaledHeight
        // scale the bitmaps the same way they are centred.
        if (canvas.getDensity() == Bitmap.DENSITY_NONE)
            canvas.setDensity(displayMetrics.densityDpi);
        // Idle wander: once no touch path exists and both glow animations have ended, a target is
        // picked within 1% of the view size around the anchor. On a 1080 px wide view with anchorX
        // 540, x falls in [530, 550), and a negative bound near the left or top edge is raised to
        // 0. The repeated start value keeps the firefly still for the first half of the 400 ms
        // progress.
        if (gesturePath.isEmpty() && !glowXAnimator.isStarted() && !glowYAnimator.isStarted()) {
            int x1 = (int) anchorX - getWidth() / 100;
            int x2 = (int) anchorX + getWidth() / 100;
            int y1 = (int) anchorY - getHeight() / 100;
            int y2 = (int) anchorY + getHeight() / 100;
            glowXAnimator.setFloatValues(glowX, glowX, RandomUtils.nextInt(x1 < 0 ? 0 : x1, x2 < 0 ? 0 : x2));
            glowXAnimator.setDuration(400).start();
            glowYAnimator.setFloatValues(glowY, glowY, RandomUtils.nextInt(y1 < 0 ? 0 : y1, y2 < 0 ? 0 : y2));
            glowYAnimator.setDuration(400).start();
        }

        // Flicker: each run heads to a new random alpha in [85, 255) over 100 to 299 ms, starting
        // from the current value so the alpha never jumps.
        if (!alphaAnimator.isStarted()) {
            alphaAnimator.setIntValues(alpha, RandomUtils.nextInt(85, 255));
            alphaAnimator.setDuration(RandomUtils.nextInt(100, 300)).start();
        }

        // With the "screen" preference off nothing is drawn, but invalidate below keeps the frame
        // loop running.
        if (preferences.getBoolean("screen", true)) {
            if (!gesturePath.isEmpty()) {
                pathMeasure.setPath(gesturePath, false);
                float gestureLength = pathMeasure.getLength();
                // Live trail: a glow every step pixels back from the fingertip, with the newest
                // brightest; points before the path start (len < 0) are skipped.
                for (short i = 1; i <= trailLength; i++) {
                    float len = gestureLength - step * i;
                    if (len >= 0) {
                        pathMeasure.getPosTan(len, position, null);
                        // Fades toward the oldest point. With trailLength 220, alphas run 253 down
                        // to 0. With trailLength 0 the loop body never runs, so there is no
                        // division by zero.
                        paint.setAlpha(255 * (trailLength - i) / trailLength);
                        canvas.drawBitmap(glowBitmap, position[0] - (glowBitmap.getScaledWidth(canvas) / 2), position[1] - (glowBitmap.getScaledHeight(canvas) / 2), paint);
                    }
                }
            } else {
                // After lift the same fade is drawn back from the end of trailPath.
                pathMeasure.setPath(trailPath, false);
                for (short i = 1; i <= trailLength; i++) {
                    float len = pathMeasure.getLength() - step * i;
                    if (len >= 0) {
                        pathMeasure.getPosTan(len, position, null);
                        paint.setAlpha(255 * (trailLength - i) / trailLength);
                        canvas.drawBitmap(glowBitmap, position[0] - (glowBitmap.getScaledWidth(canvas) / 2), position[1] - (glowBitmap.getScaledHeight(canvas) / 2), paint);
                    }
                }
                // Each frame keeps only the newest 90% of the tail, so 1000 px becomes 900, then
                // 810, shrinking toward where the finger left.
                trailPath.rewind();
                pathMeasure.getSegment(pathMeasure.getLength() / 10, pathMeasure.getLength(), trailPath, true);
            }
            // A fixed half-opacity layer under the flickering one keeps the firefly visible even
            // at the lowest flicker alpha.
            paint.setAlpha(127);
            canvas.drawBitmap(fireflyBitmap, glowX - (fireflyBitmap.getScaledWidth(canvas) / 2), glowY - (fireflyBitmap.getScaledHeight(canvas) / 2), paint);
            paint.setAlpha(alpha);
            canvas.drawBitmap(fireflyBitmap, glowX - (fireflyBitmap.getScaledWidth(canvas) / 2), glowY - (fireflyBitmap.getScaledHeight(canvas) / 2), paint);
        }
        // Requests the next frame every time; the animator listeners only set fields, so this loop
        // is what puts their values on screen.
        invalidate();
    }
}
