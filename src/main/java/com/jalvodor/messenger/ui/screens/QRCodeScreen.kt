/*
 * Shows the user's public key as a scannable QR code, with the display name above it and the key
 * text and a copy button below. The key and name come from ProfileEditViewModel's state flows.
 * qrCodeBitmap turns the key into an ARGB bitmap that is remembered per key and drawn into a 256
 * dp square with a white background and rounded corners.
 */
package com.jalvodor.messenger.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.ProfileEditViewModel

/**
 * The user's own public key as a QR code for contacts to scan, with the key as text and a copy
 * button below it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QRCodeScreen(
    onBack: () -> Unit,
    viewModel: ProfileEditViewModel = hiltViewModel()
) {
    val publicKey by viewModel.myPublicKey.collectAsState()
    val displayName by viewModel.displayName.collectAsState()
    val context = LocalContext.current
    // Encoding runs again only when the key changes.
    val qr = remember(publicKey) { publicKey.takeIf { it.isNotEmpty() }?.let { qrCodeBitmap(it, 512) } }
    // The copy confirmation text is resolved during composition so that the click handler, which
    // is not composable, can use it.
    val copied = stringResource(R.string.key_backup_copied_clipboard)

    Scaffold(
        topBar = { BackTopAppBar(stringResource(R.string.settings_my_qr_code), onBack) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The name heading is left out entirely when the name is blank.
            if (displayName.isNotBlank()) {
                Text(displayName, style = MaterialTheme.typography.titleLarge)
            }
            // An empty key yields no bitmap, so no image is drawn, but the key text and copy
            // button still show.
            qr?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = stringResource(R.string.settings_my_qr_code),
                    modifier = Modifier
                        .size(256.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White),
                )
            }
            Text(stringResource(R.string.account_qr_scan_hint), textAlign = TextAlign.Center)
            Text(stringResource(R.string.account_qr_public_key), style = MaterialTheme.typography.labelLarge)
            Text(publicKey, fontSize = 12.sp, textAlign = TextAlign.Center)
            // Puts the key on the primary clip as plain text labelled "public_key", replacing
            // whatever was there, then confirms with a toast.
            OutlinedButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("public_key", publicKey))
                Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
            }) {
                Icon(Icons.Filled.ContentCopy, contentDescription = null)
                Text(stringResource(R.string.copy), modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/** Black-on-white QR code of [content], [sizePx] pixels square, with a one-module quiet zone. */
internal fun qrCodeBitmap(content: String, sizePx: Int): Bitmap {
    // The writer returns a matrix at least sizePx on each side, so the sizes below come from the
    // matrix, not from sizePx. encode throws when the content does not fit in a QR code.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
    // Pixels are row-major: index i maps to column i % width and row i / width. With width 512, i
    // = 513 is column 1 of row 1. Set modules become opaque black and unset ones opaque white.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // The color array becomes a new ARGB_8888 bitmap exactly the matrix's size.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
