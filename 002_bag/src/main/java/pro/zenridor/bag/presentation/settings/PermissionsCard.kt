/*
 * Renders two Compose views of device permission state from DevicePermissions: a card with one
 * actionable entry per unresolved step, and a compact summary row. Each keeps a nullable
 * Permissions snapshot, fills it with load() on first composition, refreshes it on every lifecycle
 * resume, and reloads after some user actions, so the UI follows changes made outside the app.
 * PermissionsCard collects row composables and hands them to BagGroup only when at least one
 * remains, using BackgroundSteps as the shared body of its autostart and battery guides. The row
 * reports the same gaps plus an autoPause entry when the device needs it.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.Chevron
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.Permissions

/**
 * Renders nothing while the first load is pending or when nothing is left to resolve; in both
 * cases the trailing spacer is skipped too.
 */
@Composable
fun PermissionsCard(dev: DevicePermissions) {
  // Nothing is rendered until the first load completes.
  val perm = remember { mutableStateOf<Permissions?>(null) }
  val scope = rememberCoroutineScope()
  LaunchedEffect(Unit) {
    val loaded = dev.load()
    if (loaded != perm.value) perm.value = loaded
  }
  // Reload on resume; the state is only replaced when it actually changed.
  LifecycleResumeEffect(Unit) {
    // The resume effect also fires on the first resume, so load can run twice at startup; the
    // comparison keeps the second result from replacing the first when they compare equal.
    scope.launch {
      val p = dev.load()
      if (p != perm.value) perm.value = p
    }
    // No cleanup is needed here; the launched load belongs to scope, which Compose cancels when
    // this composable leaves composition.
    onPauseOrDispose {}
  }
  val danger = BagColors.warn
  val p = perm.value ?: return

  // Entries are composable lambdas so BagGroup can lay them out; at most two are added:
  // notifications, plus either the vendor guide or the battery guide.
  val rows = buildList<@Composable () -> Unit> {
    // 1) Notifications
    if (!p.notifications) {
      add {
        BagRow(
          title = tr("Разрешить уведомления"),
          sub = tr("Без них Android закрывает туннель в фоне."),
          leading = { BagPlate(BagIcons.Info, danger) },
          trailing = { Chevron() },
          onClick = { scope.launch { dev.requestNotifications(); perm.value = dev.load() } },
        )
      }
    }

    // 2) Background autostart: vendor-specific steps
    val vendor = dev.backgroundVendor
    // Shared by both guides: records the user's confirmation, then reloads so a true
    // backgroundConfirmed hides the guide.
    val markDone: () -> Unit = { scope.launch { dev.markBackgroundDone(); perm.value = dev.load() } }
    // A non-empty vendor always takes this branch; the battery branch requires an empty vendor, so
    // on a vendor device a confirmed background shows neither guide.
    if (vendor.isNotEmpty() && !p.backgroundConfirmed) {
      add {
        // "transsion" gets three steps; any other non-empty vendor gets four, ending with the
        // recents-card lock.
        val steps = if (vendor == "transsion") listOf(
          tr("Откройте настройки приложения"),
          tr("Включите «Автозапуск»"),
          tr("В «Батарее» выберите «Без ограничений»"),
        ) else listOf(
          tr("Откройте настройки приложения"),
          tr("Включите «Автозапуск»"),
          tr("В «Контроле активности» выберите «Нет ограничений»"),
          tr("В недавних приложениях зажмите карточку Bag route и нажмите замок"),
        )
        BackgroundSteps(
          why = tr("Без этого после перезагрузки туннель не включится сам."),
          steps = steps,
          open = tr("Открыть настройки"),
          onOpen = { dev.openAppSettings() },
          onDone = markDone,
        )
      }
    }
    // 3) Battery optimization when there is no vendor-specific guide
    else if (vendor.isEmpty() && !p.batteryUnrestricted && !p.backgroundConfirmed) {
      add {
        BackgroundSteps(
          why = tr("Без этого телефон выключает туннель при погашенном экране."),
          steps = listOf(tr("Найдите Bag route в списке"), tr("Выберите «Не оптимизировать»")),
          open = tr("Открыть список"),
          onOpen = { scope.launch { dev.openBatterySettings(); perm.value = dev.load() } },
          onDone = markDone,
        )
      }
    }
  }

  // With no rows, both the group and its spacer are left out.
  if (rows.isEmpty()) return

  BagGroup(
    header = tr("ЧТОБЫ ТУННЕЛЬ НЕ ОТКЛЮЧАЛСЯ"),
    content = rows,
  )
  Spacer(Modifier.height(16.dp))
}

