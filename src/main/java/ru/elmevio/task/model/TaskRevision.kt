/*
 * One history entry for a task change: event type, optional actor and time, with optional before
 * and after values for text, description or approver.
 */
package ru.elmevio.task.model

import java.util.Date

data class TaskRevision(
  val id: String,
  val eventType: String,
  val actorId: String?,
  val createdAt: Date,
  val oldText: String? = null,
  val newText: String? = null,
  val oldDescription: String? = null,
  val newDescription: String? = null,
  val oldApproverId: String? = null,
  val newApproverId: String? = null,
  val systemReason: String? = null
)
