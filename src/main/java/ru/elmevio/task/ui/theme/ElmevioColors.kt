package ru.elmevio.task.ui.theme

import androidx.compose.ui.graphics.Color

object ElmevioColors {
    /**
     * Values are packed ARGB, 0xAARRGGBB; the leading FF makes each colour fully opaque.
     */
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

    // The same colours under the lower-case names the task and reminder screens use.
    @get:JvmName("backgroundColor") val background get() = Background
    @get:JvmName("accentColor") val accent get() = Accent
    @get:JvmName("textColor") val text get() = Text
    @get:JvmName("softGrayColor") val softGray get() = SoftGray
    @get:JvmName("disabledColor") val disabled get() = Disabled
    @get:JvmName("secondaryColor") val secondary get() = Secondary
    @get:JvmName("headingColor") val heading get() = Heading
    @get:JvmName("successColor") val success get() = Success
    @get:JvmName("errorColor") val error get() = Error
    @get:JvmName("warningColor") val warning get() = Warning
}
