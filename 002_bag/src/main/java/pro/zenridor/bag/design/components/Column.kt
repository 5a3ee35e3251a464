package pro.zenridor.bag.design.components

/** A falling column; `y` and `seed` change as it moves. */
private class Column(val x: Float, var y: Float, val speed: Float, val len: Int, var seed: Int)
