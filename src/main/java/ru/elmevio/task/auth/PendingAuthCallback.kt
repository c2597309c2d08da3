package ru.elmevio.task.auth

/** The e-mail link the app waits for after a sign-up or a recovery request. */
enum class PendingAuthCallback { SIGNUP, RECOVERY }
