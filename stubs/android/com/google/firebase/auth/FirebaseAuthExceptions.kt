// Stand-ins for the FirebaseAuth*Exception classes of firebase-auth (not served by the registry),
// thrown by the FirebaseAuth stand-in where Firebase Auth throws them. Own code.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/**
 * These extend FirebaseException directly and carry no error code; Firebase Auth's versions extend
 * FirebaseAuthException.
 */
open class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class FirebaseAuthWeakPasswordException(message: String) : FirebaseAuthInvalidCredentialsException(message)

class FirebaseAuthInvalidUserException(message: String) : FirebaseException(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseException(message)
