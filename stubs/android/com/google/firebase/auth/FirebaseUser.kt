// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served by the registry):
// the signed-in account's uid and e-mail, and deleting the account. Own code written from the callers.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
) {
    /**
     * Always succeeds here; Firebase may refuse with FirebaseAuthRecentLoginRequiredException
     * after an old sign-in.
     */
    fun delete(): Task<Void> = auth.delete(this)
}
