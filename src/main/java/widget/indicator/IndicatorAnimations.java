/*
 * Static hooks take an indicator animator plus a color or progress value and return without
 * reading or changing either argument.
 */
package widget.indicator;

import com.yandex.div.internal.widget.indicator.animations.IndicatorAnimator;

// Empty default implementations for IndicatorAnimator callbacks.
public abstract class IndicatorAnimations {
    public static void setColor(IndicatorAnimator animator, int color) {
    }

    public static void setSelectedColor(IndicatorAnimator animator, int color) {
    }

    /**
     * Any progress value is accepted; no range is checked here.
     */
    public static void setProgress(IndicatorAnimator animator, float progress) {
    }

    public static void setSelectedProgress(IndicatorAnimator animator, float progress) {
    }
}
