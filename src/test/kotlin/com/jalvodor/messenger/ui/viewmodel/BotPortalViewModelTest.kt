/*
 * Tests BotPortalViewModel over real BotManager and GroupManager instances. One test creates a bot
 * from the "faq" template and checks how it is listed and what its detail shows.
 * createRegisteredBot follows the same portal steps for a GroupDevice: template, optional own
 * triggers, name, group assignment, creation, detail, then registration with the relay. The echo
 * test checks that a bot in a two-member group answers in both members' chats. The schedule test
 * checks that a scheduled bot posts once created, and posts again after its manager is cleaned up
 * and the application's onCreate runs. It also checks the delay parsed from the reminder
 * template's own schedule. Each group test deletes its bot and stops both devices in finally.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.OSHIApplication
import com.jalvodor.messenger.data.model.BotTemplate
import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.OSHIBot
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.BotManager
import com.jalvodor.messenger.service.GroupDevice
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.relayUntil
import com.jalvodor.messenger.ui.awaitOnMain
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        // The "faq" template comes with the "/help" trigger that the detail check below expects.
        viewModel.selectTemplate(BotTemplate.TEMPLATES.first { it.id == "faq" })
        viewModel.updateBotName("Help Desk")
        viewModel.updateBotUsername("Help Desk")
        viewModel.createBot()
        val created = awaitOnMain { viewModel.createBotState.value.createdBot }
        // After a successful creation the wizard reports step 4.
        assertEquals(4, viewModel.createBotState.value.step)

        val listed = awaitOnMain { viewModel.portalState.value.filteredBots.firstOrNull { it.id == created.id } }
        assertEquals("helpdesk", listed.username)
        assertEquals(me.exportPublicKeyBase64(), listed.ownerPublicKey)

        viewModel.loadBotDetail(created.id)
        val detail = awaitOnMain { viewModel.botDetailState.value.takeIf { it.bot?.id == created.id && it.triggers.isNotEmpty() } }
        assertEquals("Help Desk", detail.bot?.name)
        assertEquals(listOf("/help"), detail.triggers.map { it.condition })
    }

    /**
     * Ana creates a bot from [template] in the portal, posting in [groupId], and registers it with
     * the relay from its detail.
     */
    private fun createRegisteredBot(ana: GroupDevice, template: String, groupId: String, triggers: List<BotTrigger>? = null): OSHIBot {
        // A new portal view model over Ana's bot manager, crypto and groups, so the bot is owned
        // by Ana.
        val portal = BotPortalViewModel(ana.bots, ana.crypto, ana.groups)
        portal.showCreateBot()
        portal.selectTemplate(BotTemplate.TEMPLATES.first { it.id == template })
        // When own triggers are passed in, every trigger from the template is removed by id first,
        // so the bot ends up with only the given ones.
        triggers?.let { own -> portal.createBotState.value.triggers.forEach { portal.removeTrigger(it.id) }; own.forEach(portal::addTrigger) }
        portal.updateBotName(template)
        portal.updateBotUsername(template)
        // Assigns the bot to the group the test set up.
        portal.toggleGroupAssignment(groupId)
        portal.createBot()
        val created = awaitOnMain { portal.createBotState.value.createdBot }
        portal.loadBotDetail(created.id)
        // Registration waits until the loaded detail lists the group as assigned.
        awaitOnMain { portal.botDetailState.value.bot?.takeIf { groupId in it.assignedGroups } }
        portal.registerBotWithServer(created.id)
        return created
    }

    @Test
    fun echoBotAnswersInBothMembersChats() {
        val ana = GroupDevice(context, "Ana")
        val bob = GroupDevice(context, "Bob")
        // Ana creates the group with Bob as a member.
        val group = ana.groups.createGroup(name = "Testers", memberPublicKeys = listOf(bob.key))
        // The bot is only set up once the group has reached Bob through the relay.
        relayUntil(bob) { bob.groups.getGroupById(group.id) != null }
        val bot = createRegisteredBot(ana, "echo", group.id)
        val chats = listOf(ana.chat(group.id), bob.chat(group.id))
        try {
            chats[1].sendMessage("echo hi")
            // Waits until the reply "Echo: echo hi" shows up in both Ana's and Bob's chat, not
            // just in the sender's.
            relayUntil(ana, bob) { chats.all { chat -> chat.messages.value.any { it.content == "Echo: echo hi" } } }
        } finally {
            // The bot is deleted in finally, so a failing test does not leave a registered bot
            // behind for later tests.
            runBlocking { ana.bots.deleteBot(bot) }
            listOf(ana, bob).forEach { it.stop() }
        }
    }

    @Test
    fun scheduledBotPostsAtItsTimeOnceCreatedAndFromTheAppsStart() {
        val ana = GroupDevice(context, "Ana")
        val bob = GroupDevice(context, "Bob")
        val group = ana.groups.createGroup(name = "Team", memberPublicKeys = listOf(bob.key))
        relayUntil(bob) { bob.groups.getGroupById(group.id) != null }
        val trigger = BotTrigger(botId = "", type = "schedule", condition = "300", responseTemplate = "Stand-up time")
        val bot = createRegisteredBot(ana, "reminder", group.id, listOf(trigger))
        val chats = listOf(ana.chat(group.id), bob.chat(group.id))
        // Bot posts are matched by how they end, after a closing bracket, because the posted text
        // carries a bracketed prefix.
        fun posted(text: String) = chats.all { chat -> chat.messages.value.any { it.content.endsWith("] $text") } }
        // The context is the app's OSHIApplication, so onCreate and its botManager can be used
        // directly.
        val app = context as OSHIApplication
        try {
            relayUntil(ana, bob) { posted("Stand-up time") }
            // Ana's app stops; started again, its stored schedule runs (now with a new text).
            ana.bots.cleanup()
            // The new text is written to the stored trigger while no manager is running, so only
            // the restart can post it.
            runBlocking { ana.bots.updateTrigger(trigger.copy(botId = bot.id, responseTemplate = "Stand-up again")) }
            // Runs the application's start-up again; the schedule that then posts "Stand-up again"
            // comes from the stored trigger.
            app.onCreate()
            relayUntil(ana, bob) { posted("Stand-up again") }
            // The Reminder template's own schedule, "0 9 * * *", waits for the next 9:00, a day at most.
            val wait = ana.bots.parseScheduleInterval(BotTemplate.TEMPLATES.first { it.id == "reminder" }.triggers[0].condition)
            val at = Calendar.getInstance().apply { timeInMillis += wait }
            // The clock plus wait must land exactly at 09:00:00, whatever the current time is.
            assertEquals(listOf(9, 0, 0), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], at[Calendar.SECOND]))
            // 86,400,000 ms is one day, so the next 9:00 is never more than a day away.
            assertTrue(wait <= 86_400_000)
        } finally {
            // The bot is deleted through the bot manager that the restarted application holds.
            runBlocking { app.botManager.get().deleteBot(bot) }
            listOf(ana, bob).forEach { it.stop() }
        }
    }
}
