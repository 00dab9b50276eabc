/*
 * Builds the video call screen on OneToOneCallScreen, passing isVideoCall = true and supplying its
 * own controls as the overlay drawn above CallScreen. Five flows of VideoCallViewModel are
 * collected here, and the overlay lambda reads them. The overlay appears only while callState is
 * IN_CALL. The remote picture shows only when there is a frame and the remote side's video flag is
 * on. The two buttons only call toggleVideo and toggleBackgroundBlur. Their icons and spoken
 * descriptions follow the isVideoOn and isBackgroundBlurred flows, so they change only once the
 * view model updates those flows, not on the tap itself.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOff
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.ui.viewmodel.VideoCallViewModel

/**
 * Video call with one contact: the call controls of the voice call, the other person's picture
 * and buttons that pause or resume this side's video and blur its background.
 *
 * @param contactPublicKeyBase64 The contact's public key
 * @param isAlreadyActive True when the screen was opened to place the call (it is placed unless
 * one is already under way); false when it shows a call that is already ringing here
 * @param onBackClick Leaves the screen; the call goes on
 * @param onCallEnded Called once the call has ended
 * @param onSwitchMode Switches the call to voice (the call screen's Video control); null offers no
 * switch
 */
@Composable
fun VideoCallScreen(
    contactPublicKeyBase64: String,
    isAlreadyActive: Boolean = false,
    onBackClick: () -> Unit,
    onCallEnded: () -> Unit,
    onSwitchMode: (() -> Unit)? = null,
    viewModel: VideoCallViewModel = hiltViewModel()
) {
    // These are collected in the outer composable, so a new frame or flag recomposes the overlay
    // lambda that reads them.
    val callState by viewModel.callState.collectAsState()
    val remoteFrame by viewModel.remoteVideoFrame.collectAsState()
    val isRemoteVideoOn by viewModel.isRemoteVideoOn.collectAsState()
    val isVideoOn by viewModel.isVideoOn.collectAsState()
    val isBackgroundBlurred by viewModel.isBackgroundBlurred.collectAsState()

    // isAlreadyActive becomes placeCall. The same viewModel instance goes to the shared body, so
    // CallScreen and this overlay read one call state.
    OneToOneCallScreen(
        publicKey = contactPublicKeyBase64,
        isVideoCall = true,
        placeCall = isAlreadyActive,
        onBackClick = onBackClick,
        onCallEnded = onCallEnded,
        onSwitchMode = onSwitchMode,
        viewModel = viewModel
    ) {
        // In any other state the overlay draws nothing, and CallScreen alone is shown.
        if (callState == CallState.IN_CALL) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                horizontalAlignment = Alignment.End
            ) {
                // A local copy lets the null check below smart-cast a value read through a
                // delegated property.
                val frame = remoteFrame
                // Either condition alone hides the picture. A frame still held after the other
                // side stops its video is therefore not shown.
                if (frame != null && isRemoteVideoOn) {
                    // The picture is drawn at a fixed 120 by 160 dp. Crop fills that box and trims
                    // any part of the frame that does not fit its shape.
                    Image(
                        bitmap = frame.asImageBitmap(),
                        contentDescription = stringResource(R.string.call_remote_video),
                        modifier = Modifier
                            .size(width = 120.dp, height = 160.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
                Box(Modifier.padding(top = 8.dp)) {
                    // The description names what a tap will do: "video off" while video is on, and
                    // "video on" while it is off.
                    FilledIconButton(onClick = { viewModel.toggleVideo() }) {
                        Icon(
                            if (isVideoOn) Icons.Default.Videocam else Icons.Default.VideocamOff,
                            stringResource(if (isVideoOn) R.string.call_video_off else R.string.call_video_on)
                        )
                    }
                }
                Box(Modifier.padding(top = 8.dp)) {
                    // The same pattern applies to blur: the icon and description show the action a
                    // tap performs, based on the current isBackgroundBlurred value.
                    FilledIconButton(onClick = { viewModel.toggleBackgroundBlur() }) {
                        Icon(
                            if (isBackgroundBlurred) Icons.Default.BlurOff else Icons.Default.BlurOn,
                            stringResource(if (isBackgroundBlurred) R.string.call_blur_off else R.string.call_blur_on)
                        )
                    }
                }
            }
        }
    }
}
