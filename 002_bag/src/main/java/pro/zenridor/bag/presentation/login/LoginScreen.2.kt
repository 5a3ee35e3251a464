package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.mark_b

private fun friendly(msg: String): String = humanError(msg)

/** Сообщение под полем: ошибка (красная, значок ⊗) или подсказка
 *  (синяя, значок письма). Если нет ни того, ни другого — ничего не рисуется. */
@Composable
private fun InputMessage(error: String?, note: String?) {
    // The error takes priority: when both are set, only the error is drawn and the note is
    // dropped.
    when {
        error != null -> {
            // The spacer sits inside each branch, so no gap is left under the field when there is
            // nothing to show.
            Spacer(Modifier.height(10.dp))
            BagNotice(error, BagColors.danger, BagIcons.XCircle)
        }
        note != null -> {
            Spacer(Modifier.height(10.dp))
            BagNotice(note, BagColors.blue, BagIcons.Mail)
        }
    }
}

/** true, если сервер отклонил запрос с причиной «cooldown»; для любой другой
 *  ошибки — false. */
private fun isCooldown(e: Throwable): Boolean = (e as? ApiException)?.reason == "cooldown"

/** Шапка экрана входа: значок, название и подзаголовок. */
@Composable
private fun LoginHeader(subtitle: String, hint: TextStyle) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Image(
            painterResource(Res.drawable.mark_b),
            contentDescription = null,
            modifier = Modifier.width(96.dp),
            contentScale = ContentScale.FillWidth
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "Bag route",
            style = TextStyle(
                color = BagColors.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(Modifier.height(4.dp))
        Text(
            subtitle,
            style = hint,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/** Текст ошибки для шага запроса кода: свои формулировки для кулдауна, сбоя
 *  отправки письма, лимита частоты и прочих 4xx; остальное — через [friendly]. */
private fun codeRequestError(e: Throwable): String {
    val ae = e as? ApiException
    // Message and reason are joined and lowercased, so "cooldown" is found in either one and in
    // any case; a null message or a non-ApiException counts as an empty part.
    val hay = ((e.message ?: "") + " " + (ae?.reason ?: "")).lowercase()
    // Order matters: a cooldown wins even when the status is 429 or another 4xx, and send_failed
    // is checked before the status, so its own text is never replaced by the generic 4xx hint.
    return when {
        // Код уже отправлен, новый запрашивать пока рано.
        "cooldown" in hay -> tr("Код уже отправлен. Новый можно запросить чуть позже")
        // Письмо не отправилось: текст сервера, если он есть.
        ae?.reason == "send_failed" -> ae.message?.takeIf { it.isNotBlank() }
            ?: tr(
                "Не удалось отправить письмо на этот адрес. " +
                    "Попробуйте позже или войдите по QR-коду с устройства, где вы уже вошли"
            )
        // 429 — слишком частые запросы: текст сервера или свой.
        ae?.status == 429 -> ae.message?.takeIf { it.isNotBlank() }
            ?: tr("Слишком много запросов кода. Попробуйте позже")
        // Прочие 4xx — скорее всего, неверный адрес.
        ae != null && ae.status in 400..499 ->
            tr("Проверьте адрес почты")
        else -> friendly(e.message ?: "")
    }
}
