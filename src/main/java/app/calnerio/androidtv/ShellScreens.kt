/*
 * Draws the shell's setup screens in Compose: a brand header and tagline above one of three
 * bodies, chosen by the ShellScreen variant. The three bodies are an address form, a connecting
 * indicator and an outdated-version notice. User actions leave only through the callbacks passed
 * to ShellApp; the code keeps no state beyond local text, focus and animation state. Every size is
 * written in design pixels and halved by u and fontU, so one design number maps to dp and sp the
 * same way. Each body moves D-pad focus to a sensible control when it appears, using a
 * FocusRequester and a LaunchedEffect.
 */
package app.calnerio.androidtv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both weights point to the same font resource, so how SemiBold text looks depends on that one
 * file. Every text style in this file uses this family.
 */
private val Onest = FontFamily(
    Font(R.font.onest, FontWeight.Normal),
    Font(R.font.onest, FontWeight.SemiBold),
)

// Design sizes are given in pixels and rendered at half scale.
private fun fontU(px: Int) = (px / 2f).sp

/**
 * Builds each text style from a design pixel size; for example, textStyle(36, ...) gives an 18.sp
 * font.
 */
private fun textStyle(px: Int, color: Color, weight: FontWeight = FontWeight.Normal) = TextStyle(
    color = color,
    fontSize = fontU(px),
    fontWeight = weight,
    fontFamily = Onest,
)

@Composable
fun ShellApp(
    screen: ShellScreen,
    onConnect: (String) -> Unit,
    onChangeAddress: () -> Unit,
    onContinueOutdated: () -> Unit,
) {
    // The content column is u(960), or 480.dp, wide and centred on the screen, while its children
    // line up on the left edge.
    Box(Modifier.fillMaxSize().background(Palette.bg), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(u(960)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Brand()
            BasicText(
                text = stringResource(R.string.shell_tagline),
                modifier = Modifier.padding(top = u(16), bottom = u(64)),
                style = textStyle(36, Palette.muted),
            )
            // Only the active variant's body is composed, so its focus request runs when that
            // screen is shown.
            when (screen) {
                is ShellScreen.Address -> AddressForm(screen, onConnect)
                is ShellScreen.Connecting -> Connecting(screen.base, onChangeAddress)
                is ShellScreen.Outdated -> Outdated(screen.version, onContinueOutdated)
            }
        }
    }
}

@Composable
private fun Brand() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.brand_mark),
            contentDescription = null,
            modifier = Modifier.size(u(64)),
        )
        Spacer(Modifier.width(u(16)))
        BasicText(
            text = "Calnerio",
            style = textStyle(56, Palette.accent, FontWeight.SemiBold),
        )
    }
}

@Composable
private fun AddressForm(screen: ShellScreen.Address, onConnect: (String) -> Unit) {
    val input = remember(screen.input) {
        mutableStateOf(TextFieldValue(screen.input, TextRange(screen.input.length)))
    }
    val fieldFocus = remember { FocusRequester() }
    val buttonFocus = remember { FocusRequester() }
    val interaction = remember { MutableInteractionSource() }
    // Shared with the field through interactionSource so the border can switch to the focus
    // colour.
    val fieldFocused by interaction.collectIsFocusedAsState()
    // Reads the text when it is called, so the IME Go action and the Connect button both send
    // whatever the field holds at that moment.
    val submit = { onConnect(input.value.text) }

    BasicText(stringResource(R.string.shell_address_label), modifier = Modifier.padding(bottom = u(16)), style = textStyle(24, Palette.muted))
    BasicTextField(
        value = input.value,
        onValueChange = { input.value = it },
        modifier = Modifier.fillMaxWidth().height(u(96))
            .focusRequester(fieldFocus)
            .background(Palette.surface, RoundedCornerShape(u(20)))
            .border(u(4), if (fieldFocused) Palette.focus else Color.Transparent, RoundedCornerShape(u(20)))
            .padding(horizontal = u(32)),
        singleLine = true,
        textStyle = textStyle(36, Palette.text),
        cursorBrush = SolidColor(Palette.accent),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { submit() }),
        interactionSource = interaction,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.fillMaxSize()) {
                // The placeholder is drawn only while the field is empty. It is drawn before
                // inner(), so the cursor sits on top of it.
                if (input.value.text.isEmpty()) {
                    BasicText("192.168.1.10:8080", style = textStyle(36, Palette.dim))
                }
                inner()
            }
        },
    )
    BasicText(stringResource(R.string.shell_address_hint), modifier = Modifier.padding(top = u(16)), style = textStyle(24, Palette.dim))
    // The error line takes space only when the screen carries a non-null error.
    screen.error?.let {
        BasicText(it, modifier = Modifier.padding(top = u(24)), style = textStyle(28, Palette.bad))
    }
    ShellButton(stringResource(R.string.shell_connect), primary = true, modifier = Modifier.focusRequester(buttonFocus), onClick = submit)
    // Focus Connect when an address is already filled in, otherwise the field.
    LaunchedEffect(screen) {
        // Keyed on screen, so this reruns whenever a different Address value arrives, not on every
        // recomposition. An empty input focuses the field; a prefilled one focuses Connect, so a
        // single press submits it.
        if (screen.input.isEmpty()) fieldFocus.requestFocus() else buttonFocus.requestFocus()
    }
}

