/*
 * Lists the categories a point of interest can belong to, each pairing a display label with an
 * icon name. kotlinx.serialization reads and writes each constant by its lowercase @SerialName,
 * not by its Kotlin name.
 */
package com.jalvodor.messenger.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Category types for POIs.
 */
@Serializable
enum class POICategory(val displayName: String, val icon: String) {
    @SerialName("restaurant")
    RESTAURANT("Restaurant", "restaurant"),
    @SerialName("cafe")
    CAFE("Cafe", "local_cafe"),
    @SerialName("bar")
    BAR("Bar", "local_bar"),
    @SerialName("hotel")
    HOTEL("Hotel", "hotel"),
    @SerialName("hospital")
    HOSPITAL("Hospital", "local_hospital"),
    @SerialName("pharmacy")
    PHARMACY("Pharmacy", "medication"),
    @SerialName("gas_station")
    GAS_STATION("Gas Station", "local_gas_station"),
    @SerialName("atm")
    ATM("ATM", "atm"),
    @SerialName("bank")
    BANK("Bank", "account_balance"),
    @SerialName("supermarket")
    SUPERMARKET("Supermarket", "shopping_cart"),
    @SerialName("parking")
    PARKING("Parking", "local_parking"),
    @SerialName("police")
    POLICE("Police", "local_police"),
    @SerialName("post_office")
    POST_OFFICE("Post Office", "local_post_office"),
    @SerialName("school")
    SCHOOL("School", "school"),
    @SerialName("museum")
    MUSEUM("Museum", "museum"),
    @SerialName("park")
    PARK("Park", "park"),
    @SerialName("beach")
    BEACH("Beach", "beach_access"),
    @SerialName("airport")
    AIRPORT("Airport", "flight"),
    @SerialName("train_station")
    TRAIN_STATION("Train Station", "train"),
    @SerialName("bus_stop")
    BUS_STOP("Bus Stop", "directions_bus"),
    @SerialName("ev_charging")
    EV_CHARGING("EV Charging", "ev_station"),
    /**
     * EMBASSY uses the same icon as BANK, so icon names are not unique and cannot map back to a
     * category.
     */
    @SerialName("embassy")
    EMBASSY("Embassy", "account_balance"),
    @SerialName("place_of_worship")
    PLACE_OF_WORSHIP("Place of Worship", "church"),
    @SerialName("other")
    OTHER("Other", "place")
}
