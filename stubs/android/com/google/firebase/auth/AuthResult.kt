// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth is not served by the registry):
// the result of a sign-up or sign-in, holding the signed-in user. Own code written from the callers.
package com.google.firebase.auth

/**
 * Holds only the user; Firebase's AuthResult also gives the credential and additional user info.
 */
class AuthResult internal constructor(val user: FirebaseUser?)
