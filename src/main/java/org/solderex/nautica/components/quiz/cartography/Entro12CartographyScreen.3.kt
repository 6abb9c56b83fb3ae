package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.card.StatisticsHeaderRow

// Header of a quiz card: the title, the live timer or the review toggle,
// and the statistics line.
@Composable
private fun CartographyHeaderContent(
    timed: Boolean,
    stats: PracticeStats?,
    statsIndex: Int,
    statsFlag: Boolean,
    statsStyle: Int,
    title: String,
    active: CartographySessionState.Active?,
    bookmarkEnabled: Boolean,
    bookmarked: MutableState<Boolean>,
    revealed: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // A timed card with no active session shows nothing on the right. Only untimed cards
            // fall through to the bookmark toggle.
            if (active != null && timed) {
                // Integer division drops the partial second, so 61,999 ms shows as 61 s, which is
                // "01:01". The displayed time never rounds up.
                val totalSeconds = active.timeRemainingMillis / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                // Minutes are not wrapped into hours. 3,600 s shows as "60:00", and %02d only
                // pads, so 6,000 s shows as "100:00".
                val timerText = "⏱️ %02d:%02d".format(minutes, seconds)
                Text(
                    text = timerText,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleMedium
                )
            } else if (!timed) {
                // The toggle disappears once the answer is revealed, so bookmarking is possible
                // only before reveal.
                if (!isRevealed(revealed)) {
                    // The tinted background appears only while bookmarked. Otherwise the area
                    // stays transparent but remains clickable.
                    val areaBg = if (isBookmarked(bookmarked)) MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f) else Color.Transparent
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(areaBg)
                            .clickable(enabled = !bookmarkEnabled) {
                                // This flips the shared state. The background, icon, tint and
                                // label weight all read the same value, so they change together on
                                // the next recomposition.
                                setBookmarked(bookmarked, !isBookmarked(bookmarked))
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = if (isBookmarked(bookmarked)) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                            contentDescription = "Segna come da ripassare",
                            modifier = Modifier.size(18.dp),
                            tint = if (isBookmarked(bookmarked)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "Ripassa",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (isBookmarked(bookmarked)) FontWeight.Bold else FontWeight.Normal,
                            color = if (isBookmarked(bookmarked)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }

        // Untimed cards with null stats get neither the spacer nor the statistics row.
        if (!timed && stats != null) {
            Spacer(Modifier.height(4.dp))

            // Stats line via shared composable
            StatisticsHeaderRow(
                stats.answered,
                stats.correct,
                stats.total,
                statsIndex,
                statsFlag,
                statsStyle
            )
        }
    }
}
