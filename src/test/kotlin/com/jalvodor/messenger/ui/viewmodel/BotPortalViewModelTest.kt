package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.BotTemplate
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.BotManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.ui.awaitOnMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BotPortalViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun botCreatedInThePortalIsListedAndItsDetailShows() {
        RelayStandIn.ensure()
        val me = CryptoManager().apply { generateKeyPair() }
        val vps = VPSClient(me)
        val viewModel = BotPortalViewModel(
            BotManager(context, AppDatabase.getInstance(context), vps, me),
            me,
            GroupManager(context, me, vps, crossPlatformMesh = CrossPlatformMesh(context)),
        )

        viewModel.showCreateBot()
        viewModel.selectTemplate(BotTemplate.TEMPLATES.first { it.id == "faq" })
        viewModel.updateBotName("Help Desk")
        viewModel.updateBotUsername("Help Desk")
        viewModel.createBot()
        val created = awaitOnMain { viewModel.createBotState.value.createdBot }
        assertEquals(4, viewModel.createBotState.value.step)

        val listed = awaitOnMain { viewModel.portalState.value.filteredBots.firstOrNull { it.id == created.id } }
        assertEquals("helpdesk", listed.username)
        assertEquals(me.exportPublicKeyBase64(), listed.ownerPublicKey)

        viewModel.loadBotDetail(created.id)
        val detail = awaitOnMain { viewModel.botDetailState.value.takeIf { it.bot?.id == created.id && it.triggers.isNotEmpty() } }
        assertEquals("Help Desk", detail.bot?.name)
        assertEquals(listOf("/help"), detail.triggers.map { it.condition })
    }
}
