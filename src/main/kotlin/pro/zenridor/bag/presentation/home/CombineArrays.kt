/*
 * Supplies a fresh null-filled array with one slot per flow.
 */
package pro.zenridor.bag.presentation.home

import kotlinx.coroutines.flow.Flow

class CombineArrays(private val flows: Array<Flow<*>>) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> = arrayOfNulls<Any?>(flows.size)
}
