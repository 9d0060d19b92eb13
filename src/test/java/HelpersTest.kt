/*
 * Checks that the blend-mode filter factory keeps the color and mode it is given. It also checks
 * that the four indicator setters run without throwing when their first argument is null.
 */
import android.graphics.BlendMode
import android.graphics.Color
import graphics.filter.BlendModeFilters
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import widget.indicator.IndicatorAnimations

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun createsTheBlendModeColorFilter() {
        val filter = BlendModeFilters.createBlendModeColorFilter(Color.RED, BlendMode.MULTIPLY)
        assertEquals(Color.RED, filter.color)
        assertEquals(BlendMode.MULTIPLY, filter.mode)
    }

    @Test
    fun indicatorSettersAcceptANullAnimator() {
        // There is no assertion here: the test passes as long as none of these calls throws.
        IndicatorAnimations.setColor(null, Color.RED)
        IndicatorAnimations.setSelectedColor(null, Color.BLUE)
        IndicatorAnimations.setProgress(null, 0.5f)
        IndicatorAnimations.setSelectedProgress(null, 1f)
    }
}
