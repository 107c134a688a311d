/*
 * Feeds each animator frame's value into the overlay's progress and requests a redraw.
 */
package app.lorbetix

import android.animation.ValueAnimator

class FadeUpdateListener(val owner: FadeOverlayView) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) { owner.progress = animator.animatedValue as Float; owner.invalidate() }
    }
