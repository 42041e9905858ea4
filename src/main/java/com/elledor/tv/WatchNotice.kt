/*
 * Feeds runtime notices to a NoticeCollector; collection never completes normally.
 */
package com.elledor.tv

internal suspend fun TvActivity.watchNotice(): Nothing = runtime.notice.collect(NoticeCollector(this))
