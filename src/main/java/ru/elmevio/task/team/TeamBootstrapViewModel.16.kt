package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * AndroidViewModel keeps the Application, so no Activity context outlives rotation.
 */
class TeamBootstrapViewModel(application: Application) : AndroidViewModel(application) {

    /** Classifies team bootstrap failures. */
    private enum class TeamFailureCategory {
        NETWORK,
        SESSION,
        UNKNOWN
    }
}
