package ru.elmevio.task.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthRulesTest {
    @Test
    fun passwordNeedsEightCharactersAndTheSameConfirmation() {
        assertEquals("Пароль должен содержать не менее 8 символов.", PasswordPolicy.validationMessage("1234567", "1234567"))
        assertEquals("Пароли не совпадают.", PasswordPolicy.validationMessage("12345678", "12345679"))
        assertNull(PasswordPolicy.validationMessage("12345678", "12345678"))
    }

    @Test
    fun onlyARefreshFailureWithAStoredSessionKeepsTheSignedInScreens() {
        assertTrue(AuthSessionPolicy.shouldKeepAuthenticatedUi(hasLocalSession = true, isRefreshFailure = true))
        assertFalse(AuthSessionPolicy.shouldKeepAuthenticatedUi(hasLocalSession = false, isRefreshFailure = true))
        assertFalse(AuthSessionPolicy.shouldKeepAuthenticatedUi(hasLocalSession = true, isRefreshFailure = false))
    }
}
