package pro.zenridor.bag.presentation

/** Тип неисправности, который показываем пользователю. */
enum class Trouble { Service, Network, Access }
