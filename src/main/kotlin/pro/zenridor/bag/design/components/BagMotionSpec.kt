package pro.zenridor.bag.design.components

/**
 * Shared motion values: enter/exit durations in milliseconds, the starting
 * scale of an entering element and the blur amount.
 */
object BagMotionSpec {
    /**
     * Exit is shorter than enter, 140 against 220 ms.
     */
    const val enter = 220
    const val exit = 140
    const val fromScale = 0.950f
    const val blur = 6f
}
