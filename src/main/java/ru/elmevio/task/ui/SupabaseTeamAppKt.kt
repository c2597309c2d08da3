package ru.elmevio.task.ui

import ru.elmevio.task.R

// Help items for the Supabase team screens, each pairing a title resource with a text resource.
private val supabaseHelpItems = listOf(
    SupabaseHelpItem(R.string.supabase_help_time_title, R.string.supabase_help_time_text),
    SupabaseHelpItem(R.string.supabase_help_getting_started_title, R.string.supabase_help_getting_started_text),
    SupabaseHelpItem(R.string.supabase_help_team_title, R.string.supabase_help_team_text),
    SupabaseHelpItem(R.string.supabase_help_settings_title, R.string.supabase_help_settings_text),
    SupabaseHelpItem(R.string.supabase_help_roles_title, R.string.supabase_help_roles_text),
    SupabaseHelpItem(R.string.supabase_help_invitation_title, R.string.supabase_help_invitation_text),
    SupabaseHelpItem(R.string.help_notifications_title, R.string.help_notifications_text),
    SupabaseHelpItem(R.string.supabase_help_tasks_title, R.string.supabase_help_tasks_text),
    SupabaseHelpItem(R.string.supabase_help_priorities_title, R.string.supabase_help_priorities_text),
    SupabaseHelpItem(R.string.supabase_help_private_title, R.string.supabase_help_private_text),
    SupabaseHelpItem(R.string.supabase_help_completion_title, R.string.supabase_help_completion_text),
    SupabaseHelpItem(R.string.supabase_help_acceptance_title, R.string.supabase_help_acceptance_text),
    SupabaseHelpItem(R.string.supabase_help_approver_title, R.string.supabase_help_approver_text),
    SupabaseHelpItem(R.string.supabase_help_delegation_title, R.string.supabase_help_delegation_text),
    SupabaseHelpItem(R.string.supabase_help_active_title, R.string.supabase_help_active_text),
    SupabaseHelpItem(R.string.supabase_help_archive_title, R.string.supabase_help_archive_text),
    SupabaseHelpItem(R.string.supabase_help_task_content_title, R.string.supabase_help_task_content_text),
    SupabaseHelpItem(R.string.supabase_help_join_requests_title, R.string.supabase_help_join_requests_text),
    SupabaseHelpItem(R.string.supabase_help_account_title, R.string.supabase_help_account_text)
)
