package pro.zenridor.bag.domain

// Календарная дата как числа.
data class Ymd(val y: Int, val m: Int, val d: Int)
