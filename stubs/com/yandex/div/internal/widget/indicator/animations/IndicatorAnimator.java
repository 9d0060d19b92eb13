// Stand-in for DivKit's indicator animator, which is not served here: IndicatorAnimations only
// names the type.
package com.yandex.div.internal.widget.indicator.animations;

public interface IndicatorAnimator {
}
