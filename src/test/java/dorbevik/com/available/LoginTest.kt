package dorbevik.com.available

import android.content.Context
import org.robolectric.RuntimeEnvironment
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = TestBackend.server
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        AvailableDataModel.logout(context)
    }

    private fun savedSession() = context.getSharedPreferences(AvailableDataModel.SHARED_PREFERENCES_GLOBAL, Context.MODE_PRIVATE)
        .getString(AvailableDataModel.SESSION_ID_KEY, null)

    @Test
    fun newUserLogsInWithThePinRegistersAndLogsInAgain() {
        val phone = TestBackend.newPhone()
        AvailableDataModel.sendLoginPin(phone)
        val status = AvailableDataModel.doLogin(phone, server.pins[phone]!!, context)
        assertTrue(status.loginSuccess)
        assertTrue(status.isNewUser)
        assertEquals(status.sessionId, savedSession())

        AvailableDataModel.createNewUser("Ann", "Lee", phone, "ann@example.com", "Leeds", "3", "Nurse", "", listOf("nurse"), null)
        assertEquals("Ann Lee", AvailableDataModel.userFullname)

        val relogin = AvailableDataModel.tryLoginWithSavedSession(context)
        assertTrue(relogin.loginSuccess)
        assertFalse(relogin.isNewUser)
        assertEquals(AvailableDataModel.userId, relogin.userId)
        assertTrue(AvailableDataModel.isUserLoggedIn)
        assertFalse(AvailableDataModel.userSettings!!.inBossMode)
    }

    @Test
    fun wrongPinFailsWithTheServersMessage() {
        val phone = TestBackend.newPhone()
        AvailableDataModel.sendLoginPin(phone)
        val status = AvailableDataModel.doLogin(phone, server.pins[phone]!! + 1, context)
        assertFalse(status.loginSuccess)
        assertTrue(status.message!!.contains("pin is not correct"))
        assertEquals(null, savedSession())
        assertFalse(AvailableDataModel.isUserLoggedIn)
    }

    @Test
    fun withoutSavedSessionReloginFailsWithoutRequest() {
        val before = server.requests.size
        val status = AvailableDataModel.tryLoginWithSavedSession(context)
        assertFalse(status.loginSuccess)
        assertEquals(before, server.requests.size)
    }
}
