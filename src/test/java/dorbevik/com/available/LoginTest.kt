/*
 * Checks that with no saved session, tryLoginWithSavedSession fails at once and sends nothing, by
 * comparing the server's request count before and after the call.
 */
package dorbevik.com.available

import android.content.Context
import org.robolectric.RuntimeEnvironment
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // Logging out first clears any session that an earlier test on the shared backend left
        // behind.
        AvailableDataModel.logout(context)
    }

    @Test
    fun withoutSavedSessionReloginFailsWithoutRequest() {
        val before = server.requests.size
        val status = AvailableDataModel.tryLoginWithSavedSession(context)
        assertFalse(status.loginSuccess)
        assertEquals(before, server.requests.size)
    }
}
