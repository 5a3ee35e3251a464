package pro.zenridor.bag.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// флаги фич. payLinksAllowed — показывать ли ссылки на оплату (по умолчанию вкл)
var payLinksAllowed by mutableStateOf(true)

// канал магазина (по умолчанию пусто)
var storeChannel = ""

// true в сборке для магазина
var storeBuild = false
