package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppKt.
class ElmevioTaskAppKtExternalSyntheticLambda114 : Function2<Any?, Any?, Any?> {
    /**
     * Fields are listed in the text order of their names, so f$10 comes before f$2. Only the
     * numeric order used by the constructor and invoke matters.
     */
    @JvmField val `f$0`: ElmevioTaskUiState
    @JvmField val `f$1`: Function1<*, *>
    @JvmField val `f$10`: Function1<*, *>
    @JvmField val `f$11`: Function1<*, *>
    @JvmField val `f$12`: Function1<*, *>
    @JvmField val `f$13`: Function0<*>
    @JvmField val `f$14`: Function0<*>
    @JvmField val `f$15`: Function0<*>
    @JvmField val `f$16`: Function0<*>
    @JvmField val `f$17`: Function0<*>
    @JvmField val `f$18`: Function0<*>
    @JvmField val `f$19`: Int
    @JvmField val `f$2`: Function0<*>
    @JvmField val `f$20`: Int
    @JvmField val `f$3`: Function1<*, *>
    @JvmField val `f$4`: Function2<*, *, *>
    @JvmField val `f$5`: Function2<*, *, *>
    @JvmField val `f$6`: Function3<*, *, *, *>
    @JvmField val `f$7`: Function2<*, *, *>
    @JvmField val `f$8`: Function0<*>
    @JvmField val `f$9`: Function0<*>

    /**
     * The nth parameter is stored in f$(n-1). Many parameters share a star-projected Function0 or
     * Function1 type, so a reordering here that isn't mirrored in invoke still compiles and
     * silently swaps callbacks.
     */
    constructor(elmevioTaskUiState: ElmevioTaskUiState, function1: Function1<*, *>, function0: Function0<*>, function12: Function1<*, *>, function2: Function2<*, *, *>, function22: Function2<*, *, *>, function3: Function3<*, *, *, *>, function23: Function2<*, *, *>, function02: Function0<*>, function03: Function0<*>, function13: Function1<*, *>, function14: Function1<*, *>, function15: Function1<*, *>, function04: Function0<*>, function05: Function0<*>, function06: Function0<*>, function07: Function0<*>, function08: Function0<*>, function09: Function0<*>, i: Int, i2: Int) {
        this.`f$0` = elmevioTaskUiState
        this.`f$1` = function1
        this.`f$2` = function0
        this.`f$3` = function12
        this.`f$4` = function2
        this.`f$5` = function22
        this.`f$6` = function3
        this.`f$7` = function23
        this.`f$8` = function02
        this.`f$9` = function03
        this.`f$10` = function13
        this.`f$11` = function14
        this.`f$12` = function15
        this.`f$13` = function04
        this.`f$14` = function05
        this.`f$15` = function06
        this.`f$16` = function07
        this.`f$17` = function08
        this.`f$18` = function09
        this.`f$19` = i
        this.`f$20` = i2
    }

    /**
     * p1 must be a Composer and p2 a non-null Int, or the cast throws before the body runs. The 21
     * captured values are passed first, f$0 through f$20.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$vytDzhN_wyoYrayrojtWlICp4I8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, p1 as Composer, p2 as Int)
    }
}
