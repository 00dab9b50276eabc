/*
 * Builds the main screen's navigation shell. It creates and remembers a nav controller and obtains
 * a MainViewModel through a Hilt factory scoped to the current ViewModelStoreOwner. Its flows are
 * collected into State objects, and while loading only the launch screen is drawn. Once loading
 * ends, three LaunchedEffects handle the pending route, incoming calls and the route title, and an
 * optional backup dialog can appear. A Scaffold then receives the same navController, the
 * onboarding and count states, and four remembered pending-contact states shared with the body.
 */
package com.jalvodor.messenger.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.hilt.navigation.compose.createHiltViewModelFactory
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.Navigator
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.CurrentCall
import com.jalvodor.messenger.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Content for onCreate's Surface: Scaffold with the bottom bar and body content.
 */
internal class OnCreateNavContent(
    private val mainActivity: MainActivity
) : Function2<Composer, Int, Unit> {

    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C201@8025L23,202@8100L15,203@8173L16,204@8251L16,205@8334L16,206@8419L16,207@8501L16,208@8581L16,220@9186L470,220@9133L523,232@9782L782,232@9742L822,247@10706L42,248@10798L45,249@10885L34,250@10964L42,253@11144L30,262@11666L369,262@11637L398,271@12171L16,318@14573L26282:MainActivity.kt#kh7j4b")
        // The body runs unless the low two bits of changed are 0b10 and the composer reports
        // skipping; in that case the whole group is skipped at the else branch and the previous
        // output is kept.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                // Each exit path that starts a trace must end it, which is why both the early
                // loading return and the normal end call traceEventEnd.
                traceEventStart(-559056367, changed, -1, "com.jalvodor.messenger.ui.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:201)")
            }
            // The controller is remembered, so each recomposition sees the same instance and its
            // back stack survives.
            val navController: NavHostController = rememberNavController(emptyArray<Navigator<*>>(), composer, 0)
            // Expanded hiltViewModel<MainViewModel>()
            composer.startReplaceableGroup(1890788296)
            sourceInformation(composer, "CC(hiltViewModel)P(1)*42@1793L7,47@1936L47,48@1995L54:HiltViewModel.kt#9mcars")
            // With no owner in the composition, this throws instead of creating a view model
            // outside any store.
            val viewModelStoreOwner: ViewModelStoreOwner = LocalViewModelStoreOwner.getCurrent(composer, LocalViewModelStoreOwner.`$stable`)
                ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
            val factory: ViewModelProvider.Factory = createHiltViewModelFactory(viewModelStoreOwner, composer, 8)
            composer.startReplaceableGroup(1729797275)
            sourceInformation(composer, "CC(viewModel)P(3,2,1)*80@3834L7,90@4209L68:ViewModel.kt#3tja67")
            // Owners that supply default creation extras pass them to the factory; any other owner
            // gets CreationExtras.Empty.
            val extras: CreationExtras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
                viewModelStoreOwner.defaultViewModelCreationExtras
            } else {
                CreationExtras.Empty
            }
            // Passing null as the key makes the lookup use the class only, so the same
            // MainViewModel is returned for the owner's store on every recomposition.
            val model: ViewModel = viewModel(MainViewModel::class.java, viewModelStoreOwner, null, factory, extras, composer, ((0x208 shl 3) and 0x380) or 0x9048, 0)
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            val viewModel = model as MainViewModel
            // Each collected State triggers recomposition of this function whenever its flow emits
            // a new value.
            val isLoading: State<Boolean> = viewModel.isLoading.collectAsState(composer, 0)
            val isOnboarded: State<Boolean> = viewModel.isOnboarded.collectAsState(composer, 0)
            val unreadCount: State<Int> = viewModel.totalUnreadCount.collectAsState(composer, 0)
            val connectedPeersCount: State<Int> = viewModel.connectedPeersCount.collectAsState(composer, 0)
            val incomingCallState = viewModel.incomingCallState.collectAsState(composer, 0)
            val incomingCall = viewModel.incomingCall.collectAsState(composer, 0)
            composer.startReplaceableGroup(-791570029)
            sourceInformation(composer, "212@8732L18")
            // While loading, nothing below runs, so no effects, dialog or Scaffold exist yet; the
            // group and trace are closed before returning so the composer's group stack stays
            // balanced.
            if (isLoading.value) {
                OSHILaunchScreen(composer, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                composer.endReplaceableGroup()
                return
            }
            composer.endReplaceableGroup()
            // This is read again on every recomposition; only a changed value restarts the
            // pending-route effect.
            val startDestinationKey = mainActivity.getPendingNavRoute()
            val onboardedKey = isOnboarded.value
            val loadingKey = isLoading.value
            composer.startReplaceableGroup(-791553839)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // The effect block is rebuilt when the route key, either State object, the activity or
            // the controller changes; the State objects themselves are compared here, while their
            // current values serve as LaunchedEffect keys.
            val pendingRouteInvalid = composer.changed(startDestinationKey) or
                composer.changed(isOnboarded) or
                composer.changed(isLoading) or
                composer.changedInstance(mainActivity) or
                composer.changedInstance(navController)
            var pendingRouteEffect = composer.rememberedValue()
            // Composer.Empty marks the first composition, when nothing has been remembered yet.
            if (pendingRouteInvalid || pendingRouteEffect === Composer.Companion.Empty) {
                pendingRouteEffect = MainActivityOnCreatePendingRouteEffect(startDestinationKey, mainActivity, navController, isOnboarded, isLoading, null)
                composer.updateRememberedValue(pendingRouteEffect)
            }
            composer.endReplaceableGroup()
            // A change in any key cancels the running coroutine and starts the remembered block
            // again. For example, isOnboarded going from false to true restarts it with the new
            // value.
            LaunchedEffect(startDestinationKey, onboardedKey, loadingKey, pendingRouteEffect as suspend CoroutineScope.() -> Unit, composer, 0)
            // These snapshots act as effect keys, while the effect itself holds the State objects
            // and so can read later values.
            val callStateValueSafe: CallState? = incomingCallState.value
            val currentCallValueSafe: CurrentCall? = incomingCall.value
            composer.startReplaceableGroup(-791534455)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            val incomingCallInvalid = composer.changed(incomingCall) or composer.changed(incomingCallState) or composer.changedInstance(navController)
            var incomingCallEffect = composer.rememberedValue()
            if (incomingCallInvalid || incomingCallEffect === Composer.Companion.Empty) {
                incomingCallEffect = MainActivityOnCreateIncomingCallEffect(navController, incomingCall, incomingCallState, null)
                composer.updateRememberedValue(incomingCallEffect)
            }
            composer.endReplaceableGroup()
            // A change to either the call state or the current call restarts the incoming-call
            // effect.
            LaunchedEffect(callStateValueSafe, currentCallValueSafe, incomingCallEffect as suspend CoroutineScope.() -> Unit, composer, CurrentCall.`$stable` shl 3)
            composer.startReplaceableGroup(-791505627)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // The four pending states below take no keys, so they are created once with null or
            // false and keep their values across recompositions. The only place shown receiving
            // them is ScaffoldBodyContent.
            var contactNameState = composer.rememberedValue()
            if (contactNameState === Composer.Companion.Empty) {
                contactNameState = mutableStateOf(null as String?)
                composer.updateRememberedValue(contactNameState)
            }
            val pendingContactName = contactNameState as MutableState<String?>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-791502680)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            var contactPictureState = composer.rememberedValue()
            if (contactPictureState === Composer.Companion.Empty) {
                contactPictureState = mutableStateOf(null as ByteArray?)
                composer.updateRememberedValue(contactPictureState)
            }
            val pendingContactPicture = contactPictureState as MutableState<ByteArray?>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-791499907)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            var isLiveState = composer.rememberedValue()
            if (isLiveState === Composer.Companion.Empty) {
                isLiveState = mutableStateOf(false)
                composer.updateRememberedValue(isLiveState)
            }
            val pendingIsLive = isLiveState as MutableState<Boolean>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-791497371)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            var sessionIdState = composer.rememberedValue()
            if (sessionIdState === Composer.Companion.Empty) {
                sessionIdState = mutableStateOf(null as String?)
                composer.updateRememberedValue(sessionIdState)
            }
            val pendingSessionId = sessionIdState as MutableState<String?>
            composer.endReplaceableGroup()
            // Observing the back stack entry as State makes this function recompose after every
            // navigation.
            val navBackStackEntry: NavBackStackEntry? = navController.currentBackStackEntryAsState(composer, 0).value
            val currentDestination = navBackStackEntry?.destination
            val currentRoute = currentDestination?.route
            // Matching is by exact route pattern string. A route missing from this list, or a null
            // route before the first destination exists, hides the bottom bar; the map entry with
            // arguments matches only through its template string.
            val exhaustive = listOf(
                "messages", "groups", "newMessage", "peers", "botPortal", "map",
                "settings", "map?lat={lat}&lon={lon}&name={name}"
            )
            val showBottomBar = currentRoute in exhaustive
            composer.startReplaceableGroup(-791474580)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Changing currentRoute rebuilds and restarts the title effect for the new route.
            val routeInvalid = composer.changed(currentRoute) or composer.changedInstance(mainActivity)
            var routeEffect = composer.rememberedValue()
            if (routeInvalid || routeEffect === Composer.Companion.Empty) {
                routeEffect = MainActivityOnCreateRouteTitleEffect(currentRoute, mainActivity, null)
                composer.updateRememberedValue(routeEffect)
            }
            composer.endReplaceableGroup()
            LaunchedEffect(currentRoute, routeEffect as suspend CoroutineScope.() -> Unit, composer, 0)
            val needsBackupPrompt: State<Boolean> = viewModel.needsBackupPrompt.collectAsState(composer, 0)
            composer.startReplaceableGroup(-791455262)
            sourceInformation(composer, "274@12317L35,273@12257L2272")
            // The dialog is composed only while needsBackupPrompt is true. Dismissing it calls
            // dismissBackupPrompt, which is expected to clear that flag and remove the dialog on
            // the next recomposition.
            if (needsBackupPrompt.value) {
                composer.startReplaceableGroup(-791454082)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                val dismissInvalid = composer.changedInstance(viewModel)
                var dismissAction = composer.rememberedValue()
                // The dismiss lambda is remembered and recreated only if the viewModel instance
                // changes.
                if (dismissInvalid || dismissAction === Composer.Companion.Empty) {
                    dismissAction = {
                        viewModel.dismissBackupPrompt()
                    }
                    composer.updateRememberedValue(dismissAction)
                }
                val onDismiss = dismissAction as () -> Unit
                composer.endReplaceableGroup()
                // Both button lambdas are wrapped with fixed keys, so the same composable slot is
                // reused across recompositions.
                val confirmButton = composableLambda(composer, -183386681, true, BackupDialogConfirm(viewModel, navController))
                val dismissButton = composableLambda(composer, -410607671, true, BackupDialogDismiss(viewModel))
                val icon = `ComposableSingletons$MainActivityKt`.`lambda-3`
                val title = `ComposableSingletons$MainActivityKt`.`lambda-4`
                val text = `ComposableSingletons$MainActivityKt`.`lambda-5`
                AlertDialog(onDismiss, confirmButton, null, dismissButton, icon, title, text, null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1797168, 0, 16260)
            }
            composer.endReplaceableGroup()
            // The bottom bar and the body both receive showBottomBar and isOnboarded, so they stay
            // consistent with each other on every route change.
            Scaffold(null, null, composableLambda(composer, -942852372, true, ScaffoldBottomBarContent(showBottomBar, currentRoute, navController, isOnboarded, unreadCount, connectedPeersCount)), null, null, 0, 0L, 0L, null, composableLambda(composer, 1674186082, true, ScaffoldBodyContent(navController, showBottomBar, isOnboarded, pendingContactName, pendingContactPicture, pendingIsLive, pendingSessionId)), composer, 805306752, 507)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
