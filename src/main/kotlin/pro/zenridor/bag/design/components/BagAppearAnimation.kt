package pro.zenridor.bag.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import pro.zenridor.bag.design.BagMotion

/** Доводит значение появления до 1 за 220 мс с кривой [BagMotion.enter]. */
suspend fun Animatable<Float, AnimationVector1D>.bagAppearAnimation() {
  // Starts from the current value, so an interrupted appearance resumes rather than restarting.
  animateTo(targetValue = 1f, animationSpec = tween(220, easing = BagMotion.enter))
}
