/*
 * Wraps Firebase Auth and Firestore behind callback methods that handle sign-up and login, user
 * profiles, companies and their role lists, leader-to-member assignments, join requests, tasks and
 * the Android version config. Every operation reports its outcome only through its
 * onSuccess/onChange or onError callback, and multi-step operations chain further Firestore calls
 * inside earlier success listeners. Methods that need the signed-in user read auth.currentUser on
 * every call. Listener methods return a ListenerRegistration that the caller owns and must remove.
 * Private converters turn raw snapshots into model objects and return null when a required field
 * is missing.
 */
package ru.elmevio.task.data

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.QuerySnapshot
import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.model.JoinRequest
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.model.VersionConfig
import java.util.Date

/**
 * Both collaborators default to the process-wide Firebase instances, so callers may pass their
 * own.
 */
class FirebaseRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /**
     * Computed on every read from the local auth state, so it changes right after signOut or a
     * successful register/login without any network call.
     */
    val hasAuthenticatedUser: Boolean get() = auth.currentUser != null

    /**
     * Clears only the auth session; listener registrations handed out earlier are not removed here
     * and stay the caller's responsibility.
     */
    fun signOut() {
        auth.signOut()
    }

    /**
     * MetadataChanges.INCLUDE makes the listener fire again when only snapshot metadata changes,
     * such as when cached data is confirmed by the server. The Boolean tells the caller whether
     * the config came from the cache.
     */
    fun listenToAndroidVersionConfig(
        onChange: (VersionConfig?, Boolean) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration = firestore.collection(APP_CONFIG_COLLECTION)
        .document(ANDROID_CONFIG_DOCUMENT)
        .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
            if (error != null) {
                onError(error)
            } else if (snapshot == null) {
                // A missing snapshot without an error is reported as no config, flagged as cached.
                onChange(null, true)
            } else {
                // toVersionConfig returns null for an absent or malformed document, so (null,
                // false) means the server reports no usable config.
                onChange(snapshot.toVersionConfig(), snapshot.metadata.isFromCache)
            }
        }

    /**
     * Creates the auth account first and then writes the users document keyed by the new uid. If
     * that write fails, the method tries to delete the new account and signs out before reporting,
     * so a failed sign-up does not leave the session signed in.
     */
    fun register(
        surname: String,
        email: String,
        password: String,
        phone: String,
        birthday: Date?,
        onSuccess: (UserProfile) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener { result ->
                val user = result.user ?: return@addOnSuccessListener onError(IllegalStateException("AUTH_USER_MISSING"))
                // The returned profile is built locally and not re-read. It therefore lacks the
                // server timestamps and takes the other UserProfile fields from their defaults.
                val profile = UserProfile(
                    uid = user.uid,
                    surname = surname,
                    email = user.email ?: email,
                    companyId = null,
                    phone = phone,
                    birthday = birthday,
                )
                // Stored fields go beyond the returned profile: isActive starts true, both
                // timestamps are server-side sentinels, and companyId and avatarUrl are written as
                // explicit nulls.
                val profileData = hashMapOf(
                    "companyId" to null,
                    "surname" to surname,
                    "email" to profile.email,
                    "isActive" to true,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "lastLoginAt" to FieldValue.serverTimestamp(),
                    "phone" to phone,
                    "birthday" to birthday,
                    "avatarUrl" to null,
                )
                // The document id is the auth uid, which loadProfile and the profile and
                // join-request listeners depend on to find it again.
                firestore.collection(USERS_COLLECTION).document(user.uid).set(profileData)
                    .addOnSuccessListener { onSuccess(profile) }
                    .addOnFailureListener { error ->
                        user.delete().addOnCompleteListener { auth.signOut(); onError(error) }
                    }
            }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Success is reported only after sign-in, the profile read and the lastLoginAt update have all
     * succeeded. A failure at any step goes to onError even though the auth session may already be
     * signed in.
     */
    fun login(
        email: String,
        password: String,
        onSuccess: (UserProfile) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        auth.signInWithEmailAndPassword(email, password)
            .addOnSuccessListener { result ->
                val uid = result.user?.uid ?: return@addOnSuccessListener onError(IllegalStateException("AUTH_USER_MISSING"))
                loadProfileAndUpdateLogin(uid, onSuccess, onError)
            }
            .addOnFailureListener { onError(it) }
    }

    fun loadCurrentProfile(
        onSuccess: (UserProfile) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        // With nobody signed in, onError is called synchronously before any Firestore call.
        val uid = auth.currentUser?.uid ?: return onError(IllegalStateException("AUTH_USER_MISSING"))
        loadProfile(uid, onSuccess, onError)
    }

    /**
     * Returns null without calling either callback when nobody is signed in, so callers must
     * handle a missing registration. A missing document or one lacking surname or email produces
     * PROFILE_INVALID on each such snapshot, and the listener stays active.
     */
    fun listenToCurrentProfile(
        onChange: (UserProfile) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration? {
        val uid = auth.currentUser?.uid ?: return null
        return firestore.collection(USERS_COLLECTION).document(uid).addSnapshotListener { snapshot, error ->
            if (error != null) return@addSnapshotListener onError(error)
            // Unlike loadProfile, this path accepts a blank surname or email as long as the fields
            // exist.
            val profile = snapshot?.toUserProfile(uid)
                ?: return@addSnapshotListener onError(IllegalStateException("PROFILE_INVALID"))
            onChange(profile)
        }
    }

    /**
     * The join request document shares the user's uid as its id, so each user has at most one
     * request. onChange receives null when that document does not exist.
     */
    fun listenToCurrentJoinRequest(
        onChange: (String?) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration? {
        val uid = auth.currentUser?.uid ?: return null
        return firestore.collection(JOIN_REQUESTS_COLLECTION).document(uid).addSnapshotListener { snapshot, error ->
            if (error != null) return@addSnapshotListener onError(error)
            onChange(snapshot?.takeIf { it.exists() }?.getString("status"))
        }
    }

    /**
     * The caller's profile must belong to the signed-in user, otherwise nothing is written. A
     * batch creates the company and links the user to it atomically, so either both writes land or
     * neither does. The update half fails if the user's document does not exist.
     */
    fun createCompany(
        profile: UserProfile,
        companyName: String,
        onSuccess: (UserProfile) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        if (auth.currentUser?.uid != profile.uid) {
            return onError(IllegalStateException("AUTH_USER_MISSING"))
        }
        // document() with no argument creates a random id on the client, so the id is known before
        // the commit and can be written into the user document in the same batch.
        val companyRef = firestore.collection(COMPANIES_COLLECTION).document()
        val userRef = firestore.collection(USERS_COLLECTION).document(profile.uid)
        // The creator starts as both admin and member but not as leader. These three arrays are
        // the role lists that approveJoinRequest and loadCompany later read.
        val companyData = hashMapOf(
            "name" to companyName,
            "createdAt" to FieldValue.serverTimestamp(),
            "createdBy" to profile.uid,
            "status" to "active",
            "adminIds" to listOf(profile.uid),
            "leaderIds" to emptyList<String>(),
            "memberIds" to listOf(profile.uid),
        )
        firestore.batch().apply {
            set(companyRef, companyData)
            update(userRef, mapOf("companyId" to companyRef.id, "lastLoginAt" to FieldValue.serverTimestamp()))
        }.commit()
            .addOnSuccessListener { onSuccess(profile.copy(companyId = companyRef.id)) }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Runs three reads in sequence: the company document, then each leader's assignments, then
     * every user whose companyId matches. Each step starts only after the previous one succeeds,
     * and the first failure goes straight to onError. Users are kept only if their uid is in the
     * company's memberIds, so a user pointing at this company but missing from memberIds is
     * dropped.
     */
    fun loadCompanyContext(
        companyId: String,
        onSuccess: (CompanyProfile, List<UserProfile>) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        loadCompany(
            companyId = companyId,
            onSuccess = { company ->
                loadLeaderAssignments(
                    company = company,
                    onSuccess = { companyWithAssignments ->
                        loadCompanyUsers(
                            companyId = companyId,
                            onSuccess = { users ->
                                onSuccess(
                                    companyWithAssignments,
                                    users.filter { company.memberIds.contains(it.uid) },
                                )
                            },
                            onError = onError,
                        )
                    },
                    onError = onError,
                )
            },
            onError = onError,
        )
    }

    fun updateCompanyName(
        companyId: String,
        name: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        // update fails when the company document does not exist; it never creates one.
        firestore.collection(COMPANIES_COLLECTION).document(companyId)
            .update("name", name)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Removes the member assignments of every leader who loses the leader role, and only then
     * writes the new role arrays. If a delete fails, the arrays are left unchanged, but deletes
     * that already succeeded stay applied.
     */
    fun updateCompanyRoles(
        companyId: String,
        adminIds: Set<String>,
        leaderIds: Set<String>,
        currentLeaderMemberIds: Map<String, Set<String>>,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        // Example: currentLeaderMemberIds {a: {m1, m2}, b: {m3}} with leaderIds {b} gives [(a,
        // m1), (a, m2)]. Leader b keeps its assignment.
        val leaderAssignmentsToDelete = currentLeaderMemberIds
            .filterKeys { it !in leaderIds }
            .flatMap { (leaderId, memberIds) -> memberIds.map { leaderId to it } }

        deleteLeaderAssignments(
            companyId = companyId,
            assignments = leaderAssignmentsToDelete,
            onSuccess = {
                firestore.collection(COMPANIES_COLLECTION).document(companyId).update(
                    mapOf(
                        "adminIds" to adminIds.sorted(),
                        "leaderIds" to leaderIds.sorted(),
                    ),
                )
                    .addOnSuccessListener { onSuccess() }
                    .addOnFailureListener { onError(it) }
            },
            onError = onError,
        )
    }

    /**
     * The assignment lives at
     * companies/{companyId}/leaderAssignments/{leaderId}/members/{memberId}. loadLeaderAssignments
     * reads that path back using the leaderId and memberId fields stored inside the document.
     */
    fun setLeaderAssignment(
        companyId: String,
        leaderId: String,
        memberId: String,
        assigned: Boolean,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val assignmentRef = firestore.collection(COMPANIES_COLLECTION)
            .document(companyId)
            .collection(LEADER_ASSIGNMENTS_COLLECTION)
            .document(leaderId)
            .collection(LEADER_MEMBERS_COLLECTION)
            .document(memberId)
        // Assigning overwrites any existing document, which refreshes its createdAt. Unassigning
        // deletes it, and Firestore treats deleting an absent document as a success.
        val operation = if (assigned) {
            assignmentRef.set(
                mapOf(
                    "companyId" to companyId,
                    "leaderId" to leaderId,
                    "memberId" to memberId,
                    "createdAt" to FieldValue.serverTimestamp(),
                ),
            )
        } else {
            assignmentRef.delete()
        }
        operation
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * The target is given by userId rather than taken from the signed-in user. A null birthday
     * stores an explicit null, which toUserProfile reads back as no birthday.
     */
    fun updateOwnProfile(
        userId: String,
        surname: String,
        phone: String,
        birthday: Date?,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(USERS_COLLECTION).document(userId).update(
            mapOf(
                "surname" to surname,
                "phone" to phone,
                "birthday" to birthday,
            ),
        )
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Changes only the isActive flag. approveJoinRequest and rejectJoinRequest refuse to act when
     * that flag is not true on the acting admin or the joining user.
     */
    fun updateUserActive(
        userId: String,
        isActive: Boolean,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(USERS_COLLECTION).document(userId)
            .update("isActive", isActive)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Stores the uid-keyed request as pending for the given company inside a transaction. A
     * pending request blocks a new one, while an approved, rejected or absent request is
     * overwritten.
     */
    fun submitJoinRequest(
        companyId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val uid = auth.currentUser?.uid ?: return onError(IllegalStateException("AUTH_USER_MISSING"))
        val requestRef = firestore.collection(JOIN_REQUESTS_COLLECTION).document(uid)
        // Firestore may run the transaction function more than once under contention, so the
        // function only reads and writes and has no other side effects.
        firestore.runTransaction { transaction ->
            val current = transaction.get(requestRef)
            if (current.exists() && current.getString("status") == STATUS_PENDING) {
                // Exceptions thrown inside the transaction function abort it and reach the failure
                // listener, so the caller receives JOIN_REQUEST_PENDING through onError.
                throw IllegalStateException("JOIN_REQUEST_PENDING")
            }
            transaction.set(
                requestRef,
                mapOf(
                    "userId" to uid,
                    "companyId" to companyId,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "status" to STATUS_PENDING,
                ),
            )
        }
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Listens to the pending requests for one company and, for each snapshot, fetches the
     * requesting users' documents to attach surnames before calling onChange. Because the lookups
     * finish asynchronously, an older snapshot's lookups could otherwise finish after a newer one
     * and overwrite its result.
     */
    fun listenToPendingJoinRequests(
        companyId: String,
        onChange: (List<JoinRequest>) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration {
        // Bumped on every snapshot so results of outdated user lookups are dropped.
        var snapshotVersion = 0L
        return firestore.collection(JOIN_REQUESTS_COLLECTION)
            .whereEqualTo("companyId", companyId)
            .whereEqualTo("status", STATUS_PENDING)
            .addSnapshotListener { snapshot, error ->
                val currentVersion = ++snapshotVersion
                if (error != null) return@addSnapshotListener onError(error)
                // A request missing any of these four fields is skipped. The surname starts empty
                // and is filled in after the lookups.
                val requests = snapshot?.documents.orEmpty().mapNotNull { document ->
                    val userId = document.getString("userId") ?: return@mapNotNull null
                    val createdAt = document.getTimestamp("createdAt")?.toDate() ?: return@mapNotNull null
                    val documentCompanyId = document.getString("companyId") ?: return@mapNotNull null
                    val status = document.getString("status") ?: return@mapNotNull null
                    JoinRequest(userId, documentCompanyId, createdAt, status, "")
                }
                // Reported at once with no lookups. The version bump above already stops older
                // lookups from overwriting this empty list.
                if (requests.isEmpty()) {
                    onChange(emptyList())
                    return@addSnapshotListener
                }
                // One document read per request. whenAllSuccess fails as a whole if any single
                // read fails.
                val userLookups = requests.map { request ->
                    firestore.collection(USERS_COLLECTION).document(request.userId).get()
                }
                Tasks.whenAllSuccess<DocumentSnapshot>(userLookups)
                    .addOnSuccessListener { snapshots ->
                        if (currentVersion != snapshotVersion) return@addOnSuccessListener
                        // Keyed by document id, which equals request.userId because each lookup
                        // used the userId as the document id. A missing user document yields an
                        // empty surname.
                        val surnames = snapshots.associate { it.id to it.getString("surname").orEmpty() }
                        onChange(
                            requests.mapNotNull { request ->
                                val requestWithSurname = request.copy(surname = surnames[request.userId].orEmpty())
                                // Requests whose user has no non-blank surname are left out. The
                                // rest are sorted oldest first by createdAt.
                                requestWithSurname.takeIf { it.surname.isNotBlank() }
                            }.sortedBy { it.createdAt },
                        )
                    }
                    .addOnFailureListener { error ->
                        if (currentVersion == snapshotVersion) onError(error)
                    }
            }
    }

    /**
     * Uses a transaction so that the checks and the three writes see one consistent state. The
     * admin is the signed-in user and must be an active member and admin of this very company. The
     * request must be this user's pending request for this company, and the user must be active
     * and not yet in any company or role list.
     */
    fun approveJoinRequest(
        userId: String,
        companyId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val adminId = auth.currentUser?.uid ?: return onError(IllegalStateException("AUTH_USER_MISSING"))
        val adminRef = firestore.collection(USERS_COLLECTION).document(adminId)
        val userRef = firestore.collection(USERS_COLLECTION).document(userId)
        val companyRef = firestore.collection(COMPANIES_COLLECTION).document(companyId)
        val requestRef = firestore.collection(JOIN_REQUESTS_COLLECTION).document(userId)

        // All four reads happen before any write, as Firestore transactions require.
        firestore.runTransaction { transaction ->
            val admin = transaction.get(adminRef)
            val company = transaction.get(companyRef)
            val request = transaction.get(requestRef)
            val user = transaction.get(userRef)
            val memberIds = company.stringSet("memberIds")
            val adminIds = company.stringSet("adminIds")
            val leaderIds = company.stringSet("leaderIds")

            // The admin's eligibility is checked both in the admin's own user document and in the
            // company's role arrays; a mismatch in either place fails.
            if (!admin.exists() ||
                admin.getString("companyId") != companyId ||
                admin.getBoolean("isActive") != true ||
                adminId !in memberIds ||
                adminId !in adminIds
            ) {
                throw IllegalStateException("ADMIN_REQUIRED")
            }
            if (!request.exists() ||
                request.getString("userId") != userId ||
                request.getString("companyId") != companyId ||
                request.getString("status") != STATUS_PENDING
            ) {
                throw IllegalStateException("JOIN_REQUEST_NOT_PENDING")
            }
            // A missing companyId field also reads as null, so a user document without that field
            // passes this check.
            if (!user.exists() ||
                user.getString("companyId") != null ||
                user.getBoolean("isActive") != true
            ) {
                throw IllegalStateException("USER_ALREADY_JOINED")
            }
            // Example: a user already listed in leaderIds but with a null companyId still fails
            // here with MEMBERSHIP_CONFLICT.
            if (userId in memberIds || userId in adminIds || userId in leaderIds) {
                throw IllegalStateException("MEMBERSHIP_CONFLICT")
            }

            // arrayUnion adds the uid only if it is not already present. The request is marked
            // approved rather than deleted, so listenToCurrentJoinRequest reports approved.
            transaction.update(userRef, "companyId", companyId)
            transaction.update(companyRef, "memberIds", FieldValue.arrayUnion(userId))
            transaction.update(requestRef, "status", STATUS_APPROVED)
        }
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Same admin check as approveJoinRequest, but only the request document changes. The user's
     * document is not read or written.
     */
    fun rejectJoinRequest(
        userId: String,
        companyId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val adminId = auth.currentUser?.uid ?: return onError(IllegalStateException("AUTH_USER_MISSING"))
        val adminRef = firestore.collection(USERS_COLLECTION).document(adminId)
        val companyRef = firestore.collection(COMPANIES_COLLECTION).document(companyId)
        val requestRef = firestore.collection(JOIN_REQUESTS_COLLECTION).document(userId)

        firestore.runTransaction { transaction ->
            val admin = transaction.get(adminRef)
            val company = transaction.get(companyRef)
            val request = transaction.get(requestRef)
            val memberIds = company.stringSet("memberIds")
            val adminIds = company.stringSet("adminIds")

            if (!admin.exists() ||
                admin.getString("companyId") != companyId ||
                admin.getBoolean("isActive") != true ||
                adminId !in memberIds ||
                adminId !in adminIds
            ) {
                throw IllegalStateException("ADMIN_REQUIRED")
            }
            // Only a pending request of this user for this company can be rejected.
            if (!request.exists() ||
                request.getString("userId") != userId ||
                request.getString("companyId") != companyId ||
                request.getString("status") != STATUS_PENDING
            ) {
                throw IllegalStateException("JOIN_REQUEST_NOT_PENDING")
            }
            transaction.update(requestRef, "status", STATUS_REJECTED)
        }
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Listens to one assignee's tasks within a company. The list puts unfinished tasks first,
     * because false sorts before true, and then sorts by creation time, oldest first. Documents
     * that toTask cannot convert are left out.
     */
    fun listenToAssignedTasks(
        companyId: String,
        assigneeId: String,
        onChange: (List<Task>) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration = firestore.collection(TASKS_COLLECTION)
        .whereEqualTo("companyId", companyId)
        .whereEqualTo("assigneeId", assigneeId)
        .addSnapshotListener { snapshot, error ->
            if (error != null) return@addSnapshotListener onError(error)
            // A locally written task whose createdAt server timestamp is still pending reads as
            // null and is therefore left out until the server confirms it.
            onChange(
                snapshot?.documents.orEmpty()
                    .mapNotNull { it.toTask() }
                    .sortedWith(
                        compareBy<Task>(
                            { it.status == TASK_STATUS_COMPLETED },
                            { it.createdAt },
                        ),
                    ),
            )
        }

    /**
     * The query matches on company and creator only. The pending-acceptance and no-approver filter
     * runs on the client, so the listener receives every task of that creator.
     */
    fun listenToCreatedPendingTasks(
        companyId: String,
        creatorId: String,
        onChange: (List<Task>) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration = firestore.collection(TASKS_COLLECTION)
        .whereEqualTo("companyId", companyId)
        .whereEqualTo("creatorId", creatorId)
        .addSnapshotListener { snapshot, error ->
            if (error != null) return@addSnapshotListener onError(error)
            onChange(
                snapshot?.documents.orEmpty()
                    .mapNotNull { it.toTask() }
                    .filter { it.status == TASK_STATUS_PENDING_ACCEPTANCE && it.approverId == null }
                    .sortedWith(taskPriorityComparator()),
            )
        }

    /**
     * Complements listenToCreatedPendingTasks: a pending task with an approver shows up here for
     * that approver instead of in the creator's list.
     */
    fun listenToApproverPendingTasks(
        companyId: String,
        approverId: String,
        onChange: (List<Task>) -> Unit,
        onError: (Exception) -> Unit,
    ): ListenerRegistration = firestore.collection(TASKS_COLLECTION)
        .whereEqualTo("companyId", companyId)
        .whereEqualTo("approverId", approverId)
        .addSnapshotListener { snapshot, error ->
            if (error != null) return@addSnapshotListener onError(error)
            onChange(
                snapshot?.documents.orEmpty()
                    .mapNotNull { it.toTask() }
                    .filter { it.status == TASK_STATUS_PENDING_ACCEPTANCE }
                    .sortedWith(ApproverPendingTaskComparator()),
            )
        }

    /**
     * Adds a task with a generated id, status active and every optional field set to its empty
     * value, so toTask can read it back without missing keys. Fails at once if nobody is signed
     * in.
     */
    fun createTask(
        companyId: String,
        assigneeId: String,
        text: String,
        priority: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val creatorId = auth.currentUser?.uid ?: return onError(IllegalStateException("AUTH_USER_MISSING"))
        firestore.collection(TASKS_COLLECTION).add(
            mapOf(
                "companyId" to companyId,
                "creatorId" to creatorId,
                "assigneeId" to assigneeId,
                "text" to text,
                "status" to TASK_STATUS_ACTIVE,
                "priority" to priority,
                "createdAt" to FieldValue.serverTimestamp(),
                "completedAt" to null,
                "submittedForAcceptanceAt" to null,
                "order" to initialTaskOrder(priority),
                "description" to "",
                "observerIds" to emptyList<String>(),
                "approverId" to null,
                "isHidden" to false,
                "reminderAt" to null,
                "deletedAt" to null,
            ),
        )
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Moves the task to pending acceptance and stamps the submission time. The current status is
     * not checked.
     */
    fun submitTaskForAcceptance(
        taskId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(TASKS_COLLECTION).document(taskId).update(
            mapOf(
                "status" to TASK_STATUS_PENDING_ACCEPTANCE,
                "submittedForAcceptanceAt" to FieldValue.serverTimestamp(),
            ),
        )
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Completes a task directly, with no acceptance step, and clears any submission time.
     */
    fun completeSelfTask(
        taskId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(TASKS_COLLECTION).document(taskId).update(
            mapOf(
                "status" to TASK_STATUS_COMPLETED,
                "completedAt" to FieldValue.serverTimestamp(),
                "submittedForAcceptanceAt" to null,
            ),
        )
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Completes a task, leaving submittedForAcceptanceAt in place so the submission time remains
     * recorded.
     */
    fun acceptTask(
        taskId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(TASKS_COLLECTION).document(taskId).update(
            mapOf(
                "status" to TASK_STATUS_COMPLETED,
                "completedAt" to FieldValue.serverTimestamp(),
            ),
        )
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Clears both timestamps so that a reopened task looks like one that was never submitted or
     * completed.
     */
    fun returnTaskToActive(
        taskId: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(TASKS_COLLECTION).document(taskId).update(
            mapOf(
                "status" to TASK_STATUS_ACTIVE,
                "completedAt" to null,
                "submittedForAcceptanceAt" to null,
            ),
        )
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Passing null removes the approver, which moves a pending task from
     * listenToApproverPendingTasks to listenToCreatedPendingTasks.
     */
    fun updateTaskApprover(
        taskId: String,
        approverId: String?,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(TASKS_COLLECTION).document(taskId)
            .update("approverId", approverId)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    /**
     * A missing document or a blank name, createdBy or status is reported as COMPANY_INVALID. Role
     * arrays that are missing or are not lists become empty sets through stringSet.
     */
    private fun loadCompany(
        companyId: String,
        onSuccess: (CompanyProfile) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(COMPANIES_COLLECTION).document(companyId).get()
            .addOnSuccessListener { snapshot ->
                val name = snapshot.getString("name")
                val createdBy = snapshot.getString("createdBy")
                val status = snapshot.getString("status")
                if (!snapshot.exists() || name.isNullOrBlank() || createdBy.isNullOrBlank() || status.isNullOrBlank()) {
                    onError(IllegalStateException("COMPANY_INVALID"))
                    return@addOnSuccessListener
                }
                onSuccess(
                    CompanyProfile(
                        id = snapshot.id,
                        name = name,
                        createdBy = createdBy,
                        status = status,
                        adminIds = snapshot.stringSet("adminIds"),
                        leaderIds = snapshot.stringSet("leaderIds"),
                        memberIds = snapshot.stringSet("memberIds"),
                    ),
                )
            }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Users without a surname or email are dropped by toUserProfile. Sorting uses lowercased
     * surnames, so "ivanov" and "Ivanov" sort together.
     */
    private fun loadCompanyUsers(
        companyId: String,
        onSuccess: (List<UserProfile>) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(USERS_COLLECTION)
            .whereEqualTo("companyId", companyId)
            .get()
            .addOnSuccessListener { snapshot ->
                onSuccess(
                    snapshot.documents.mapNotNull { it.toUserProfile() }
                        .sortedBy { it.surname.lowercase() },
                )
            }
            .addOnFailureListener { onError(it) }
    }

    /**
     * Sends one subcollection query per leader. The resulting map has an entry for every leader,
     * holding an empty set when that leader has no members.
     */
    private fun loadLeaderAssignments(
        company: CompanyProfile,
        onSuccess: (CompanyProfile) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        // With no leaders this completes synchronously without touching Firestore.
        if (company.leaderIds.isEmpty()) {
            onSuccess(company.copy(leaderMemberIds = emptyMap()))
            return
        }
        val queries = company.leaderIds.map { leaderId ->
            firestore.collection(COMPANIES_COLLECTION)
                .document(company.id)
                .collection(LEADER_ASSIGNMENTS_COLLECTION)
                .document(leaderId)
                .collection(LEADER_MEMBERS_COLLECTION)
                .get()
        }
        Tasks.whenAllSuccess<QuerySnapshot>(queries)
            .addOnSuccessListener { snapshots ->
                val assignments = company.leaderIds.associateWith { mutableSetOf<String>() }
                snapshots.flatMap { it.documents }.forEach { document ->
                    val leaderId = document.getString("leaderId") ?: return@forEach
                    val memberId = document.getString("memberId") ?: return@forEach
                    assignments[leaderId]?.add(memberId)
                }
                onSuccess(company.copy(leaderMemberIds = assignments.mapValues { it.value.toSet() }))
            }
            .addOnFailureListener { onError(it) }
    }

    // Deletes the assignments one after another, stopping at the first failure.
    private fun deleteLeaderAssignments(
        companyId: String,
        assignments: List<Pair<String, String>>,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
        index: Int = 0,
    ) {
        // An empty list calls onSuccess immediately. Each next call happens inside a success
        // listener, so a long list does not deepen the call stack.
        if (index >= assignments.size) {
            onSuccess()
            return
        }
        val (leaderId, memberId) = assignments[index]
        firestore.collection(COMPANIES_COLLECTION)
            .document(companyId)
            .collection(LEADER_ASSIGNMENTS_COLLECTION)
            .document(leaderId)
            .collection(LEADER_MEMBERS_COLLECTION)
            .document(memberId)
            .delete()
            .addOnSuccessListener { deleteLeaderAssignments(companyId, assignments, onSuccess, onError, index + 1) }
            .addOnFailureListener { onError(it) }
    }

    /**
     * A missing field, or one that is not a list, gives an empty set. Non-string elements are
     * dropped and duplicates collapse into one.
     */
    private fun DocumentSnapshot.stringSet(field: String): Set<String> =
        (get(field) as? List<*>)?.mapNotNull { it as? String }?.toSet().orEmpty()

    /**
     * Returns null when createdAt, companyId, creatorId, assigneeId, text, status or order is
     * missing. The remaining fields fall back to null, an empty value or false.
     */
    private fun DocumentSnapshot.toTask(): Task? {
        val createdAt = getTimestamp("createdAt")?.toDate() ?: return null
        return Task(
            id = id,
            companyId = getString("companyId") ?: return null,
            creatorId = getString("creatorId") ?: return null,
            assigneeId = getString("assigneeId") ?: return null,
            text = getString("text") ?: return null,
            status = getString("status") ?: return null,
            priority = TaskPriority.fromValue(getString("priority")).value,
            createdAt = createdAt,
            completedAt = getTimestamp("completedAt")?.toDate(),
            submittedForAcceptanceAt = getTimestamp("submittedForAcceptanceAt")?.toDate(),
            order = getLong("order") ?: return null,
            description = getString("description").orEmpty(),
            observerIds = (get("observerIds") as? List<*>)?.mapNotNull { it as? String }.orEmpty(),
            approverId = getString("approverId"),
            isHidden = getBoolean("isHidden") ?: false,
            reminderAt = getTimestamp("reminderAt")?.toDate(),
            deletedAt = getTimestamp("deletedAt")?.toDate(),
        )
    }

    /**
     * Requires 1 ≤ minimumVersionCode ≤ latestVersionCode ≤ Int.MAX_VALUE, so both toInt calls are
     * lossless. Example: latest 12 and minimum 15 give null. So do latest 0, or a missing name,
     * download link or forceUpdate flag.
     */
    private fun DocumentSnapshot.toVersionConfig(): VersionConfig? {
        if (!exists()) return null
        val latestLong = getLong("latestVersionCode") ?: return null
        val minimumLong = getLong("minimumVersionCode") ?: return null
        if (latestLong !in 1L..Int.MAX_VALUE || minimumLong !in 1L..latestLong) return null
        return VersionConfig(
            latestVersionCode = latestLong.toInt(),
            minimumVersionCode = minimumLong.toInt(),
            latestVersionName = getString("latestVersionName") ?: return null,
            downloadUrl = getString("downloadUrl") ?: return null,
            updateMessage = getString("updateMessage").orEmpty(),
            forceUpdate = getBoolean("forceUpdate") ?: return null,
        )
    }

    /**
     * Ranks tasks by the enum ordinal of their priority, then by the stored order value, then by
     * creation time in milliseconds.
     */
    private fun taskPriorityComparator() = compareBy<Task> {
        TaskPriority.fromValue(it.priority).ordinal
    }
        .thenBy { it.order }
        .thenBy { it.createdAt.time }

    /**
     * Urgent tasks get a negative order, so among urgent tasks the newest sorts first; other
     * priorities sort oldest first. Example: urgent tasks created at 1000 and 2000 ms get -1000
     * and -2000, so the later task comes first.
     */
    private fun initialTaskOrder(priority: String): Long {
        val now = System.currentTimeMillis()
        return if (TaskPriority.fromValue(priority) == TaskPriority.URGENT) -now else now
    }

    /**
     * The uid defaults to the document id but can be overridden by the caller. Only surname and
     * email are required, and a missing isActive counts as active.
     */
    private fun DocumentSnapshot.toUserProfile(uid: String = id): UserProfile? {
        if (!exists()) return null
        val surname = getString("surname") ?: return null
        val email = getString("email") ?: return null
        return UserProfile(
            uid = uid,
            surname = surname,
            email = email,
            companyId = getString("companyId"),
            isActive = getBoolean("isActive") ?: true,
            phone = getString("phone").orEmpty(),
            birthday = getTimestamp("birthday")?.toDate(),
            avatarUrl = getString("avatarUrl"),
        )
    }

    /**
     * The lastLoginAt update runs only after the profile is found valid, and the caller hears
     * success only after that update succeeds.
     */
    private fun loadProfileAndUpdateLogin(
        uid: String,
        onSuccess: (UserProfile) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        loadProfile(
            uid = uid,
            onSuccess = { profile ->
                firestore.collection(USERS_COLLECTION).document(uid)
                    .update("lastLoginAt", FieldValue.serverTimestamp())
                    .addOnSuccessListener { onSuccess(profile) }
                    .addOnFailureListener { onError(it) }
            },
            onError = onError,
        )
    }

    /**
     * Separates a missing document (PROFILE_NOT_FOUND) from one with missing or blank surname or
     * email (PROFILE_INVALID), which is stricter than toUserProfile alone.
     */
    private fun loadProfile(
        uid: String,
        onSuccess: (UserProfile) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        firestore.collection(USERS_COLLECTION).document(uid).get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) {
                    onError(IllegalStateException("PROFILE_NOT_FOUND"))
                    return@addOnSuccessListener
                }
                val profile = snapshot.toUserProfile(uid)
                if (profile == null || profile.surname.isBlank() || profile.email.isBlank()) {
                    onError(IllegalStateException("PROFILE_INVALID"))
                    return@addOnSuccessListener
                }
                onSuccess(profile)
            }
            .addOnFailureListener { onError(it) }
    }

    /**
     * These strings are the collection, document and status values stored in Firestore; changing
     * one changes which documents every query reads and writes.
     */
    private companion object {
        const val APP_CONFIG_COLLECTION = "appConfig"
        const val ANDROID_CONFIG_DOCUMENT = "android"
        const val USERS_COLLECTION = "users"
        const val COMPANIES_COLLECTION = "companies"
        const val JOIN_REQUESTS_COLLECTION = "joinRequests"
        const val LEADER_ASSIGNMENTS_COLLECTION = "leaderAssignments"
        const val LEADER_MEMBERS_COLLECTION = "members"
        const val TASKS_COLLECTION = "tasks"
        /**
         * Task statuses; listenToAssignedTasks treats completed specially and the pending-task
         * listeners filter on pending_acceptance.
         */
        const val TASK_STATUS_ACTIVE = "active"
        const val TASK_STATUS_PENDING_ACCEPTANCE = "pending_acceptance"
        const val TASK_STATUS_COMPLETED = "completed"
        /**
         * Join request statuses; only pending requests can be approved or rejected, and a pending
         * request blocks a new submission.
         */
        const val STATUS_PENDING = "pending"
        const val STATUS_APPROVED = "approved"
        const val STATUS_REJECTED = "rejected"
    }
}