/** Why background is needed + brief steps + CTA + fallback "I've done it". */
@Composable
private fun BackgroundSteps(
  why: String,
  steps: List<String>,
  open: String,
  onOpen: () -> Unit,
  onDone: () -> Unit,
) {
  Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 12.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      BagPlate(BagIcons.Warning, BagColors.warn)
      Spacer(Modifier.width(12.dp))
      Column {
        Text(
          tr("Работа в фоне"),
          color = BagColors.text,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
        )
        Text(why, style = BagTypography.Hint)
      }
    }
    Spacer(Modifier.height(10.dp))
    // Numbering starts at 1 from the index, so the battery guide reads "1. …" and "2. …".
    steps.forEachIndexed { i, s ->
      Text("${i + 1}. $s", color = BagColors.text, fontSize = 14.sp,
        modifier = Modifier.padding(start = 4.dp, top = 3.dp))
    }
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      // weight(1f) gives the main button the remaining width, leaving the text button its natural
      // size.
      Box(Modifier.weight(1f)) {
        BagButton(open, onOpen)
      }
      Spacer(Modifier.width(8.dp))
      BagTextButton(tr("Я всё сделал"), onDone)
    }
  }
}

/**
 * Compact "Permissions" row: a check plate when everything is granted, otherwise a
 * warning plate and the list of missing permissions. Reloads on resume like
 * [PermissionsCard].
 */
@Composable
fun PermissionsRow(dev: DevicePermissions) {
  val perm = remember { mutableStateOf<Permissions?>(null) }
  val scope = rememberCoroutineScope()
  // Unlike the card, this assigns every result and still renders the row while the snapshot is
  // null.
  LaunchedEffect(Unit) { perm.value = dev.load() }
  LifecycleResumeEffect(Unit) {
    scope.launch { perm.value = dev.load() }
    onPauseOrDispose {}
  }
  val p = perm.value
  // Every check requires a loaded snapshot, so the list stays empty while p is null.
  val missing = buildList {
    if (p != null && !p.notifications) add(tr("уведомления"))
    if (p != null && dev.backgroundVendor.isNotEmpty() && !p.backgroundConfirmed) add(tr("автозапуск"))
    else if (p != null && dev.backgroundVendor.isEmpty() && !p.batteryUnrestricted && !p.backgroundConfirmed) add(tr("работа в фоне"))
    if (p != null && dev.autoPauseNeeded && !p.autoPause) add(tr("спецвозможности"))
  }
  val sub = when {
    // A null sub leaves only the title until the first load completes.
    p == null -> null
    missing.isEmpty() -> tr("Всё разрешено")
    else -> tr("Не разрешено: ") + missing.joinToString(", ")
  }
  BagRow(
    title = tr("Разрешения"),
    sub = sub,
    leading = {
      // Check when everything is granted, warning otherwise.
      BagPlate(
        if (missing.isEmpty()) BagIcons.CheckCircle else BagIcons.Warning,
        if (missing.isEmpty()) BagColors.teal else BagColors.warn,
      )
    },
    trailing = { if (missing.isNotEmpty()) Chevron() },
    onClick = if (missing.isNotEmpty() && p != null) {
      {
        scope.launch {
          // Missing notifications are requested directly; otherwise any gap, autoPause included,
          // opens app settings. For example, granted notifications with autostart missing go to
          // app settings, and the reload then refreshes the list.
          if (!p.notifications) dev.requestNotifications() else dev.openAppSettings()
          perm.value = dev.load()
        }
      }
    } else null,
  )
}
