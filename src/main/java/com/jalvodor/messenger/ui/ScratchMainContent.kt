// SCRATCH (integration branch only, never lands on main): an empty MainContent so that MainActivity
// and the classes that name it compile while the screens are written. The lead replaces it.
package com.jalvodor.messenger.ui
@androidx.compose.runtime.Composable
fun MainContent(activity: MainActivity) {}
