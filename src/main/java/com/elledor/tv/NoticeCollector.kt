/*
 * Writes each emitted notice string straight into the activity's feedback text.
 */
package com.elledor.tv

import kotlinx.coroutines.flow.FlowCollector

internal class NoticeCollector(private val activity: TvActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) { activity.feedback.text = value }
}
