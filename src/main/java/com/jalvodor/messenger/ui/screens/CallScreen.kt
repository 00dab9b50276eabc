package com.jalvodor.messenger.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.ConnectionType
import com.jalvodor.messenger.service.CurrentCall
import com.jalvodor.messenger.service.audio.NetworkQuality
import com.jalvodor.messenger.ui.viewmodel.CallViewModel
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun CallScreen(
    publicKey: String,
    isVideoCall: Boolean,
    onEnd: () -> Unit,
    onSwitchMode: (() -> Unit)? = null,
    viewModel: CallViewModel = hiltViewModel()
) {
    val callState by viewModel.callState.collectAsState()
    val currentCall by viewModel.currentCall.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val isSpeaker by viewModel.isSpeaker.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val connectionQuality by viewModel.connectionQuality.collectAsState()
    val connectionType by viewModel.connectionType.collectAsState()
    val latencyMs by viewModel.latencyMs.collectAsState()
    val isBluetoothOn by viewModel.isBluetoothOn.collectAsState()
    
    LaunchedEffect(publicKey) {
        viewModel.startCall(publicKey, isVideoCall)
    }
    
    // Set by Accept Video: once the call is connected, a voice screen switches to video.
    var acceptedAsVideo by remember { mutableStateOf(false) }
    LaunchedEffect(callState) {
        if (callState == CallState.IDLE) {
            onEnd()
        }
        if (callState == CallState.IN_CALL && acceptedAsVideo && !isVideoCall) onSwitchMode?.invoke()
    }
    
    // Dynamic gradient based on connection quality
    val gradientColors = when (connectionQuality) {
        NetworkQuality.EXCELLENT -> listOf(Color(0xFF1B5E20), Color(0xFF2E7D32))
        NetworkQuality.GOOD -> listOf(Color(0xFF33691E), Color(0xFF558B2F))
        NetworkQuality.FAIR -> listOf(Color(0xFFF57F17), Color(0xFFFF8F00))
        NetworkQuality.POOR -> listOf(Color(0xFFE65100), Color(0xFFBF360C))
        NetworkQuality.VERY_POOR -> listOf(Color(0xFFB71C1C), Color(0xFFC62828))
        NetworkQuality.RECONNECTING -> listOf(Color(0xFF4A148C), Color(0xFF6A1B9A))
        NetworkQuality.DISCONNECTED -> listOf(Color(0xFF212121), Color(0xFF424242))
    }
    
    val animatedGradient = if (callState == CallState.IN_CALL) gradientColors else listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.surface)
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(animatedGradient))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Top section - Caller info
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(top = 48.dp)
            ) {
                // Avatar
                Box(
                    Modifier
                        .size(120.dp)
                        .clip(CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    val profilePic = currentCall?.peerProfilePicture
                    val bitmap = profilePic?.let {
                        remember(it) {
                            BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
                        }
                    }
                    
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = currentCall?.peerName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Surface(
                            Modifier.fillMaxSize(),
                            shape = CircleShape,
                            color = if (callState == CallState.IN_CALL) Color.White.copy(alpha = 0.2f)
                                   else MaterialTheme.colorScheme.primaryContainer
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    (currentCall?.peerName ?: "?").take(2).uppercase(),
                                    color = if (callState == CallState.IN_CALL) Color.White
                                           else MaterialTheme.colorScheme.onPrimaryContainer,
                                    fontSize = 40.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
                
                Spacer(Modifier.height(24.dp))
                
                // Peer name
                Text(
                    currentCall?.peerName ?: publicKey.take(8) + "...",
                    color = if (callState == CallState.IN_CALL) Color.White else MaterialTheme.colorScheme.onSurface,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
                
                Spacer(Modifier.height(8.dp))
                
                // Call status
                val statusText = when (callState) {
                    CallState.CONNECTING -> "Connecting..."
                    CallState.RINGING -> if (currentCall?.isOutgoing == true) "Ringing..." else "Incoming call"
                    CallState.IN_CALL -> formatDuration(duration)
                    CallState.ENDED -> "Call ended"
                    else -> ""
                }
                
                Text(
                    statusText,
                    color = if (callState == CallState.IN_CALL) Color.White.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp
                )
                
                // Latency indicator (only show during active call)
                if (callState == CallState.IN_CALL && latencyMs > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "${latencyMs}ms",
                        color = when {
                            latencyMs < 100 -> Color(0xFF4CAF50)
                            latencyMs < 200 -> Color(0xFFFFC107)
                            else -> Color(0xFFF44336)
                        },
                        fontSize = 14.sp
                    )
                }
                
                Spacer(Modifier.height(12.dp))
                
                // Connection type badge
                Row(
                    modifier = Modifier
                        .background(
                            if (callState == CallState.IN_CALL) Color.White.copy(alpha = 0.15f)
                            else MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(16.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Lock,
                        null,
                        Modifier.size(14.dp),
                        tint = if (callState == CallState.IN_CALL) Color.White else MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(6.dp))
                    val connectionText = when (connectionType) {
                        ConnectionType.MESH_DIRECT -> "P2P Direct"
                        ConnectionType.MESH -> "Mesh Relay"
                        ConnectionType.VPS -> "Server Relay"
                        ConnectionType.TOR -> "Tor Hidden"
                        ConnectionType.CROSS_PLATFORM -> "Cross-Platform"
                        ConnectionType.RELAY -> "Relay Node"
                    }
                    Text(
                        connectionText,
                        color = if (callState == CallState.IN_CALL) Color.White.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                
                // Waveform visualization (only during active call)
                if (callState == CallState.IN_CALL) {
                    Spacer(Modifier.height(32.dp))
                    WaveformVisualization()
                }
            }
            
            // Bottom section - Controls
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Call controls (only during active call)
                if (callState == CallState.IN_CALL) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Mute
                        CallControlButton(
                            icon = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                            label = if (isMuted) "Unmute" else "Mute",
                            isActive = isMuted,
                            onClick = { viewModel.toggleMute() },
                            tintOverride = Color.White
                        )
                        
                        // Speaker
                        CallControlButton(
                            icon = if (isSpeaker) Icons.Default.VolumeUp else Icons.Default.VolumeDown,
                            label = if (isSpeaker) "Speaker On" else "Speaker",
                            isActive = isSpeaker,
                            onClick = { viewModel.toggleSpeaker() },
                            tintOverride = Color.White
                        )
                        
                        // Bluetooth
                        CallControlButton(
                            icon = if (isBluetoothOn) Icons.Default.BluetoothConnected else Icons.Default.Bluetooth,
                            label = if (isBluetoothOn) "BT On" else "Bluetooth",
                            isActive = isBluetoothOn,
                            onClick = { viewModel.toggleBluetooth() },
                            tintOverride = Color.White
                        )
                        
                        // Video toggle (if available): switches the call between voice and video
                        if (onSwitchMode != null) {
                            CallControlButton(
                                icon = Icons.Default.Videocam,
                                label = "Video",
                                isActive = false,
                                onClick = onSwitchMode,
                                tintOverride = Color.White
                            )
                        }
                    }
                    
                    Spacer(Modifier.height(32.dp))
                }
                
                // End call / Accept buttons
                if (callState == CallState.RINGING && currentCall?.isOutgoing == false) {
                    // Incoming call - show accept/decline
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Decline
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            FloatingActionButton(
                                onClick = { viewModel.declineCall() },
                                containerColor = Color(0xFFEF4444),
                                modifier = Modifier.size(64.dp)
                            ) {
                                Icon(Icons.Default.CallEnd, "Decline", modifier = Modifier.size(32.dp))
                            }
                            Spacer(Modifier.height(8.dp))
                            Text("Decline", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                        
                        // Accept Voice
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            FloatingActionButton(
                                onClick = { viewModel.acceptCall() },
                                containerColor = Color(0xFF22C55E),
                                modifier = Modifier.size(64.dp)
                            ) {
                                Icon(Icons.Default.Call, "Accept", modifier = Modifier.size(32.dp))
                            }
                            Spacer(Modifier.height(8.dp))
                            Text("Voice", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                        
                        // Accept Video
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            FloatingActionButton(
                                onClick = { acceptedAsVideo = true; viewModel.acceptCall() },
                                containerColor = Color(0xFF3B82F6),
                                modifier = Modifier.size(64.dp)
                            ) {
                                Icon(Icons.Default.Videocam, "Accept Video", modifier = Modifier.size(32.dp))
                            }
                            Spacer(Modifier.height(8.dp))
                            Text("Video", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                } else {
                    // End call button
                    FloatingActionButton(
                        onClick = { viewModel.endCall() },
                        containerColor = Color(0xFFEF4444),
                        modifier = Modifier.size(72.dp)
                    ) {
                        Icon(Icons.Default.CallEnd, "End Call", modifier = Modifier.size(36.dp))
                    }
                }
                
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

@Composable
private fun WaveformVisualization() {
    val infiniteTransition = rememberInfiniteTransition(label = "waveform")
    val animatedOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = (2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )
    
    Row(
        modifier = Modifier.height(40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        repeat(12) { index ->
            // Bars oscillate between 0 and 40 dp, each shifted in phase
            val barHeight = (20 + sin(animatedOffset + index * 0.5f) * 20).dp
            
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(barHeight)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.6f))
            )
        }
    }
}

@Composable
private fun CallControlButton(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    tintOverride: Color? = null,
    onClick: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier.size(56.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (isActive) Color.White else Color.White.copy(alpha = 0.2f)
            )
        ) {
            Icon(
                icon,
                label,
                tint = if (isActive) Color.Black else (tintOverride ?: MaterialTheme.colorScheme.onSurfaceVariant)
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            label,
            color = tintOverride?.copy(alpha = 0.8f) ?: MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

private fun formatDuration(seconds: Long): String {
    val mins = seconds / 60
    val secs = seconds % 60
    return "%02d:%02d".format(mins, secs)
}
