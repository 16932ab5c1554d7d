/*
 * Holds Compose lambdas that capture no state, each stored once as a @JvmField val so every use
 * gets the same instance. The slider thumb takes a SliderState but ignores it and always draws a
 * 12 dp white circle. The other lambdas extend LazyItemScope, so they can be passed directly as a
 * lazy list item's content. They draw fixed texts, labels and a spacer.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas without captured state used by the now-playing screen,
 * kept as single shared instances.
 */
internal object NowPlayingParts {
    // Small white dot used as the slider thumb.
    @OptIn(ExperimentalMaterial3Api::class)
    @JvmField
    internal val sliderThumbLambda: @Composable (SliderState) -> Unit = {
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }

    /**
     * A fixed 16 dp vertical gap. It reads nothing from its scope, so one instance serves every
     * list that uses it.
     */
    @JvmField
    internal val spacerLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .height(16.dp),
        )
    }

    /**
     * The text ends in a single ellipsis character. It uses white at 70% alpha, the same dimming
     * as noLyricsLambda.
     */
    @JvmField
    internal val lookingForLyricsLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Looking for lyrics\u2026",
            style = T.section.copy(
                color = Color.White.copy(alpha = 0.7f),
            ),
        )
    }

    /**
     * Unlike the other lyric messages, it uses T.section unchanged and keeps that style's own
     * colour.
     */
    @JvmField
    internal val instrumentalLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u266a Instrumental",
            style = T.section,
        )
    }

    /**
     * At 80% alpha, this message is a little brighter than the two messages dimmed to 70%.
     */
    @JvmField
    internal val timingLyricsLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Your PC is timing the lyrics for this song. They'll appear here when it's done.",
            style = T.section.copy(
                color = Color.White.copy(alpha = 0.8f),
            ),
        )
    }

    @JvmField
    internal val noLyricsLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No lyrics found for this song.",
            style = T.section.copy(
                color = Color.White.copy(alpha = 0.7f),
            ),
        )
    }

    /**
     * Both section labels use bold T.row. This one has 8 dp padding on every side, while the
     * next-in-queue label has 20 dp above it to set it apart from the item before.
     */
    @JvmField
    internal val nowPlayingLabelLambda: @Composable LazyItemScope.() -> Unit = {
        val style = T.row.copy(fontWeight = FontWeight.Bold)
        Text(
            text = "Now playing",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = style,
        )
    }

    @JvmField
    internal val nextInQueueLabelLambda: @Composable LazyItemScope.() -> Unit = {
        val style = T.row.copy(fontWeight = FontWeight.Bold)
        val modifier = Modifier.padding(
            start = 16.dp,
            top = 20.dp,
            end = 16.dp,
            bottom = 8.dp,
        )
        Text(
            text = "Next in queue",
            modifier = modifier,
            style = style,
        )
    }

}
