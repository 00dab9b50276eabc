/*
 * Renders the map search screen: a text field and category shortcuts that drive a MapViewModel,
 * plus a result list built from that view model's state. Input flows one way: typing calls
 * updateSearchQuery, the keyboard search action calls performSearch, and chips or grid cards call
 * searchByCategory or clearCategorySearch. The screen does no filtering of its own; it reads
 * searchQuery, the three result lists, isSearching and selectedCategory back as Compose state and
 * picks what to draw from them. Results are split into street, place and address sections, with
 * rows built by StreetResultItem or POIResultItem. Tapping a row reports the choice to the view
 * model, hides the keyboard, then passes a MapPOI to onPOISelected.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Atm
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Church
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.LocalPostOffice
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Museum
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Train
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.data.model.POICategory
import com.jalvodor.messenger.data.model.StreetResult
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

// ── Category chip data ───────────────────────────────────────────────────

private val categoryItems = listOf(
    CategoryChipItem(POICategory.RESTAURANT, "Restaurant", Icons.Default.Restaurant),
    CategoryChipItem(POICategory.CAFE, "Cafe", Icons.Default.LocalCafe),
    CategoryChipItem(POICategory.SUPERMARKET, "Supermarket", Icons.Default.ShoppingCart),
    CategoryChipItem(POICategory.GAS_STATION, "Fuel", Icons.Default.LocalGasStation),
    CategoryChipItem(POICategory.PHARMACY, "Pharmacy", Icons.Default.Medication),
    CategoryChipItem(POICategory.HOSPITAL, "Hospital", Icons.Default.LocalHospital),
    CategoryChipItem(POICategory.HOTEL, "Hotel", Icons.Default.Hotel),
    CategoryChipItem(POICategory.ATM, "ATM", Icons.Default.Atm),
    CategoryChipItem(POICategory.PARKING, "Parking", Icons.Default.LocalParking),
    CategoryChipItem(POICategory.EV_CHARGING, "EV Charging", Icons.Default.ElectricBolt),
    CategoryChipItem(POICategory.BUS_STOP, "Bus", Icons.Default.DirectionsBus),
    CategoryChipItem(POICategory.TRAIN_STATION, "Train", Icons.Default.Train),
)

// ── Main screen ──────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapSearchScreen(
    onBack: () -> Unit,
    onPOISelected: (MapPOI) -> Unit = {},
    viewModel: MapViewModel = hiltViewModel()
) {
    // Each collectAsState subscribes to a view model flow while the screen is composed. A new
    // value from any of these six recomposes the parts that read it, which is how the screen
    // switches between categories, spinner, empty state and list.
    val searchQuery by viewModel.searchQuery.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val addressResults by viewModel.addressResults.collectAsState()
    val streetResults by viewModel.streetResults.collectAsState()
    val isSearching by viewModel.isSearching.collectAsState()
    // selectedCategory is null when no category search is active. It highlights the matching chip
    // and, even with an empty query, keeps the results area below visible.
    val selectedCategory by viewModel.selectedCategory.collectAsState()

    // Remembered so the same requester survives recomposition. It is attached to the text field
    // below through Modifier.focusRequester, and the requestFocus call in the effect depends on
    // that attachment.
    val focusRequester = remember { FocusRequester() }
    // This can be null when no software keyboard controller is available, so every hide below uses
    // a safe call and does nothing in that case.
    val keyboardController = LocalSoftwareKeyboardController.current

    // The Scaffold's inner padding is applied to the Column so the search field starts below the
    // top bar rather than under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    BackNavigationIcon(viewModel = viewModel, onClick = onBack)
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Keyed on Unit, this runs once when the Scaffold's content enters composition (at layout),
            // with the search field in place. The search field then gets focus as soon as the screen
            // opens, not on every recomposition.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }

            // Search input
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { viewModel.updateSearchQuery(it) },
                placeholder = {
                    Text(
                        stringResource(R.string.map_search_placeholder),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.Search,
                        null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // The clear button is composed only while the query has text. The field
                        // shows whatever searchQuery the view model emits, so the text goes away
                        // only when clearSearch updates that flow.
                        IconButton(onClick = { viewModel.clearSearch() }) {
                            Icon(
                                Icons.Default.Clear,
                                null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .focusRequester(focusRequester),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = OSHIPurple,
                    cursorColor = OSHIPurple
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        viewModel.performSearch(searchQuery)
                        keyboardController?.hide()
                    }
                )
            )

            // ── Categories (shown when no search is active) ───────────
            if (searchQuery.isEmpty()) {
                // Quick category chips (horizontal scroll)
                Text(
                    stringResource(R.string.map_search_categories),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp)
                )

                // The chip row and the grid below offer the same twelve categories. The chips act
                // as toggles against selectedCategory, while the grid only ever starts a search.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(categoryItems) { item ->
                        FilterChip(
                            selected = selectedCategory == item.category,
                            onClick = {
                                if (selectedCategory == item.category) {
                                    // Tapping the chip that is already selected clears the
                                    // category search instead of repeating it, so each chip works
                                    // as an on/off switch. Tapping any other chip starts a search
                                    // for that chip's category.
                                    viewModel.clearCategorySearch()
                                } else {
                                    viewModel.searchByCategory(item.category)
                                }
                            },
                            label = {
                                Text(
                                    item.label,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    item.icon,
                                    null,
                                    modifier = Modifier.size(18.dp)
                                )
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = OSHIPurple.copy(alpha = 0.2f),
                                selectedLabelColor = OSHIPurple,
                                selectedLeadingIconColor = OSHIPurple
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Additional categories grid
                CategoryGrid(onCategorySelected = { category ->
                    viewModel.searchByCategory(category)
                })
            }

            // ── Search results ────────────────────────────────────────
            if (searchQuery.isNotEmpty() || selectedCategory != null) {
                // This sum decides between the empty state and the list, and it feeds the count
                // label. For example, 2 streets, 3 places and 0 addresses give 5. With an empty
                // query and a selected category, this section is drawn below the category chips
                // and grid, not in place of them.
                val totalResults = searchResults.size + addressResults.size + streetResults.size

                // The loading check comes first, so the spinner hides any stale lists. The empty
                // message can only appear once isSearching is false and all three lists are empty.
                if (isSearching) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = OSHIPurple)
                    }
                } else if (totalResults == 0) {
                    // Reached after a finished search with zero results, whether it came from a
                    // typed query or a selected category.
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.SearchOff,
                                null,
                                modifier = Modifier.size(48.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                stringResource(R.string.map_search_no_results),
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                stringResource(R.string.map_search_no_results_desc),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                } else {
                    // Results count label
                    Text(
                        stringResource(R.string.map_search_results_count, totalResults),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 4.dp)
                    )

                    // Sections are emitted in a fixed order: streets, then places, then addresses.
                    // A section whose list is empty adds neither its header nor its rows.
                    LazyColumn(
                        contentPadding = PaddingValues(bottom = 16.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Streets section
                        if (streetResults.isNotEmpty()) {
                            // Headers are unkeyed single items; only result rows carry keys.
                            item {
                                SectionHeader(
                                    icon = Icons.Default.Route,
                                    title = stringResource(R.string.map_search_streets)
                                )
                            }
                            // Keys must be unique across the whole LazyColumn, because all three
                            // sections share it. Streets have no id here, so the key joins a
                            // street prefix with name and coordinates. Two streets equal in all
                            // three would produce the same key.
                            items(
                                streetResults,
                                key = { "street_${it.name}_${it.lat}_${it.lon}" }) { street ->
                                StreetResultItem(
                                    street = street,
                                    onClick = {
                                        viewModel.selectStreetResult(street)
                                        keyboardController?.hide()
                                        onPOISelected(street.toMapPOI())
                                    }
                                )
                            }
                        }

                        // Places / POI section
                        if (searchResults.isNotEmpty()) {
                            // Every row's click handler follows the same order: record the choice
                            // in the view model, hide the keyboard, then report to onPOISelected.
                            // Streets are first converted with toMapPOI, so the caller receives
                            // one type from every section.
                            item {
                                SectionHeader(
                                    icon = Icons.Default.Place,
                                    title = stringResource(R.string.map_search_places)
                                )
                            }
                            // Places use the bare id, while addresses below add an addr_ prefix. A
                            // place and an address that share an id therefore still get different
                            // keys.
                            items(searchResults, key = { it.id }) { poi ->
                                POIResultItem(
                                    poi = poi,
                                    onClick = {
                                        viewModel.selectSearchResult(poi)
                                        keyboardController?.hide()
                                        onPOISelected(poi)
                                    }
                                )
                            }
                        }

                        // Addresses section
                        if (addressResults.isNotEmpty()) {
                            item {
                                SectionHeader(
                                    icon = Icons.Default.Home,
                                    title = stringResource(R.string.map_search_addresses)
                                )
                            }
                            // Address rows reuse POIResultItem and the same selectSearchResult
                            // call as places; only the key prefix and the section header differ.
                            items(addressResults, key = { "addr_${it.id}" }) { poi ->
                                POIResultItem(
                                    poi = poi,
                                    onClick = {
                                        viewModel.selectSearchResult(poi)
                                        keyboardController?.hide()
                                        onPOISelected(poi)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Section header ───────────────────────────────────────────────────────

@Composable
private fun SectionHeader(icon: ImageVector, title: String) {
    // Draws one section title as its own full-width row in the results list: an 18 dp icon, an 8
    // dp gap, then bold text, with icon and text both tinted OSHIPurple.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            null,
            modifier = Modifier.size(18.dp),
            tint = OSHIPurple
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = OSHIPurple
        )
    }
}

// ── Result items ─────────────────────────────────────────────────────────

@Composable
internal fun StreetResultItem(
    street: StreetResult,
    onClick: () -> Unit
) {
    // Builds one street row: the name as headline, an optional subtitle, a route icon in a tinted
    // 40 dp tile, and a chevron. The whole row, not just the chevron, receives the onClick passed
    // in.
    ListItem(
        headlineContent = {
            Text(
                street.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontWeight = FontWeight.Medium
            )
        },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = {
            val subtitle = buildList {
                // Blank parts are skipped so the separator never dangles. For example, city
                // Lakeside with highwayType residential gives "Lakeside - Residential", and a
                // blank city gives just "Residential". If both are blank the list is empty, so no
                // subtitle Text is drawn.
                if (street.city.isNotBlank()) add(street.city)
                // Only the first character is uppercased; the rest of highwayType is shown exactly
                // as received.
                if (street.highwayType.isNotBlank()) add(street.highwayType.replaceFirstChar { it.uppercase() })
            }.joinToString(" - ")
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        leadingContent = {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = OSHIPurple.copy(alpha = 0.1f),
                modifier = Modifier.size(40.dp)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Default.Route,
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = OSHIPurple
                    )
                }
            }
        },
        trailingContent = {
            Icon(
                Icons.Default.ChevronRight,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    )
}

/**
 * Builds one clickable row for a place or an address. It shows the name as headline, the address
 * when it is not blank, an icon that categoryToIcon picks from the category, and POIStatus for the
 * same poi inside a small rounded surface at the end. With a blank address, the supporting Column
 * has no children.
 */
