package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

// Composable body that lays out the scaffold with its top bar, bottom bar and content.
@Composable
internal fun senzaLimitiCartographyScreenLambda44(
    isPaused: Boolean,
    stats: PracticeStats,
    title: String,
    active: CartographySessionState.Active,
    showHint: Boolean,
    state: MutableState<Any?>,
    state1: MutableState<Any?>,
    index: Int,
    isLocked: Boolean,
    count: Int,
    state2: MutableState<Any?>,
    items: List<Any?>,
    onBack: () -> Unit,
    onNext: () -> Unit,
    manager: CartographyTimerManager,
    elapsed: Long,
    onAnswer: (Any?, Any?, Any?, Any?) -> Unit,
    onSelect: (Any?, Any?) -> Unit,
    onFinish: () -> Unit,
    list1: List<Any?>,
    map: SnapshotStateMap<Any?, Any?>,
    i2: Int,
    state3: MutableState<Any?>,
    map1: SnapshotStateMap<Any?, Any?>,
    map2: SnapshotStateMap<Any?, Any?>,
    map3: SnapshotStateMap<Any?, Any?>,
    state4: MutableState<Any?>,
    state5: MutableState<Any?>,
    state6: MutableState<Any?>,
    state7: MutableState<Any?>,
    question: QuizQuestion,
    state8: MutableState<Any?>,
    list2: List<Any?>,
) {
    // Scaffold sizes the top and bottom bars first and passes their space to the content as
    // paddingValues. The content must apply that padding, or it draws underneath both bars. The
    // same MutableState and map instances go to more than one slot, so a write in one slot is seen
    // by the others.
    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            )  {
                // The top bar spans the full width and casts a 4 dp shadow. The bottom bar uses
                // tonal elevation instead.
                senzaLimitiLambda44_0_0(
                    isPaused,
                    stats,
                    title,
                    active,
                    showHint,
                    state,
                    state1,
                    index,
                    isLocked,
                    count,
                    state2,
                    items
                )
            }
        },
        bottomBar = {
            Surface(
                modifier = Modifier.imePadding(),
                tonalElevation = 8.dp
            )  {
                // The imePadding modifier lifts the bottom bar above the on-screen keyboard while
                // it is open. Without it, the keyboard would cover the bar and its controls.
                senzaLimitiLambda44_1_0(
                    stats,
                    isLocked,
                    onBack,
                    onNext,
                    manager,
                    elapsed,
                    isPaused,
                    items,
                    onAnswer,
                    onSelect,
                    onFinish,
                    showHint,
                    list1,
                    map,
                    i2,
                    state,
                    index,
                    count,
                    state3,
                    state1,
                    map1,
                    map2,
                    map3,
                    state2,
                    state4,
                    state5,
                    state6,
                    state7
                )
            }
        }
    ) { paddingValues ->
        senzaLimitiLambda44_2(
            question,
            state1,
            isLocked,
            stats,
            isPaused,
            showHint,
            state8,
            list1,
            map,
            list2,
            i2,
            paddingValues
        )
    }
}
