package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import ru.elmevio.task.model.Task
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppKt.
class ElmevioTaskAppKtExternalSyntheticLambda211 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: String
    @JvmField val `f$1`: Boolean
    @JvmField val `f$10`: MutableState<*>
    @JvmField val `f$11`: List<*>
    @JvmField val `f$12`: Function2<*, *, *>
    @JvmField val `f$13`: Function1<*, *>
    @JvmField val `f$14`: Function1<*, *>
    @JvmField val `f$15`: MutableState<*>
    @JvmField val `f$16`: MutableState<*>
    @JvmField val `f$17`: MutableState<*>
    @JvmField val `f$18`: MutableState<*>
    @JvmField val `f$2`: Task
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: TaskPermissions
    @JvmField val `f$5`: Boolean
    @JvmField val `f$6`: ElmevioTaskUiState
    @JvmField val `f$7`: String
    @JvmField val `f$8`: String
    @JvmField val `f$9`: Boolean

    /**
     * Five MutableState holders (f$10 and f$15 to f$18) and three Strings (f$0, f$7, f$8) are told
     * apart only by position. The holders are kept as references, so the body reads and writes the
     * same state objects the caller passed.
     */
    constructor(str: String, z: Boolean, task: Task, z2: Boolean, taskPermissions: TaskPermissions, z3: Boolean, elmevioTaskUiState: ElmevioTaskUiState, str2: String, str3: String, z4: Boolean, mutableState: MutableState<*>, list: List<*>, function2: Function2<*, *, *>, function1: Function1<*, *>, function12: Function1<*, *>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>, mutableState5: MutableState<*>) {
        this.`f$0` = str
        this.`f$1` = z
        this.`f$2` = task
        this.`f$3` = z2
        this.`f$4` = taskPermissions
        this.`f$5` = z3
        this.`f$6` = elmevioTaskUiState
        this.`f$7` = str2
        this.`f$8` = str3
        this.`f$9` = z4
        this.`f$10` = mutableState
        this.`f$11` = list
        this.`f$12` = function2
        this.`f$13` = function1
        this.`f$14` = function12
        this.`f$15` = mutableState2
        this.`f$16` = mutableState3
        this.`f$17` = mutableState4
        this.`f$18` = mutableState5
    }

    /**
     * 19 captured values come first in numeric order, then p1 as Composer and p2 as Int. No
     * trailing Int values are captured, so only the call-time pair follows f$18.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$s_1axIwhJxLOTOfZFd9M0fYqGGg`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, p1 as Composer, p2 as Int)
    }
}
