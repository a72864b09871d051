// Stand-in for the support library's smooth ease-in/ease-out interpolator: the platform's.
package android.support.v4.h.b;

import android.view.animation.AccelerateDecelerateInterpolator;

public class a extends AccelerateDecelerateInterpolator {}
