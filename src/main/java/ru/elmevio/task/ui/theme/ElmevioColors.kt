/*
 * Holds the app's fixed palette as opaque ARGB Compose colours and exposes each one again under a
 * lowercase name.
 */
package ru.elmevio.task.ui.theme

import androidx.compose.ui.graphics.Color

object ElmevioColors {
    val Background = Color(0xFFF3F3F3)

    val Accent = Color(0xFF1E88E8)
    val Text = Color(0xFF2A2828)
    val SoftGray = Color(0xFFDDDDDD)

    val Disabled = Color(0xFFA9A9A9)
    val Secondary = Color(0xFF999999)
    val Heading = Color(0xFF333333)
    val Success = Color(0xFF63D16E)

    val Error = Color(0xFFE26D6C)
    val Warning = Color(0xFFE3A847)

    // The lowercase names the task and reminder screens use (own JVM getter names beside the
    // capitalised ones).
    @get:JvmName("backgroundColor") val background = Background
    /**
     * The JvmName keeps each lowercase getter from compiling to the same JVM name as its
     * capitalised twin; these vals must stay below the originals, as object initialisers run top
     * to bottom.
     */
    @get:JvmName("accentColor") val accent = Accent
    @get:JvmName("textColor") val text = Text
    @get:JvmName("softGrayColor") val softGray = SoftGray
    @get:JvmName("disabledColor") val disabled = Disabled
    @get:JvmName("secondaryColor") val secondary = Secondary
    @get:JvmName("headingColor") val heading = Heading
    @get:JvmName("successColor") val success = Success
    @get:JvmName("errorColor") val error = Error
    @get:JvmName("warningColor") val warning = Warning
}
