/*
 * Builds Android blend-mode color filters through a single static factory method.
 */
package graphics.filter;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class BlendModeFilters {
    /**
     * Each call constructs and returns a fresh filter; nothing is cached or reused.
     */
    public static BlendModeColorFilter createBlendModeColorFilter(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }
}
