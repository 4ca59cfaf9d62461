/*
 * Shared Compose colours, each a 32-bit ARGB literal with alpha in the top byte, read directly by
 * name.
 */
package app.calnerio.androidtv

import androidx.compose.ui.graphics.Color

internal object Palette {
    val bg = Color(0xFF0B0D12)
    val surface = Color(0xFF161A22)
    val text = Color(0xFFF2F4F8)
    val muted = Color(0xFF9AA3B2)
    val dim = Color(0xFF6B7383)
    val accent = Color(0xFFE8B84A)
    val accentInk = Color(0xFF231800)   // dark ink on accent
    val glass = Color(0x1AF2F4F8)       // translucent overlay surface
    val focus = Color.White
    val bad = Color(0xFFFF7A7A)
}
