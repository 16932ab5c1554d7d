/*
 * Holds nine text styles that all use the figtree family and differ only in color, size, weight
 * and, for hero, line height. The values are built once when T is first accessed and are then
 * shared by every caller.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object T {
    val page: TextStyle =
        TextStyle(color = C.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = figtree)

    /**
     * This is the only style with an explicit line height: 34sp over a 30sp font leaves 4sp of
     * extra spacing between wrapped lines.
     */
    val hero: TextStyle =
        TextStyle(color = C.text, fontSize = 30.sp, fontWeight = FontWeight.Black, fontFamily = figtree, lineHeight = 34.sp)

    val section: TextStyle =
        TextStyle(color = C.text, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = figtree)

    val row: TextStyle =
        TextStyle(color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = figtree)

    /**
     * sub and small take C.sub as their color, while every other style takes C.text.
     */
    val sub: TextStyle =
        TextStyle(color = C.sub, fontSize = 13.5.sp, fontWeight = FontWeight.Normal, fontFamily = figtree)

    val small: TextStyle =
        TextStyle(color = C.sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree)

    val chip: TextStyle =
        TextStyle(color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = figtree)

    val body: TextStyle =
        TextStyle(color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = figtree)

    /**
     * It has the same 13sp size as chip, and the two differ only by Bold weight instead of Medium.
     */
    val card: TextStyle =
        TextStyle(color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = figtree)
}
