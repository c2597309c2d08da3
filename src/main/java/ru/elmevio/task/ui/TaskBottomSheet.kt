/*
 * Shows a bottom sheet over a tinted scrim, expands it once the sheet can reach its expanded
 * position, and sends back presses, scrim taps, the header and content callbacks and the
 * dismissWhenReady flag through one close lambda. close checks mayDismiss, marks the sheet as
 * closing, and hands a slowed hide animation plus onDismiss to TaskSheetDismissal. A second effect
 * starts only after the first expansion and calls dismissal.close when the sheet settles at Hidden
 * by any route, including a swipe. Expand and hide run under TaskBottomSheetSlowMotion, so they
 * take 1.5 times the system duration.
 */
package ru.elmevio.task.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elmevio.task.ui.theme.ElmevioColors

@Composable
internal fun TaskBottomSheet(
    peekHeight: Dp,
    onDismiss: () -> Unit,
    mayDismiss: () -> Boolean = { true },
    dismissWhenReady: Boolean = false,
    onClosingChanged: (Boolean) -> Unit = {},
    header: @Composable (() -> Unit) -> Unit,
    content: @Composable (visible: Boolean, requestClose: () -> Unit) -> Unit,
) {
    // The callbacks are read through updated state so the long-lived lambdas and effects below
    // always call the latest values passed in, not those from the first composition.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentMayDismiss by rememberUpdatedState(mayDismiss)
    val currentOnClosingChanged by rememberUpdatedState(onClosingChanged)
    val density = LocalDensity.current
    // confirmValueChange vetoes only moves to Hidden, and only when mayDismiss returns false, so a
    // blocked swipe-down is refused. The state is rebuilt when density changes, and shown, keyed
    // on it, resets to false with it.
    val sheetState = remember(density) {
        SheetState(
            skipPartiallyExpanded = true,
            density = density,
            initialValue = SheetValue.Hidden,
            confirmValueChange = { target -> target != SheetValue.Hidden || currentMayDismiss() },
            skipHiddenState = false,
        )
    }
    val scope = rememberCoroutineScope()
    val dismissal = remember { TaskSheetDismissal() }
    var closing by remember { mutableStateOf(false) }
    var shown by remember(sheetState) { mutableStateOf(false) }
    DisposableEffect(dismissal) {
        onDispose { dismissal.dispose() }
    }

    // The composition scope's motion scale may be null, and TaskBottomSheetSlowMotion then treats
    // it as 1.
    val systemMotion = scope.coroutineContext[MotionDurationScale.Key]
    val slowMotion = remember(systemMotion) { TaskBottomSheetSlowMotion(systemMotion) }
    val close: () -> Unit = {
        scope.launch {
            // A close request while one is already running, or one that mayDismiss refuses, is
            // dropped.
            if (closing || !currentMayDismiss()) return@launch
            closing = true
            currentOnClosingChanged(true)
            // The finally block clears closing and reports false even if the hide throws or the
            // coroutine is cancelled, so the flag cannot stay stuck.
            try {
                dismissal.close(
                    hide = { withContext(slowMotion) { sheetState.hide() } },
                    onHidden = { currentOnDismiss() },
                )
            } finally {
                closing = false
                currentOnClosingChanged(false)
            }
        }
    }
    // Keyed on the flag, so switching it to true closes once, and switching it back to false does
    // nothing.
    LaunchedEffect(dismissWhenReady) {
        if (dismissWhenReady) close()
    }

    // The sheet starts Hidden and is expanded only after it reports an expanded state; shown then
    // turns on swiping and the hidden watcher below.
    LaunchedEffect(sheetState) {
        snapshotFlow { sheetState.hasExpandedState }
            .first { ready -> ready }
        withContext(slowMotion) { sheetState.expand() }
        shown = true
    }
    // Before the first expansion the sheet is already Hidden, so this watcher waits for shown to
    // avoid dismissing at once.
    LaunchedEffect(sheetState, shown) {
        if (!shown) return@LaunchedEffect
        snapshotFlow { sheetState.currentValue }
            .first { value -> value == SheetValue.Hidden }
        // The sheet is already hidden here, so the hide step is a no-op and only onHidden remains.
        dismissal.close(hide = { }, onHidden = { currentOnDismiss() })
    }
    // Back presses take the same guarded path, so mayDismiss can block them too.
    BackHandler(onBack = close)
    BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
        // For example, maxHeight 800dp and peekHeight 200dp give 600dp; a peekHeight of 900dp is
        // clamped to 800dp, giving 0dp and then the 1dp floor.
        val sheetHeight = (maxHeight - peekHeight.coerceIn(0.dp, maxHeight)).coerceAtLeast(1.dp)

        // Scrim tinted with the heading colour at 24% alpha; a tap closes the sheet, and
        // indication null removes the ripple.
        Box(
            Modifier
                .fillMaxSize()
                .background(ElmevioColors.heading.copy(alpha = 0.24f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = close,
                ),
        )
        // The scaffold shares sheetState, so expand, hide and the Hidden watcher all see the same
        // sheet.
        val scaffoldState = rememberBottomSheetScaffoldState(sheetState)
        BottomSheetScaffold(
            sheetContent = {
                Column(Modifier.fillMaxWidth().height(sheetHeight)) {
                    Box(Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.Center) {
                        Box(
                            Modifier.size(width = 48.dp, height = 6.dp)
                                .background(ElmevioColors.disabled, RoundedCornerShape(3.dp)),
                        )
                    }
                    // The empty clickable without indication takes taps on the sheet body and does
                    // nothing with them.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { },
                        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                        color = ElmevioColors.background,
                    ) {
                        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
                            // The header receives close so it can start the same guarded
                            // dismissal.
                            header(close)
                            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                                // For example, during a swipe toward Hidden the target is Hidden,
                                // so content sees false before the sheet finishes moving.
                                content(!closing && sheetState.targetValue != SheetValue.Hidden, close)
                            }
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            scaffoldState = scaffoldState,
            sheetPeekHeight = 0.dp,
            sheetShape = RectangleShape,
            sheetContainerColor = Color.Transparent,
            sheetContentColor = ElmevioColors.text,
            sheetTonalElevation = 0.dp,
            sheetShadowElevation = 0.dp,
            sheetDragHandle = null,
            sheetSwipeEnabled = shown,
            containerColor = Color.Transparent,
        ) {
        }
    }
}
