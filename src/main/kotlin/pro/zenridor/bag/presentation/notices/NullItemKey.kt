package pro.zenridor.bag.presentation.notices

/** Лямбда, возвращающая null для любого элемента. */
private object NullItemKey : (Any?) -> Nothing? by { null }
