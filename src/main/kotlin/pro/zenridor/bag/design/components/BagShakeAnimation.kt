package pro.zenridor.bag.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

/** Затухающее горизонтальное покачивание за 320 мс; при `key == null` ничего не делает. */
suspend fun Animatable<Float, AnimationVector1D>.bagShakeAnimation(key: Any?) {
  // A null key means there is no trigger, so the value is left untouched.
  if (key == null) return
  // Resets first so every shake starts centred; each keyframe then swings smaller and alternates
  // sign (−8, 7, −5, 3, −1) before settling at 0 at 320 ms.
  snapTo(0f)
  animateTo(
    targetValue = 0f,
    animationSpec = keyframes {
      durationMillis = 320
      (-8f) at 40
      7f at 100
      (-5f) at 160
      3f at 220
      (-1f) at 280
    },
  )
}
