/*
 * Holds five optional profile URLs and derives two things from them: whether any of them is set,
 * and an ordered list of the set ones, each paired with its LinkType. Both properties treat a null
 * and an empty string alike as absent.
 */
package com.jalvodor.messenger.service

// ──────────────────── Profile Links ────────────────────

data class ProfileLinks(
    val websiteURL: String? = null,
    val linkedinURL: String? = null,
    val twitterURL: String? = null,
    val instagramURL: String? = null,
    val githubURL: String? = null
) {
    /**
     * Recomputed on each access; whitespace-only strings count as filled because only emptiness is
     * checked.
     */
    val hasAnyLink: Boolean
        get() = listOfNotNull(websiteURL, linkedinURL, twitterURL, instagramURL, githubURL)
            .any { it.isNotEmpty() }

    /**
     * The order follows the field order, not the order of input; with only githubURL and
     * websiteURL set, the list is WEBSITE then GITHUB.
     */
    val filledLinks: List<Pair<LinkType, String>>
        get() = buildList {
            websiteURL?.takeIf { it.isNotEmpty() }?.let { add(LinkType.WEBSITE to it) }
            linkedinURL?.takeIf { it.isNotEmpty() }?.let { add(LinkType.LINKEDIN to it) }
            twitterURL?.takeIf { it.isNotEmpty() }?.let { add(LinkType.TWITTER to it) }
            instagramURL?.takeIf { it.isNotEmpty() }?.let { add(LinkType.INSTAGRAM to it) }
            githubURL?.takeIf { it.isNotEmpty() }?.let { add(LinkType.GITHUB to it) }
        }
}
