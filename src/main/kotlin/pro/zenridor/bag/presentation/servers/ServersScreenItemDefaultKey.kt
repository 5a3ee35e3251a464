/*
 * Key function that returns null for every item it receives.
 */
package pro.zenridor.bag.presentation.servers

object ServersScreenItemDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
