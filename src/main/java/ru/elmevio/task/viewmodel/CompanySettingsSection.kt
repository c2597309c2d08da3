/*
 * Names four company settings sections: general, invitation, join requests, employees.
 */
package ru.elmevio.task.viewmodel

enum class CompanySettingsSection {
    GENERAL,
    INVITATION,
    JOIN_REQUESTS,
    EMPLOYEES,
}
