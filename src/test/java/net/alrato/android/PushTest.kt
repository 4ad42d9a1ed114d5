/*
 * Checks push notifications from the page's request through to the notifications shown.
 * GoogleApiAvailability.getInstance and FirebaseMessaging.getInstance return static mocks that
 * report Play services as present and hand out fixed tokens. The registration itself is posted to
 * a StubServer, which records it by device id. A token that hasn't reached the server is marked by
 * TOKEN_PENDING in PUSH_SETTINGS, so tests wait for that flag to turn false instead of waiting a
 * fixed delay. Incoming messages are fed straight to OmnisFirebaseMessagingService, and their
 * effects are read from the shadowed NotificationManager.
 */
package net.alrato.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import net.alrato.android.notifications.OmnisFirebaseMessagingService
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.stubs.PushService.Registration
import net.alrato.stubs.StubServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Play services and Firebase's token service stand in at their boundary; Volley posts to the stub server for real. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var server: StubServer
    /**
     * JUnit builds a new instance for each test, so these mocks and their stubbing never carry
     * over between tests.
     */
    private val availability = mock(GoogleApiAvailability::class.java)
    private val firebase = mock(FirebaseMessaging::class.java)
    /**
     * Opened in setUp and active until closed in tearDown.
     */
    private lateinit var statics: List<MockedStatic<*>>
    private val app get() = AppHarness.app
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val service get() = ComponentName(app, OmnisFirebaseMessagingService::class.java)
    /**
     * True while the last token has not yet been accepted by the push server.
     */
    private val pending get() = app.getSharedPreferences("PUSH_SETTINGS", 0).getBoolean("TOKEN_PENDING", false)

    @Before
    fun setUp() {
        AppHarness.createProviders("com.google.firebase")
        server = StubServer.start(0)
        // The group mask 3 set here is the value later expected in the stored registration.
        AppHarness.settings("PushNotificationServer" to server.url(), "PushNotificationGroupMask" to 3)
        `when`(availability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS)
        // Both token calls answer with already completed tasks, so their listeners run without
        // waiting on any service.
        `when`(firebase.token).thenReturn(Tasks.forResult("token-1"))
        `when`(firebase.deleteToken()).thenReturn(Tasks.forResult(null))
        // Mockito static mocks act only on the thread that opened them, and a class can't be
        // mocked statically again until the earlier mock is closed.
        statics = listOf(
            mockStatic(GoogleApiAvailability::class.java).apply { `when`<Any> { GoogleApiAvailability.getInstance() }.thenReturn(availability) },
            mockStatic(FirebaseMessaging::class.java).apply { `when`<Any> { FirebaseMessaging.getInstance() }.thenReturn(firebase) })
    }

    @After
    fun tearDown() {
        statics.forEach { it.close() }
        server.stop()
    }

    /** The page enables push and the user grants the permission asked for. */
    private fun enable(activity: MainActivity) {
        AppHarness.send(activity, "enablePushNotifications", true)
        val request = shadowOf(activity).lastRequestedPermission
        // The only permission requested must be the one for posting notifications.
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The grant is recorded before the result is delivered, so a permission check made from
        // the callback sees it as granted.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Runs the work the callback posted.
        AppHarness.idle()
    }

    /**
     * Data pairs become plain entries of the message. The gcm.notification keys add a notification
     * part with title, body and channel id; without them the message is data-only.
     */
    private fun message(vararg data: Pair<String, String>, notification: Boolean = true) = RemoteMessage(Bundle().apply {
        data.forEach { putString(it.first, it.second) }
        if (notification) {
            putString("gcm.notification.e", "1")
            putString("gcm.notification.title", "Visit due")
            putString("gcm.notification.body", "Room 4 at 10:00")
            putString("gcm.notification.android_channel_id", "channel_alerts")
        }
    })

    private fun receive(message: RemoteMessage) =
        Robolectric.setupService(OmnisFirebaseMessagingService::class.java).onMessageReceived(message)

    @Test
    fun thePageSeesPushNotificationsOnlyWithPlayServices() {
        // The feature list is built anew at each start, so after availability reports
        // SERVICE_MISSING, the next activity's bridge leaves PUSH_NOTIFICATIONS out.
        assertTrue("PUSH_NOTIFICATIONS" in AppHarness.bridge(AppHarness.start()).getFeatures())
        `when`(availability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SERVICE_MISSING)
        assertFalse("PUSH_NOTIFICATIONS" in AppHarness.bridge(AppHarness.start()).getFeatures())
    }

    @Test
    fun enablingAsksPermissionEnablesTheServiceCreatesChannelsAndRegistersTheToken() {
        enable(AppHarness.start())
        // Enabling switches the messaging service component on in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(service))
        val alerts = notifications.getNotificationChannel("channel_alerts")
        // Both channels exist after enabling, and channel_alerts is created with high importance.
        assertEquals("Alerts" to "Urgent notifications", alerts.name to alerts.description)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.importance)
        assertEquals("General", notifications.getNotificationChannel("channel_default").name)
        AppHarness.waitFor { !pending }
        // The server holds the device id, the mocked token and the mask 3 from setUp.
        assertEquals(Registration(OmnisInterface.DEVICE_ID, "token-1", 1, "alrato-push-demo", 3),
            server.push.registration(OmnisInterface.DEVICE_ID))
    }

    @Test
    fun aFailedRegistrationStaysPendingAndIsSentOnTheNextStart() {
        // A path the server doesn't serve makes the post fail. Volley logs the failure under
        // VOLLEY ERROR and the token stays pending.
        AppHarness.settings("PushNotificationServer" to server.url() + "/elsewhere")
        enable(AppHarness.start())
        AppHarness.waitFor { ShadowLog.getLogsForTag("VOLLEY ERROR").isNotEmpty() }
        assertTrue(pending)
        AppHarness.settings("PushNotificationServer" to server.url())
        // Only the server URL changes, yet the new start posts the pending token again without the
        // page asking.
        AppHarness.start()
        AppHarness.waitFor { !pending }
        assertEquals("token-1", server.push.registration(OmnisInterface.DEVICE_ID)?.token)
    }

    @Test
    fun disablingDisablesTheServiceAndDeletesTheToken() {
        val activity = AppHarness.start()
        enable(activity)
        AppHarness.waitFor { !pending }
        AppHarness.send(activity, "enablePushNotifications", false)
        // Disabling turns the component off and deletes the Firebase token.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(service))
        verify(firebase).deleteToken()
    }

    @Test
    fun aReceivedNotificationIsShownOnItsChannel() {
        receive(message("visit" to "42"))
        // Exactly one notification is shown, on the message's channel and with its title and body.
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("channel_alerts", shown.channelId)
        assertEquals("Visit due", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Room 4 at 10:00", shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aDataOnlyMessageShowsNothing() {
        receive(message("visit" to "42", notification = false))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun tappingTheNotificationOpensTheAppOnTheFormWithThePayload() {
        receive(message("_OMNIS_NOTIFICATION_" to "1", "visit" to "42"))
        // Sending the content intent does what a tap does: it starts MainActivity with the message
        // data as extras.
        shadowOf(notifications).allNotifications.single().contentIntent.send()
        val tapped: Intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tapped.component?.className)
        // Clears the view-model factory's static cached instance by reflection, so the activity
        // built next doesn't reuse one cached earlier in the test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        // The tapped payload ends up as the online form's query, visit=42.
        assertEquals("http://localhost:8088/jschtml/main.htm?visit=42", shadowOf(AppHarness.webView(activity)).lastLoadedUrl)
    }

    @Test
    fun aRenewedTokenIsSentAgain() {
        enable(AppHarness.start())
        AppHarness.waitFor { !pending }
        // The mock now hands out token-2, which matches what onNewToken reports.
        `when`(firebase.token).thenReturn(Tasks.forResult("token-2"))
        Robolectric.setupService(OmnisFirebaseMessagingService::class.java).onNewToken("token-2")
        // Passes once the server's record for this device carries the new token.
        AppHarness.waitFor { server.push.registration(OmnisInterface.DEVICE_ID)?.token == "token-2" }
    }
}
