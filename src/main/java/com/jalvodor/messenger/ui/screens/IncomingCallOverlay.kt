/*
 * Draws a full-screen incoming-call screen over the app's normal content whenever the observed
 * call state says a call is ringing in. IncomingCallOverlay collects two state flows and decides
 * whether to show the screen. IncomingCallOverlayContent draws the caller, three pulsing rings,
 * and the decline, voice and video buttons. The buttons only run haptic feedback and pass the tap
 * to the callbacks given by the caller; accepting or declining the call happens elsewhere.
 */
package com.jalvodor.messenger.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.CurrentCall
import kotlinx.coroutines.flow.StateFlow

/**
 * Wraps content so the call screen can sit on top of any screen without that screen knowing about
 * calls.
 */
@Composable
fun IncomingCallOverlay(
    callState: StateFlow<CallState>,
    currentCall: StateFlow<CurrentCall?>,
    onAcceptVoice: () -> Unit,
    onAcceptVideo: () -> Unit,
    onDecline: () -> Unit,
    content: @Composable () -> Unit
) {
    // collectAsState recomposes this function each time either flow emits, so the overlay appears
    // or disappears as the call state or call object changes.
    val callStateValue by callState.collectAsState()
    val call by currentCall.collectAsState()

    // Box children are drawn in order, so content() is drawn first and the overlay, when shown,
    // covers it completely.
    Box(modifier = Modifier.fillMaxSize()) {
        content()

        // All three checks must pass: state RINGING, a call object present, and not outgoing. When
        // any check fails, the content composable leaves composition and its infinite animations
        // stop with it.
        if (callStateValue == CallState.RINGING && call != null && !call!!.isOutgoing) {
            // Falls back to "Unknown" when peerName is null; that text also feeds the avatar
            // initials, giving "UN".
            val callerName = call?.peerName ?: "Unknown"
            val callerProfilePicture = call?.peerProfilePicture
            IncomingCallOverlayContent(
                callerName = callerName,
                callerProfilePicture = callerProfilePicture,
                isVideoCall = call?.isVideoCall ?: false,
                onAcceptVoice = onAcceptVoice,
                onAcceptVideo = onAcceptVideo,
                onDecline = onDecline
            )
        }
    }
}

/**
 * Stateless apart from animation and a remembered bitmap; each tap only plays haptic feedback and
 * then calls the matching callback.
 */