@Composable
private fun Connecting(base: String, onChangeAddress: () -> Unit) {
    val changeFocus = remember { FocusRequester() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spinner()
        Spacer(Modifier.width(u(24)))
        BasicText(
            text = stringResource(R.string.shell_connecting, displayAddress(base)),
            style = textStyle(36, Palette.text),
        )
    }
    ShellButton(stringResource(R.string.shell_change_address), primary = false, modifier = Modifier.focusRequester(changeFocus), onClick = onChangeAddress)
    // Re-focuses the change button each time base changes, so the only control on this screen is
    // always reachable.
    LaunchedEffect(base) { changeFocus.requestFocus() }
}

@Composable
private fun Outdated(version: String, onContinue: () -> Unit) {
    val continueFocus = remember { FocusRequester() }
    BasicText(stringResource(R.string.shell_webview_outdated, version), style = textStyle(36, Palette.text))
    ShellButton(stringResource(R.string.shell_continue_anyway), primary = false, modifier = Modifier.focusRequester(continueFocus), onClick = onContinue)
    // Runs once each time this body enters composition.
    LaunchedEffect(Unit) { continueFocus.requestFocus() }
}

@Composable
private fun ShellButton(label: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // A focused button grows to 1.06 times its size over 160 ms and shrinks back when focus
    // leaves.
    val scale by animateFloatAsState(if (focused) 1.06f else 1f, animationSpec = tween(160), label = "focus")
    // A primary button keeps the accent colour whether or not it is focused, so on it focus shows
    // only through scale. Non-primary buttons switch to the focus colour with bg-coloured text.
    val background = when {
        primary -> Palette.accent
        focused -> Palette.focus
        else -> Palette.glass
    }
    val foreground = when {
        primary -> Palette.accentInk
        focused -> Palette.bg
        else -> Palette.text
    }
    // The caller's modifier, such as a focusRequester, is applied first. The top padding of u(48),
    // or 24.dp, comes before scale, so the gap sits outside the scaled box. clickable makes the
    // box focusable and feeds the focus state through interaction. Its indication is null because
    // colour and scale already show focus.
    Box(
        modifier = modifier
            .padding(top = u(48))
            .scale(scale)
            .height(u(84))
            .background(background, RoundedCornerShape(u(16)))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = u(30)),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(label, style = textStyle(28, foreground, FontWeight.SemiBold))
    }
}

@Composable
private fun Spinner() {
    // Draws a full grey ring with a 90° accent arc on top. The arc turns one full circle every 900
    // ms at constant speed and jumps from 360 back to 0 with no visible seam.
    val transition = rememberInfiniteTransition(label = "spinner")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "rotation",
    )
    Canvas(Modifier.size(u(48))) {
        // u(6) is 3.dp, converted to pixels for this density. Both arcs use the same stroke width,
        // so the moving arc covers the ring exactly.
        val stroke = u(6).toPx()
        drawArc(
            color = Palette.glass,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            style = Stroke(stroke),
        )
        drawArc(
            color = Palette.accent,
            startAngle = rotation,
            sweepAngle = 90f,
            useCenter = false,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}

/**
 * Halves design pixels into dp, so u(96) is 48.dp; fontU applies the same halving to sp.
 */
private fun u(px: Int): Dp = (px / 2f).dp
