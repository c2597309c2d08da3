/*
 * Builds the Russian-language message used when sharing a team invitation link.
 */
package ru.elmevio.task.team

fun buildInvitationShareText(teamName: String, url: String): String {
    // The team name is quoted inside the text, and the url comes last after blank lines.
    return "Вас приглашают присоединиться к команде «$teamName» в ElmevioTask.\n\n" +
        "Перейдите по ссылке, чтобы присоединиться к команде или скопируйте ссылку в буфер обмена и вставьте по кнопке в приложении:\n\n\n" +
        url
}