@Composable
private fun IncomingCallOverlayContent(
    callerName: String,
    callerProfilePicture: ByteArray? = null,
    isVideoCall: Boolean,
    onAcceptVoice: () -> Unit,
    onAcceptVideo: () -> Unit,
    onDecline: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // A single infinite transition drives all six ring values. Each ring's scale and alpha share
    // the same tween timing, so a ring grows and fades together.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")

    // Ring 1 has no delay and goes from scale 1 to 1.6 over 1500 ms. Halfway through, at 750 ms,
    // it is at scale 1.3 and alpha 0.2 (see ringAlpha1).
    val ringScale1 by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.6f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart),
        label = "ring1"
    )
    // delayMillis sits inside the repeated tween, so on every cycle ring 2 holds at scale 1 for
    // 500 ms before growing to 1.8. At scale 1 it lies fully behind the 120 dp avatar and is not
    // visible.
    val ringScale2 by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.8f,
        animationSpec = infiniteRepeatable(tween(1500, delayMillis = 500, easing = LinearEasing), RepeatMode.Restart),
        label = "ring2"
    )
    val ringScale3 by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 2.0f,
        animationSpec = infiniteRepeatable(tween(1500, delayMillis = 1000, easing = LinearEasing), RepeatMode.Restart),
        label = "ring3"
    )
    // Alpha falls linearly to 0 just as the paired scale reaches its maximum, so each ring fades
    // out at its widest and then jumps back to its start.
    val ringAlpha1 by infiniteTransition.animateFloat(
        initialValue = 0.4f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart),
        label = "ring1alpha"
    )
    val ringAlpha2 by infiniteTransition.animateFloat(
        initialValue = 0.3f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(1500, delayMillis = 500, easing = LinearEasing), RepeatMode.Restart),
        label = "ring2alpha"
    )
    val ringAlpha3 by infiniteTransition.animateFloat(
        initialValue = 0.2f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(1500, delayMillis = 1000, easing = LinearEasing), RepeatMode.Restart),
        label = "ring3alpha"
    )

    // Fills the screen with a vertical three-colour gradient, drawn on top of the wrapped content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF1A1A2E), Color(0xFF16213E), Color(0xFF0F3460)))
            ),
        contentAlignment = Alignment.Center
    ) {
        // SpaceBetween with 80 dp top and bottom padding spreads the four children from top to
        // bottom: header, avatar, caller text and buttons.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 80.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "OSHI",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFF22C55E))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.incoming_e2e_encrypted), color = Color(0xFF22C55E), fontSize = 12.sp)
                }
            }

            // Children are stacked, so the largest ring (ring 3) is drawn first and the avatar
            // last, on top. Each smaller ring paints over the larger ones.
            Box(contentAlignment = Alignment.Center) {
                // scale acts at draw time and does not change the measured size, so each ring
                // keeps a 120 dp layout size while growing. The rings therefore never push the
                // surrounding column apart.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .scale(ringScale3)
                        .clip(CircleShape)
                        .background(Color(0xFF22C55E).copy(alpha = ringAlpha3))
                )
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .scale(ringScale2)
                        .clip(CircleShape)
                        .background(Color(0xFF22C55E).copy(alpha = ringAlpha2))
                )
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .scale(ringScale1)
                        .clip(CircleShape)
                        .background(Color(0xFF22C55E).copy(alpha = ringAlpha1))
                )
                // The avatar has a fixed size and no scale, so it covers each ring whenever that
                // ring sits at scale 1.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF5616EC)),
                    contentAlignment = Alignment.Center
                ) {
                    if (callerProfilePicture != null) {
                        // Decoding is remembered per array. Kotlin arrays compare by identity, so
                        // passing a new ByteArray with the same bytes still decodes again.
                        // decodeByteArray returns null for bytes it cannot decode.
                        val bitmap = remember(callerProfilePicture) { 
                            BitmapFactory.decodeByteArray(callerProfilePicture, 0, callerProfilePicture.size)?.asImageBitmap()
                        }
                        // If the image cannot be decoded, the avatar falls back to the initials,
                        // just as it does when no picture is given.
                        if (bitmap != null) {
                            Image(bitmap = bitmap, contentDescription = callerName, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            // take(2) takes the first two characters, not the initials of two
                            // words. For example, "Maria Lopez" becomes "MA".
                            Text(callerName.take(2).uppercase(), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        Text(callerName.take(2).uppercase(), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = callerName, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // isVideoCall only chooses this subtitle; both accept buttons are shown either
                // way.
                Text(
                    text = stringResource(if (isVideoCall) R.string.incoming_video_call else R.string.incoming_voice_call),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 16.sp
                )
            }

            // SpaceEvenly leaves equal gaps around the three 70 dp buttons inside 32 dp side
            // padding. Top alignment keeps the buttons in line even if their labels wrap to
            // different heights.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Each button plays a LongPress haptic before calling its callback, so the
                    // feedback fires even if the callback then removes this screen.
                    FloatingActionButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onDecline()
                        },
                        modifier = Modifier.size(70.dp),
                        containerColor = Color(0xFFEF4444),
                        content = { Icon(Icons.Default.CallEnd, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color.White) }
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.incoming_decline), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Accepts the call as voice even when the incoming call is a video call; the
                    // caller of this composable decides what onAcceptVoice does.
                    FloatingActionButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onAcceptVoice()
                        },
                        modifier = Modifier.size(70.dp),
                        containerColor = Color(0xFF22C55E),
                        content = { Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color.White) }
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.incoming_voice), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Offered for voice calls as well; onAcceptVideo gets no information about the
                    // call type from here.
                    FloatingActionButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onAcceptVideo()
                        },
                        modifier = Modifier.size(70.dp),
                        containerColor = Color(0xFF3B82F6),
                        content = { Icon(Icons.Default.Videocam, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color.White) }
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.incoming_video), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                }
            }
        }
    }
}
