package dorbevik.com.available

import android.view.View
import android.widget.Button
import android.widget.EditText
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherWithoutSessionOpensTheLoginForm() {
        TestBackend.server
        AvailableDataModel.logout(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainBottomNavigationActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<EditText>(R.id.phoneNoText).visibility)
        assertTrue(login.findViewById<Button>(R.id.mainButton).text.toString().equals(login.getString(R.string.SendLoginPin), ignoreCase = true))
    }
}
