package pro.zenridor.bag.data.api

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.CoreStub

class BagApiTest {

    @Test
    fun aNon2xxReplyBecomesApiExceptionWithTheServiceMessageAndReason() = runBlocking {
        CoreStub().use { stub ->
            val e = assertFailsWith<ApiException> { BagApi(stub.endpoint()).loginKey("no such key") }
            // An unknown key gets status 403. The exception carries the service's message and its
            // reason code as separate fields.
            assertEquals(403, e.status)
            assertEquals("Такого ключа нет", e.message)
            assertEquals("bad_key", e.reason)
        }
    }
}
