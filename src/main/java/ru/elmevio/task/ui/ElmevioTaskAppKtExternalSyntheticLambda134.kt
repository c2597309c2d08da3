package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.UserProfile

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppKt.
class ElmevioTaskAppKtExternalSyntheticLambda134 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: TaskModelUiActions
    @JvmField val `f$1`: TaskPriority
    @JvmField val `f$10`: Function1<*, *>
    @JvmField val `f$11`: MutableState<*>
    @JvmField val `f$12`: MutableState<*>
    @JvmField val `f$2`: Boolean
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: Boolean
    @JvmField val `f$5`: Function1<*, *>
    @JvmField val `f$6`: Function1<*, *>
    @JvmField val `f$7`: Boolean
    @JvmField val `f$8`: List<*>
    @JvmField val `f$9`: UserProfile

    /**
     * z4 comes after the two Function1 parameters, not with z to z3, so it is stored in f$7. The
     * two MutableState holders are stored as references, so writes through them reach every other
     * holder.
     */
    constructor(taskModelUiActions: TaskModelUiActions, taskPriority: TaskPriority, z: Boolean, z2: Boolean, z3: Boolean, function1: Function1<*, *>, function12: Function1<*, *>, z4: Boolean, list: List<*>, userProfile: UserProfile, function13: Function1<*, *>, mutableState: MutableState<*>, mutableState2: MutableState<*>) {
        this.`f$0` = taskModelUiActions
        this.`f$1` = taskPriority
        this.`f$2` = z
        this.`f$3` = z2
        this.`f$4` = z3
        this.`f$5` = function1
        this.`f$6` = function12
        this.`f$7` = z4
        this.`f$8` = list
        this.`f$9` = userProfile
        this.`f$10` = function13
        this.`f$11` = mutableState
        this.`f$12` = mutableState2
    }

    /**
     * Unlike its neighbours, this class captures no trailing Int values; only the call-time
     * Composer and Int follow the 13 fields.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$ij_gN0QN59F2pTjpYJm7ri390T8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, p1 as Composer, p2 as Int)
    }
}
