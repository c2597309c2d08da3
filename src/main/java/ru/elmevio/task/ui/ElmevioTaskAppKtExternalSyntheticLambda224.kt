package ru.elmevio.task.ui

import androidx.compose.runtime.Composer

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppKt.
class ElmevioTaskAppKtExternalSyntheticLambda224 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: Boolean
    @JvmField val `f$1`: String
    @JvmField val `f$2`: Function1<*, *>
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: String
    @JvmField val `f$5`: Function1<*, *>

    constructor(z: Boolean, str: String, function1: Function1<*, *>, z2: Boolean, str2: String, function12: Function1<*, *>) {
        this.`f$0` = z
        this.`f$1` = str
        this.`f$2` = function1
        this.`f$3` = z2
        this.`f$4` = str2
        this.`f$5` = function12
    }

    /**
     * f$0 to f$2 and f$3 to f$5 are two groups with identical types, so swapping them still
     * compiles. p1 and p2 must be a Composer and a non-null Int.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$R9FMG5jDLnbhJDAx1zipqqPVSAc`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, p1 as Composer, p2 as Int)
    }
}
