package com.ixvivia.report

import java.util.UUID

/**
 * A single report queued for staff.
 *
 * @property author     the reporting player's name at the time they reported.
 * @property authorId   the reporting player's UUID, if known. Null when an entry loaded from
 *                      the file has a missing or unparseable `uuid` field.
 * @property message    the report text, trimmed to the configured maximum length on submit.
 * @property timestamp  epoch milliseconds when the report was filed, used for the "time ago"
 *                      display and the yml `time` field.
 */
data class Report(
    val author: String,
    val authorId: UUID?,
    val message: String,
    val timestamp: Long
)
