package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.Task
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppKt.
class ElmevioTaskAppKtExternalSyntheticLambda206 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: Task
    @JvmField val `f$1`: ElmevioTaskUiState
    @JvmField val `f$10`: Function3<*, *, *, *>
    @JvmField val `f$11`: Boolean
    @JvmField val `f$12`: Boolean
    @JvmField val `f$13`: Function1<*, *>
    @JvmField val `f$14`: TaskModelUiActions
    @JvmField val `f$15`: String
    @JvmField val `f$16`: Boolean
    @JvmField val `f$17`: Function0<*>
    @JvmField val `f$18`: Int
    @JvmField val `f$19`: Int
    @JvmField val `f$2`: TaskPermissions
    @JvmField val `f$20`: Int
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: Boolean
    @JvmField val `f$5`: Boolean
    @JvmField val `f$6`: Function1<*, *>
    @JvmField val `f$7`: Function1<*, *>
    @JvmField val `f$8`: Function1<*, *>
    @JvmField val `f$9`: Function2<*, *, *>

    /**
     * Booleans appear in three groups (z to z3, z4 and z5, then z6) and are stored in f$3 to f$5,
     * f$11, f$12 and f$16. Function1 values also recur, so positional mistakes here are invisible
     * to the compiler.
     */
    constructor(task: Task, elmevioTaskUiState: ElmevioTaskUiState, taskPermissions: TaskPermissions, z: Boolean, z2: Boolean, z3: Boolean, function1: Function1<*, *>, function12: Function1<*, *>, function13: Function1<*, *>, function2: Function2<*, *, *>, function3: Function3<*, *, *, *>, z4: Boolean, z5: Boolean, function14: Function1<*, *>, taskModelUiActions: TaskModelUiActions, str: String, z6: Boolean, function0: Function0<*>, i: Int, i2: Int, i3: Int) {
        this.`f$0` = task
        this.`f$1` = elmevioTaskUiState
        this.`f$2` = taskPermissions
        this.`f$3` = z
        this.`f$4` = z2
        this.`f$5` = z3
        this.`f$6` = function1
        this.`f$7` = function12
        this.`f$8` = function13
        this.`f$9` = function2
        this.`f$10` = function3
        this.`f$11` = z4
        this.`f$12` = z5
        this.`f$13` = function14
        this.`f$14` = taskModelUiActions
        this.`f$15` = str
        this.`f$16` = z6
        this.`f$17` = function0
        this.`f$18` = i
        this.`f$19` = i2
        this.`f$20` = i3
    }

    /**
     * All 21 fields are forwarded, ending with the Ints f$18 to f$20, followed by p1 as Composer
     * and p2 as Int. A wrong argument type or a null p2 throws at the cast before any body code
     * runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$9la4JKZ540izp4troZgHLq_ypVs`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, p1 as Composer, p2 as Int)
    }
}
