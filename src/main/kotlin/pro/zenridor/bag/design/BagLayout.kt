package pro.zenridor.bag.design

/** Form factor the shell is laid out for. */
enum class BagLayout { Phone, Desktop }
