/*
 * Holds the fixed captions of the permission, registration and diagnostics buttons as composable
 * lambdas with a RowScope receiver, ready to pass as button content.
 */
package ru.elmevio.task.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each text is created once as a lambda stored on the object, so callers pass the same instance on
 * every recomposition. The RowScope receiver matches the content slot of Material3 buttons.
 */
object ReminderPermissionsLabels {
    /**
     * Internal, so code outside this module cannot read these, even though the object itself is
     * public.
     */
    internal val notificationSettingsButton: @Composable RowScope.() -> Unit = {
        Text("Настроить уведомления")
    }

    internal val exactAlarmTimeText: @Composable RowScope.() -> Unit = {
        Text("Точное время напоминаний")
    }

    internal val overlayPermissionText: @Composable RowScope.() -> Unit = {
        Text("Показ поверх других приложений")
    }

    internal val refreshNotificationRegistrationButton: @Composable RowScope.() -> Unit = {
        Text("Обновить регистрацию уведомлений")
    }

    /**
     * The copy and delete captions are separate lambdas, so each diagnostics button carries its
     * own text.
     */
    internal val copyDiagnosticsButton: @Composable RowScope.() -> Unit = {
        Text("Скопировать диагностику")
    }

    internal val deleteDiagnosticsButton: @Composable RowScope.() -> Unit = {
        Text("Удалить диагностику")
    }
}
