package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyListScope
import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a lazy list content lambda and forwards them to its body in ElmevioTaskAppKt.
class ElmevioTaskAppKtExternalSyntheticLambda115 : Function1<Any?, Any?> {
    /**
     * Fields follow the text order of their names. f$0 and f$4 are the only fields of their types,
     * so only the function fields can be mixed up unnoticed.
     */
    @JvmField val `f$0`: ElmevioTaskUiState
    @JvmField val `f$1`: Function1<*, *>
    @JvmField val `f$10`: Function2<*, *, *>
    @JvmField val `f$11`: Function2<*, *, *>
    @JvmField val `f$12`: Function2<*, *, *>
    @JvmField val `f$13`: Function3<*, *, *, *>
    @JvmField val `f$2`: Function1<*, *>
    @JvmField val `f$3`: Function0<*>
    @JvmField val `f$4`: CompanyProfile
    @JvmField val `f$5`: Function0<*>
    @JvmField val `f$6`: Function0<*>
    @JvmField val `f$7`: Function1<*, *>
    @JvmField val `f$8`: Function1<*, *>
    @JvmField val `f$9`: Function1<*, *>

    constructor(elmevioTaskUiState: ElmevioTaskUiState, function1: Function1<*, *>, function12: Function1<*, *>, function0: Function0<*>, companyProfile: CompanyProfile, function02: Function0<*>, function03: Function0<*>, function13: Function1<*, *>, function14: Function1<*, *>, function15: Function1<*, *>, function2: Function2<*, *, *>, function22: Function2<*, *, *>, function23: Function2<*, *, *>, function3: Function3<*, *, *, *>) {
        this.`f$0` = elmevioTaskUiState
        this.`f$1` = function1
        this.`f$2` = function12
        this.`f$3` = function0
        this.`f$4` = companyProfile
        this.`f$5` = function02
        this.`f$6` = function03
        this.`f$7` = function13
        this.`f$8` = function14
        this.`f$9` = function15
        this.`f$10` = function2
        this.`f$11` = function22
        this.`f$12` = function23
        this.`f$13` = function3
    }

    /**
     * The body runs against a LazyListScope receiver, and p1 is cast to it; any other type throws.
     * The 14 captured values go first in numeric order, then the scope.
     */
    override fun invoke(p1: Any?): Any? {
        return ElmevioTaskAppKt.`$r8$lambda$OvU5fptdWhIKq_7NSrxKAxJv_7I`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, p1 as LazyListScope)
    }
}
