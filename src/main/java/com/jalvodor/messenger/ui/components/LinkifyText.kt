/*
 * Builds an annotated copy of the text, scanning it with Android's web-address pattern and laying
 * link annotations over the matched ranges. LinkifyText then draws that copy like ordinary Text
 * with the caller's styling.
 */
package com.jalvodor.messenger.ui.components

import android.util.Patterns
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow

/**
 * Text whose web addresses are underlined links that open in the browser when tapped. An address
 * without a scheme opens as https.
 */
@Composable
fun LinkifyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) {
    val linkColor = MaterialTheme.colorScheme.primary
    // The text is scanned again only when it or the theme's primary colour changes.
    val annotated = remember(text, linkColor) { linkify(text, linkColor) }
    Text(
        text = annotated,
        modifier = modifier,
        color = color,
        style = style,
        maxLines = maxLines,
        overflow = overflow
    )
}

private fun linkify(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // The text goes in unchanged, so the matcher's character offsets are valid positions in the
    // annotated string.
    append(text)
    val links = TextLinkStyles(style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
    val matcher = Patterns.WEB_URL.matcher(text)
    while (matcher.find()) {
        val url = matcher.group()
        val target = if (url.contains("://")) url else "https://$url"
        addLink(LinkAnnotation.Url(target, links), matcher.start(), matcher.end())
    }
}
