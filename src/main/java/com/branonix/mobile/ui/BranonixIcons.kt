/*
 * Defines three stroked line icons as ImageVectors, each built once on first access through the
 * lazy delegate and reused afterwards. Every icon goes through line, which turns each SVG path
 * string into its own stroked path on a 24 by 24 viewport. As a result, all icons share the same
 * stroke width, caps, joins and color.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object BranonixIcons {
    val Shuffle: ImageVector by lazy {
        line(
            "Shuffle",
            "M3 7h3c2 0 3.2 0.9 4.4 2.7l3.2 4.6C14.8 16.1 16 17 18 17h3",
            "M18.5 14.5L21 17l-2.5 2.5",
            "M3 17h3c1.6 0 2.6-0.6 3.6-1.8",
            "M14.4 8.8C15.4 7.6 16.4 7 18 7h3",
            "M18.5 4.5L21 7l-2.5 2.5",
        )
    }
    val Repeat: ImageVector by lazy {
        line(
            "Repeat",
            "M4 12.5V10a3 3 0 0 1 3-3h12.5",
            "M17 4.5L19.5 7 17 9.5",
            "M20 11.5V14a3 3 0 0 1-3 3H4.5",
            "M7 19.5L4.5 17 7 14.5",
        )
    }
    /**
     * Repeats the four path strings of Repeat exactly and adds a fifth, so the two icons differ
     * only by that extra path.
     */
    val RepeatOne: ImageVector by lazy {
        line(
            "RepeatOne",
            "M4 12.5V10a3 3 0 0 1 3-3h12.5",
            "M17 4.5L19.5 7 17 9.5",
            "M20 11.5V14a3 3 0 0 1-3 3H4.5",
            "M7 19.5L4.5 17 7 14.5",
            "M11.2 10.6l1.3-0.8v4.7",
        )
    }

    // Builds a 24dp white stroked icon from SVG path strings
    private fun line(name: String, vararg paths: String): ImageVector {
        // The viewport of 24 by 24 units matches the 24dp size, so one path unit maps to one dp.
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Each string becomes a separate path, drawn in the order given.
        paths.forEach { d ->
            builder.addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.White),
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return builder.build()
    }
}
