package ru.elmevio.task.ui

import androidx.compose.runtime.Composer

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppKt.
internal class ElmevioTaskAppKtExternalSyntheticLambda182 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: String
    @JvmField val `f$1`: Boolean
    @JvmField val `f$10`: Function0<*>
    @JvmField val `f$11`: Function0<*>
    @JvmField val `f$12`: Boolean
    @JvmField val `f$13`: Function0<*>
    @JvmField val `f$14`: Function0<*>
    @JvmField val `f$15`: Function0<*>
    @JvmField val `f$16`: String
    @JvmField val `f$17`: Function0<*>
    @JvmField val `f$18`: Long
    @JvmField val `f$19`: Int
    @JvmField val `f$2`: TopBarNavigationIcon
    @JvmField val `f$20`: Int
    @JvmField val `f$21`: Int
    @JvmField val `f$3`: Function0<*>
    @JvmField val `f$4`: List<*>
    @JvmField val `f$5`: String
    @JvmField val `f$6`: Function1<*, *>
    @JvmField val `f$7`: Function0<*>
    @JvmField val `f$8`: Function0<*>
    @JvmField val `f$9`: Function0<*>

    /**
     * Ten parameters (function0 and function02 through function010) share the Function0 type and
     * are spread around z2 and str3. A misplaced one still compiles and invokes the wrong action.
     */
    constructor(str: String, z: Boolean, topBarNavigationIcon: TopBarNavigationIcon, function0: Function0<*>, list: List<*>, str2: String, function1: Function1<*, *>, function02: Function0<*>, function03: Function0<*>, function04: Function0<*>, function05: Function0<*>, function06: Function0<*>, z2: Boolean, function07: Function0<*>, function08: Function0<*>, function09: Function0<*>, str3: String, function010: Function0<*>, j: Long, i: Int, i2: Int, i3: Int) {
        this.`f$0` = str
        this.`f$1` = z
        this.`f$2` = topBarNavigationIcon
        this.`f$3` = function0
        this.`f$4` = list
        this.`f$5` = str2
        this.`f$6` = function1
        this.`f$7` = function02
        this.`f$8` = function03
        this.`f$9` = function04
        this.`f$10` = function05
        this.`f$11` = function06
        this.`f$12` = z2
        this.`f$13` = function07
        this.`f$14` = function08
        this.`f$15` = function09
        this.`f$16` = str3
        this.`f$17` = function010
        this.`f$18` = j
        this.`f$19` = i
        this.`f$20` = i2
        this.`f$21` = i3
    }

    /**
     * 22 captured values precede the Composer and Int, including the Long f$18 and the three Ints
     * f$19 to f$21. Each is forwarded in numeric order, and any mismatch with the target signature
     * changes behaviour without a compile error.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$XZlWWTwnzkpq0hAMiXSaj1e16Sk`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, p1 as Composer, p2 as Int)
    }
}
