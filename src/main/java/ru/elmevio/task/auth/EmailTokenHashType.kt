package ru.elmevio.task.auth

/** The type of a token_hash link from an e-mail. */
enum class EmailTokenHashType { EMAIL, RECOVERY }
