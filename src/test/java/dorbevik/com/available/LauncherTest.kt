package dorbevik.com.available

import android.view.View
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Host

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherWithoutSessionOpensLoginAndAPhoneNumberReachesThePinPage() {
        val server = TestBackend.server
        AvailableDataModel.logout(RuntimeEnvironment.getApplication())
        val host = Host().launch()
        assertTrue(host.top is LoginActivity)
        assertTrue(host.screen().contains("phoneNoText"))

        val phone = TestBackend.newPhone()
        host.type("phoneNoText", phone.substring(1))
        host.tap("mainButton")
        assertTrue(server.pins.containsKey(phone))
        assertEquals(View.VISIBLE, host.find("loginPinText")!!.visibility)
    }
}
