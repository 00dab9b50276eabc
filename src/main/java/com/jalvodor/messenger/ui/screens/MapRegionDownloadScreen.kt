package com.jalvodor.messenger.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.MapRegion
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.theme.OSHIRed
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/**
 * Offline maps: the regions of the manifest grouped by continent, each with its download state,
 * and the storage the downloads use.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapRegionDownloadScreen(
    onBack: () -> Unit,
    viewModel: MapViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val regionsByContinent = viewModel.regionsByContinent.collectAsState()
    val isLoading = viewModel.isLoadingManifest.collectAsState()
    val totalStorage = viewModel.totalStorageUsed.collectAsState()
    val routingStorage = viewModel.totalRoutingStorage.collectAsState()
    val downloadProgress = viewModel.downloadProgress.collectAsState()
    val routingProgress = viewModel.routingDownloadProgress.collectAsState()
    val streetProgress = viewModel.streetDownloadProgress.collectAsState()
    val deleteConfirmRegion = remember { mutableStateOf<MapRegion?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.maps_regions_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.maps_back))
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                item {
                    Text(
                        stringResource(
                            R.string.maps_regions_storage,
                            Formatter.formatShortFileSize(context, totalStorage.value),
                            Formatter.formatShortFileSize(context, routingStorage.value)
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                    if (isLoading.value) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = OSHIPurple)
                    }
                }
                regionsByContinent.value.forEach { (continent, regions) ->
                    item(key = "continent_$continent") {
                        Text(
                            continent,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = OSHIPurple,
                            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp)
                        )
                    }
                    val regionItem = MapRegionItemContent(
                        regions, viewModel, downloadProgress, routingProgress, streetProgress, deleteConfirmRegion
                    )
                    // Called directly: the class is not a lambda Compose can invoke generically.
                    items(count = regions.size, key = { index -> regions[index].id }) { index ->
                        regionItem(this, index)
                    }
                }
            }
        }
    }

    deleteConfirmRegion.value?.let { region ->
        AlertDialog(
            onDismissRequest = { deleteConfirmRegion.value = null },
            title = { Text(stringResource(R.string.maps_region_delete_title, region.name)) },
            text = { Text(stringResource(R.string.maps_region_delete_text)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteRegion(region.id)
                    deleteConfirmRegion.value = null
                }) { Text(stringResource(R.string.maps_region_delete), color = OSHIRed) }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirmRegion.value = null }) {
                    Text(stringResource(R.string.maps_region_cancel))
                }
            }
        )
    }
}
