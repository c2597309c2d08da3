package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.UserProfile

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppKt.
class ElmevioTaskAppKtExternalSyntheticLambda127 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: String
    @JvmField val `f$1`: TaskPriority
    @JvmField val `f$10`: Function0<*>
    @JvmField val `f$11`: Function0<*>
    @JvmField val `f$12`: TaskModelUiActions
    @JvmField val `f$13`: List<*>
    @JvmField val `f$14`: UserProfile
    @JvmField val `f$15`: Function1<*, *>
    @JvmField val `f$16`: Int
    @JvmField val `f$17`: Int
    @JvmField val `f$18`: Int
    @JvmField val `f$2`: Boolean
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: Boolean
    @JvmField val `f$5`: Boolean
    @JvmField val `f$6`: Boolean
    @JvmField val `f$7`: Function1<*, *>
    @JvmField val `f$8`: Function1<*, *>
    @JvmField val `f$9`: Function1<*, *>

    /**
     * z through z5 are adjacent and stored in f$2 through f$6. Type checks cannot catch a swap
     * among them, so their order must match the parameter order of the body in ElmevioTaskAppKt.
     */
    constructor(str: String, taskPriority: TaskPriority, z: Boolean, z2: Boolean, z3: Boolean, z4: Boolean, z5: Boolean, function1: Function1<*, *>, function12: Function1<*, *>, function13: Function1<*, *>, function0: Function0<*>, function02: Function0<*>, taskModelUiActions: TaskModelUiActions, list: List<*>, userProfile: UserProfile, function14: Function1<*, *>, i: Int, i2: Int, i3: Int) {
        this.`f$0` = str
        this.`f$1` = taskPriority
        this.`f$2` = z
        this.`f$3` = z2
        this.`f$4` = z3
        this.`f$5` = z4
        this.`f$6` = z5
        this.`f$7` = function1
        this.`f$8` = function12
        this.`f$9` = function13
        this.`f$10` = function0
        this.`f$11` = function02
        this.`f$12` = taskModelUiActions
        this.`f$13` = list
        this.`f$14` = userProfile
        this.`f$15` = function14
        this.`f$16` = i
        this.`f$17` = i2
        this.`f$18` = i3
    }

    /**
     * 19 captured values come first, ending with the three Ints f$16 to f$18, then p1 as Composer
     * and p2 as Int. A null or mistyped argument throws at the cast.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$kONyF6SMjyqB9lvWZy3tKga6b4E`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, p1 as Composer, p2 as Int)
    }
}
