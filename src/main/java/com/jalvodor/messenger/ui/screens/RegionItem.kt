/*
 * Renders one map region as a card: its name, country and size, then a control chosen by the
 * region's download state. Once the map is DOWNLOADED, DataRow adds a row for routing data (only
 * when the region has it) and one for the street index. Each of these rows gets its own state,
 * progress and callbacks. The composables hold no state of their own: every action goes back to
 * the caller through a callback, and the card shows whatever states the caller passes on the next
 * composition.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.MapRegion
import com.jalvodor.messenger.data.model.RegionDownloadProgress
import com.jalvodor.messenger.data.model.RegionDownloadState
import com.jalvodor.messenger.data.model.RoutingDownloadProgress
import com.jalvodor.messenger.data.model.RoutingDownloadState
import com.jalvodor.messenger.data.model.StreetDownloadProgress
import com.jalvodor.messenger.data.model.StreetDownloadState
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.theme.OSHIRed

/**
 * One region of the download list: its map download, and once the map is stored, its routing data
 * and street index.
 */
@Composable
fun RegionItem(
    region: MapRegion,
    state: RegionDownloadState,
    progress: RegionDownloadProgress?,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
    routingState: RoutingDownloadState,
    routingProgress: RoutingDownloadProgress?,
    hasRouting: Boolean,
    routingSize: String,
    onRoutingDownload: () -> Unit,
    onRoutingCancel: () -> Unit,
    streetState: StreetDownloadState,
    streetProgress: StreetDownloadProgress?,
    streetSize: String?,
    onStreetDownload: () -> Unit,
    onStreetCancel: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(region.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // Blank parts are dropped before joining. An empty country leaves only the
                    // size, for example "12 MB", with no dangling separator.
                    Text(
                        listOf(region.country, region.fileSizeFormatted).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // NOT_DOWNLOADED, UPDATE_AVAILABLE and ERROR all call onDownload; only the button
                // text differs.
                when (state) {
                    RegionDownloadState.NOT_DOWNLOADED ->
                        TextButton(onClick = onDownload) { Text(stringResource(R.string.maps_region_download)) }
                    RegionDownloadState.UPDATE_AVAILABLE ->
                        TextButton(onClick = onDownload) { Text(stringResource(R.string.maps_region_update)) }
                    RegionDownloadState.ERROR ->
                        TextButton(onClick = onDownload) { Text(stringResource(R.string.maps_region_retry)) }
                    // Progress is a 0..1 fraction turned into a truncated percent: 0.456 shows 45.
                    // A missing progress object shows 0.
                    RegionDownloadState.DOWNLOADING ->
                        Text(
                            stringResource(R.string.maps_region_progress, ((progress?.progress ?: 0f) * 100).toInt()),
                            style = MaterialTheme.typography.labelMedium,
                            color = OSHIPurple
                        )
                    // A stored map shows a check mark plus a delete button, which is the only way
                    // this card calls onDelete.
                    RegionDownloadState.DOWNLOADED -> {
                        Icon(Icons.Default.CheckCircle, stringResource(R.string.maps_region_downloaded), tint = OSHIGreen)
                        IconButton(onClick = onDelete) {
                            Icon(Icons.Default.Delete, stringResource(R.string.maps_region_delete))
                        }
                    }
                }
            }
            // The bar reads the same fraction as the percent text through a lambda, falling back
            // to 0 when there is no progress object.
            if (state == RegionDownloadState.DOWNLOADING) {
                LinearProgressIndicator(
                    progress = { progress?.progress ?: 0f },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = OSHIPurple
                )
            }
            // The failure text needs both the ERROR state and a non-null error message. ERROR
            // without a message shows only the retry button.
            if (state == RegionDownloadState.ERROR && progress?.error != null) {
                Text(
                    stringResource(R.string.maps_region_failed, progress.error),
                    style = MaterialTheme.typography.bodySmall,
                    color = OSHIRed
                )
            }
            // Routing and street rows exist only under a stored map, so neither can be started
            // before the map itself is downloaded.
            if (state == RegionDownloadState.DOWNLOADED) {
                if (hasRouting) {
                    // The routing row is shown only when hasRouting is true; its label carries
                    // routingSize as given.
                    DataRow(
                        icon = Icons.Default.Route,
                        label = stringResource(R.string.maps_region_routing, routingSize),
                        downloading = routingState == RoutingDownloadState.DOWNLOADING,
                        downloaded = routingState == RoutingDownloadState.DOWNLOADED,
                        failed = routingState == RoutingDownloadState.ERROR,
                        progress = routingProgress?.progress ?: 0f,
                        onDownload = onRoutingDownload,
                        onCancel = onRoutingCancel
                    )
                }
                // The street row is always shown for a stored map. A null street size is passed
                // into the label as an empty string.
                DataRow(
                    icon = Icons.Default.Search,
                    label = stringResource(R.string.maps_region_streets, streetSize ?: ""),
                    downloading = streetState == StreetDownloadState.DOWNLOADING,
                    downloaded = streetState == StreetDownloadState.DOWNLOADED,
                    failed = streetState == StreetDownloadState.ERROR,
                    progress = streetProgress?.progress ?: 0f,
                    onDownload = onStreetDownload,
                    onCancel = onStreetCancel
                )
            }
        }
    }
}

/** A region's extra data (routing or street index) with its download, progress or delete control. */
@Composable
private fun DataRow(
    icon: ImageVector,
    label: String,
    downloading: Boolean,
    downloaded: Boolean,
    failed: Boolean,
    progress: Float,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
) {
    // Each flag is tested separately in the when below, so the caller need not keep them mutually
    // exclusive.
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = OSHIPurple)
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the label take the width left by the icon and button, which pushes
            // the button to the row's end. The text is trimmed of edge whitespace first.
            Text(label.trim(), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // Order matters here: downloading is checked before downloaded, so a row flagged as
            // both shows the cancel button. Both the cancel button and the delete button call
            // onCancel; only the else branch calls onDownload.
            when {
                downloading -> IconButton(onClick = onCancel) {
                    Icon(Icons.Default.Close, stringResource(R.string.maps_region_cancel))
                }
                downloaded -> IconButton(onClick = onCancel) {
                    Icon(Icons.Default.Delete, stringResource(R.string.maps_region_delete))
                }
                else -> IconButton(onClick = onDownload) {
                    // After a failure, the same download button reads as retry and is tinted red.
                    Icon(
                        Icons.Default.Download,
                        stringResource(if (failed) R.string.maps_region_retry else R.string.maps_region_download),
                        tint = if (failed) OSHIRed else MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
        // The bar appears only while downloading and shows the fraction the caller passed, which
        // is 0 when it had none.
        if (downloading) {
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = OSHIPurple)
        }
    }
}