@Composable
internal fun POIResultItem(
    poi: MapPOI,
    onClick: () -> Unit
) {
    ListItem(
        headlineContent = {
            Text(
                poi.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontWeight = FontWeight.Medium
            )
        },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = {
            Column {
                if (poi.address.isNotBlank()) {
                    Text(
                        poi.address,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        leadingContent = {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = OSHIPurple.copy(alpha = 0.1f),
                modifier = Modifier.size(40.dp)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        categoryToIcon(poi.category),
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = OSHIPurple
                    )
                }
            }
        },
        trailingContent = {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                POIStatus(poi = poi)
            }
        }
    )
}

// ── Category grid ────────────────────────────────────────────────────────

@Composable
private fun CategoryGrid(
    onCategorySelected: (POICategory) -> Unit
) {
    // Lays out the category cards four to a row. Each card calls onCategorySelected, which the
    // screen maps straight to searchByCategory with no toggle, unlike the chips above.
    val gridCategories = listOf(
        CategoryGridItem(POICategory.RESTAURANT, "Restaurant", Icons.Default.Restaurant),
        CategoryGridItem(POICategory.CAFE, "Cafe", Icons.Default.LocalCafe),
        CategoryGridItem(POICategory.SUPERMARKET, "Supermarket", Icons.Default.ShoppingCart),
        CategoryGridItem(POICategory.GAS_STATION, "Fuel", Icons.Default.LocalGasStation),
        CategoryGridItem(POICategory.PHARMACY, "Pharmacy", Icons.Default.Medication),
        CategoryGridItem(POICategory.HOSPITAL, "Hospital", Icons.Default.LocalHospital),
        CategoryGridItem(POICategory.HOTEL, "Hotel", Icons.Default.Hotel),
        CategoryGridItem(POICategory.ATM, "ATM", Icons.Default.Atm),
        CategoryGridItem(POICategory.PARKING, "Parking", Icons.Default.LocalParking),
        CategoryGridItem(POICategory.EV_CHARGING, "EV Charging", Icons.Default.ElectricBolt),
        CategoryGridItem(POICategory.BUS_STOP, "Bus", Icons.Default.DirectionsBus),
        CategoryGridItem(POICategory.TRAIN_STATION, "Train", Icons.Default.Train),
    )

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // chunked(4) splits the twelve entries into three rows of four. A list whose size is not a
        // multiple of four would end with a shorter last row.
        gridCategories.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each card has weight 1f and aspectRatio 1f. Its width is therefore an equal
                // share of the row minus the 8 dp gaps, and its height matches that width.
                row.forEach { item ->
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clickable { onCategorySelected(item.category) },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                        )
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                item.icon,
                                null,
                                modifier = Modifier.size(24.dp),
                                tint = OSHIPurple
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                item.label,
                                style = MaterialTheme.typography.labelSmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
                // Fill remaining space if row has fewer than 4 items
                repeat(4 - row.size) {
                    // Filler spacers take the same weight as a card, so a short last row keeps its
                    // cards the same size as full rows. With 10 entries the last row would hold 2
                    // cards and 2 spacers; with the current 12, this loop runs zero times.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
            // Adds an 8 dp vertical gap after every row, including the last.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────────

private fun categoryToIcon(category: POICategory): ImageVector {
    // Maps each category to the icon shown in result rows. The when is an expression with no else
    // branch, so it must cover every POICategory value, and a new value will not compile until it
    // is given an icon here. BANK and EMBASSY share the same icon, and OTHER uses the generic
    // place pin.
    return when (category) {
        POICategory.RESTAURANT -> Icons.Default.Restaurant
        POICategory.CAFE -> Icons.Default.LocalCafe
        POICategory.BAR -> Icons.Default.LocalBar
        POICategory.HOTEL -> Icons.Default.Hotel
        POICategory.HOSPITAL -> Icons.Default.LocalHospital
        POICategory.PHARMACY -> Icons.Default.Medication
        POICategory.GAS_STATION -> Icons.Default.LocalGasStation
        POICategory.ATM -> Icons.Default.Atm
        POICategory.BANK -> Icons.Default.AccountBalance
        POICategory.SUPERMARKET -> Icons.Default.ShoppingCart
        POICategory.PARKING -> Icons.Default.LocalParking
        POICategory.POLICE -> Icons.Default.LocalPolice
        POICategory.POST_OFFICE -> Icons.Default.LocalPostOffice
        POICategory.SCHOOL -> Icons.Default.School
        POICategory.MUSEUM -> Icons.Default.Museum
        POICategory.PARK -> Icons.Default.Park
        POICategory.BEACH -> Icons.Default.BeachAccess
        POICategory.AIRPORT -> Icons.Default.Flight
        POICategory.TRAIN_STATION -> Icons.Default.Train
        POICategory.BUS_STOP -> Icons.Default.DirectionsBus
        POICategory.EV_CHARGING -> Icons.Default.ElectricBolt
        POICategory.EMBASSY -> Icons.Default.AccountBalance
        POICategory.PLACE_OF_WORSHIP -> Icons.Default.Church
        POICategory.OTHER -> Icons.Default.Place
    }
}
