package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.TextUnit
import ru.elmevio.task.model.Task
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a row content lambda and forwards them to its body in ElmevioTaskAppKt.
class ElmevioTaskAppKtExternalSyntheticLambda146 : Function4<Any?, Any?, Any?, Any?, Any?> {
    /**
     * f$0, f$5 and f$7 are all Strings, so only constructor position keeps them apart.
     */
    @JvmField val `f$0`: String
    @JvmField val `f$1`: ElmevioTaskUiState
    @JvmField val `f$10`: MutableState<*>
    @JvmField val `f$11`: Function2<*, *, *>
    @JvmField val `f$2`: Function1<*, *>
    @JvmField val `f$3`: Task
    @JvmField val `f$4`: Boolean
    @JvmField val `f$5`: String
    @JvmField val `f$6`: Function1<*, *>
    @JvmField val `f$7`: String
    @JvmField val `f$8`: TaskPermissions
    @JvmField val `f$9`: List<*>

    constructor(str: String, elmevioTaskUiState: ElmevioTaskUiState, function1: Function1<*, *>, task: Task, z: Boolean, str2: String, function12: Function1<*, *>, str3: String, taskPermissions: TaskPermissions, list: List<*>, mutableState: MutableState<*>, function2: Function2<*, *, *>) {
        this.`f$0` = str
        this.`f$1` = elmevioTaskUiState
        this.`f$2` = function1
        this.`f$3` = task
        this.`f$4` = z
        this.`f$5` = str2
        this.`f$6` = function12
        this.`f$7` = str3
        this.`f$8` = taskPermissions
        this.`f$9` = list
        this.`f$10` = mutableState
        this.`f$11` = function2
    }

    /**
     * This is called with four arguments: the RowScope receiver, a TextUnit, the Composer and an
     * Int. TextUnit is a value class, so p2 arrives boxed as Any? and is unboxed by the cast; a
     * null fails there.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$AdW_IHo_fhEobnE_qIKuUM46KvI`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, p1 as RowScope, p2 as TextUnit, p3 as Composer, p4 as Int)
    }
}
