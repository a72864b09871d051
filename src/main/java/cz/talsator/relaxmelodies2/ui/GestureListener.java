/*
 * Receives SvetluskaView's taps, four-way swipes and rotation steps (degrees / 3600).
 */
package cz.talsator.relaxmelodies2.ui;

public interface GestureListener {
    void onTap();
    void onRotate(float alpha);
    void onSwipeLeft();
    void onSwipeRight();
    void onSwipeUp();
    void onSwipeDown();
}
