package ru.elmevio.task.team

/** Falls back to comparing surnames when the primary order ties. */
internal class SurnameTiebreakComparator(
    private val primary: Comparator<TeamMemberSummary>,
    private val secondary: Comparator<String>,
) : Comparator<TeamMemberSummary> {
    override fun compare(a: TeamMemberSummary, b: TeamMemberSummary): Int {
        // The primary order always wins.
        val byPrimary = primary.compare(a, b)
        return if (byPrimary != 0) {
            byPrimary
        } else {
            // Surnames are compared only when the primary order ties, e.g. between two teammates
            // who are not the current user.
            secondary.compare(a.surname, b.surname)
        }
    }
}
