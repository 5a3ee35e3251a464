package pro.zenridor.bag.presentation.home

/** Preview speed values and graph points; null when unset. */
object SpeedPreview {
    /**
     * Plain fields, not Compose state, so changes do not trigger recomposition.
     */
    var up: Double? = null
    var down: Double? = null
    var points: List<Float>? = null
}
