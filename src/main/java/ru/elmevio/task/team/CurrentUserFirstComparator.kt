package ru.elmevio.task.team

/** Places the signed-in user before their teammates. */
internal class CurrentUserFirstComparator(
    private val userId: String,
) : Comparator<TeamMemberSummary> {
    override fun compare(a: TeamMemberSummary, b: TeamMemberSummary): Int {
        // Arguments are swapped because false sorts before true, so the current user comes first:
        // if only a matches, compareValues(false, true) gives -1.
        return compareValues(b.id == userId, a.id == userId)
    }
}
