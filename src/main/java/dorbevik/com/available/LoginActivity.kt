/*
 * Runs a phone-number-and-PIN login screen in two pages that share this activity's views. On page
 * 1 a PIN is requested via AvailableDataModel.sendLoginPin, and on page 2 the PIN goes to doLogin;
 * each call runs in its own AsyncTask whose onPostExecute updates the UI. A "SessionId" extra
 * instead starts a saved-session login. Returning users go straight to postLoginWork, while new
 * users pass through EditProfileActivity and then InviteFriendsActivity, chained by
 * onActivityResult. The page number, country code and resend flag are activity state read by the
 * click handlers and the tasks.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Locale
import kotlin.Pair
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.LoginStatus
import dorbevik.com.available.Services.InternetException
import dorbevik.com.available.Services.VirtualAssistantService
import dorbevik.com.available.Utility.RegistrationIntentService
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class LoginActivity : AppCompatActivity() {

    /**
     * Set by onResendPinClick and cleared in SendLoginPinTask.onPostExecute; while true, a
     * successful send keeps the current page.
     */
    private var resendPin = false
    /**
     * 1 is phone entry and 2 is PIN entry; only goto changes it, and onMainButtonClick reads it to
     * pick the action.
     */
    private var pageNo = 1
    /**
     * Prepends the country code to the field's digits, e.g. code 1 and "(555) 123-4567" give
     * "15551234567", 11 characters.
     */
    private fun getPhoneNo(): String {
        return PhoneNumberUtils.stripSeparators(countryCode.toString() + findViewById<EditText>(R.id.phoneNoText).text.filter { it.isDigit() }.toString())
    }

    private var phoneNo = ""
    /**
     * Starts as 1 and is replaced by the CountryListActivity result; it becomes -1 if that result
     * lacks the extra.
     */
    private var countryCode = 1

    // Single formatter instance so it can be detached again when a non-US/Canada code is chosen
    private val phoneNoFormatter = PhoneNumberFormattingTextWatcher()

    /**
     * These request codes are told apart in onActivityResult to chain new-user setup and receive
     * the chosen country.
     */
    private final val REQ_CODE_EDIT_PROFILE = 100
    private final val REQ_CODE_INVITE_FRIENDS = 200
    private final val REQ_CODE_COUNTRY_LIST_ACTIVITY = 925

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Attached at start because the default country code is 1.
        findViewById<EditText>(R.id.phoneNoText).addTextChangedListener(phoneNoFormatter)
        val automaticLoginSessionId = intent.getStringExtra("SessionId")
        // The extra is only checked for presence; ReLoginTask uses the session saved by
        // AvailableDataModel, not this value.
        if(automaticLoginSessionId != null) {
            ReLoginTask().execute()
        } else {
            checkAndShowCountryList()
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        val countryCodeBtn = findViewById<Button>(R.id.countryCodeBtn)
        countryCodeBtn.setOnClickListener{
            val intent = Intent(this, CountryListActivity::class.java)
            startActivityForResult(intent, REQ_CODE_COUNTRY_LIST_ACTIVITY)
        }
    }

    /**
     * Swaps which views show; INVISIBLE keeps their layout space, and a value other than 1 or 2
     * changes nothing.
     */
    fun goto(pageno: Int) {
        if (pageno == 1) {
            findViewById<TextView>(R.id.titleTextView).text = resources.getString(R.string.SendLoginPin)
            findViewById<Button>(R.id.mainButton).text = resources.getString(R.string.SendLoginPin)
            findViewById<TextView>(R.id.descriptionTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.phoneNoTextView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.phoneNoLayout).visibility = View.VISIBLE
            findViewById<EditText>(R.id.loginPinText).visibility = View.INVISIBLE
            findViewById<Button>(R.id.resendPinButton).visibility = View.INVISIBLE
            pageNo = 1
        } else if (pageno == 2) {
            // Page 2 leaves the phone field in place with its text, so getPhoneNo still works when
            // the PIN is submitted.
            findViewById<TextView>(R.id.titleTextView).text = "LOGIN"
            findViewById<Button>(R.id.mainButton).text = "Login"
            findViewById<TextView>(R.id.descriptionTextView).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.phoneNoTextView).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.phoneNoLayout).visibility = View.INVISIBLE
            findViewById<EditText>(R.id.loginPinText).visibility = View.VISIBLE
            findViewById<Button>(R.id.resendPinButton).visibility = View.VISIBLE
            findViewById<EditText>(R.id.loginPinText).requestFocus()
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            pageNo = 2
        }
    }

    private fun checkAndShowCountryList() {
        // Locale equality compares language and country, so only en_US and en_CA skip this; other
        // locales, fr_CA included, get the country list.
        if(Locale.getDefault() != Locale.US && Locale.getDefault() != Locale.CANADA) {
            val handler = Handler()
            // After 1500 ms the button is clicked in code, which opens CountryListActivity as a
            // user tap would.
            handler.postDelayed(Runnable {
                findViewById<Button>(R.id.countryCodeBtn).performClick()
            }, 1500)
        }
    }

    fun onMainButtonClick(view: View) {
        if(pageNo == 1) {
            // Code 1 needs exactly 11 characters: the leading 1 plus a 10-digit number.
            if (countryCode == 1) {
                if (getPhoneNo().length != 11) {
                    findViewById<EditText>(R.id.phoneNoText).error = "Please enter a valid 10 digit US/Canada phone number starting with area code."
                    return
                }
            }
            else  {
                // Other codes count their own digits in the 5 to 15 limit, e.g. code 44 plus 10
                // digits gives 12 and passes.
                if (getPhoneNo().length > 15 || getPhoneNo().length < 5) {
                    findViewById<EditText>(R.id.phoneNoText).error = "Please enter a valid phone number."
                    return
                }
            }
            sendLoginPin()
        } else {
            // Input that is not digits or is beyond Int range gives null; leading zeros are
            // dropped, so "0123" is sent as 123.
            val loginPin = findViewById<EditText>(R.id.loginPinText).text.toString().toIntOrNull()
            if(loginPin == null) {
                findViewById<EditText>(R.id.loginPinText).error = "Please enter a valid login pin."
                return
            }
            // The phone number is rebuilt from the field at submit time, so it matches what the
            // PIN was sent to unless the field was edited.
            LoginTask().execute(Pair(getPhoneNo(), loginPin))
        }
    }

    fun onResendPinClick(view: View) {
        // The flag keeps SendLoginPinTask from calling goto(2) again, since page 2 is already
        // showing.
        resendPin = true
        sendLoginPin()
    }

    private fun sendLoginPin() {
        val PhoneNo = getPhoneNo()
        SendLoginPinTask().execute(PhoneNo)
    }

    /**
     * Runs after any successful login: push registration first, then the assistant service, then
     * the main screen.
     */
    private fun postLoginWork() {
        registerForRemoteNotifications()
        VirtualAssistantService.initialize()
        val intent = Intent(this, MainBottomNavigationActivity::class.java)
        startActivity(intent)
    }

    private fun registerForRemoteNotifications() {
        if (checkPlayServices()) {
            val intent = Intent(this, RegistrationIntentService::class.java)
            startService(intent)
        }
    }

    /**
     * Shows Google's fix-up dialog when the error is user-resolvable, otherwise only logs; either
     * way it returns false and no registration service starts.
     */
    private fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000)?.show()
            } else {
                Log.e("LoginActivity", "Cannot show notifications, Play services not installed.")
            }
            return false
        }
        return true
    }

    /**
     * New users go from EditProfileActivity to InviteFriendsActivity and then to postLoginWork,
     * whatever result code either returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQ_CODE_EDIT_PROFILE) {
            val intent = Intent(baseContext, InviteFriendsActivity::class.java)
            intent.putExtra("HandleNewUser", true)
            startActivityForResult(intent, REQ_CODE_INVITE_FRIENDS)
        } else if(requestCode == REQ_CODE_INVITE_FRIENDS){
            postLoginWork()
        } else if(requestCode == REQ_CODE_COUNTRY_LIST_ACTIVITY) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                countryCode = data.getIntExtra("selectedCountryCode", -1)
                findViewById<Button>(R.id.countryCodeBtn).text = "+" + countryCode
                // The field is cleared so digits typed under the old format don't carry over.
                findViewById<EditText>(R.id.phoneNoText).setText("")
                if(countryCode == 1) {
                    findViewById<EditText>(R.id.phoneNoText).setHint("(XXX) XXX-XXXX")
                    // Removing before adding keeps the watcher from being attached twice when code
                    // 1 is picked again.
                    findViewById<EditText>(R.id.phoneNoText).removeTextChangedListener(phoneNoFormatter)
                    findViewById<EditText>(R.id.phoneNoText).addTextChangedListener(phoneNoFormatter)
                } else {
                    findViewById<EditText>(R.id.phoneNoText).setHint("XXXXXXXXXX")
                    findViewById<EditText>(R.id.phoneNoText).removeTextChangedListener(phoneNoFormatter)
                }
            }
        }
    }

    /**
     * Disables the main button and shows the busy overlay while the PIN request is in flight.
     */
    private inner class SendLoginPinTask : AsyncTask<String, Void, Void>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<Button>(R.id.mainButton).isEnabled = false
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * Exceptions are stored, not thrown, so onPostExecute can report them on the UI thread.
         */
        override fun doInBackground(vararg params: String?): Void? {
            try {
                val phoneNo = params[0]!!
                AvailableDataModel.sendLoginPin(phoneNo)
            } catch (ex: Exception) {
                this.ex = ex
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            findViewById<Button>(R.id.mainButton).isEnabled = true
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            // On failure resendPin is cleared too, so a later send made from page 1 switches pages.
            if (ex != null) {
                resendPin = false
                showErrorDialog(this@LoginActivity, ex?.message ?: "")
                return
            }
            // Only the first send moves to page 2; a resend leaves the user where they are.
            if (!resendPin) {
                goto(2)
                findViewById<EditText>(R.id.loginPinText).requestFocus()
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
            resendPin = false
        }
    }

    /**
     * Submits phone number and PIN, then routes to postLoginWork or new-user setup depending on
     * the status returned.
     */
    private inner class LoginTask : AsyncTask<Pair<String, Int>, Void, LoginStatus?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<Button>(R.id.mainButton).isEnabled = false
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Pair<String, Int>): LoginStatus? {
            var loginStatus: LoginStatus? = null
            try {
                val param = params[0]
                loginStatus = AvailableDataModel.doLogin(param.first, param.second, this@LoginActivity)
            } catch (ex: Exception) {
                this.ex = ex
            }

            return loginStatus
        }

        override fun onPostExecute(loginStatus: LoginStatus?) {
            findViewById<Button>(R.id.mainButton).isEnabled = true
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            if (ex != null) {
                showErrorDialog(this@LoginActivity, ex?.message ?: "")
                return
            }
            // With no stored exception, doLogin returned normally, so the status is read with !!;
            // a failed login shows the server's message.
            if (!loginStatus!!.loginSuccess) {
                showErrorDialog(this@LoginActivity, loginStatus.message ?: "")
                return
            }
            if (!loginStatus.isNewUser) {
                postLoginWork()
            } else {
                // New users fill in their profile first, with the same number used for login
                // passed along.
                val intent = Intent(baseContext, EditProfileActivity::class.java)
                intent.putExtra("HandleNewUser", true)
                intent.putExtra("PhoneNo", getPhoneNo())
                startActivityForResult(intent, REQ_CODE_EDIT_PROFILE)
            }
            // Resets to a blank PIN and page 1 so a return to this activity starts at phone entry.
            findViewById<EditText>(R.id.loginPinText).setText("")
            goto(1)
        }
    }

    /**
     * Tries the saved session without user input; on success it skips the PIN pages.
     */
    inner class ReLoginTask(): AsyncTask<Void, Void, LoginStatus?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<Button>(R.id.mainButton).isEnabled = false
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): LoginStatus? {
            var loginStatus: LoginStatus? = null
            try {
                loginStatus = AvailableDataModel.tryLoginWithSavedSession(this@LoginActivity)
            } catch (ex: Exception) {
                this.ex = ex
            }

            return loginStatus
        }

        override fun onPostExecute(loginStatus: LoginStatus?) {
            findViewById<Button>(R.id.mainButton).isEnabled = true
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            // Network failures get a non-cancelable dialog whose button starts a fresh
            // ReLoginTask; other errors only show a toast and leave page 1 open.
            if (ex is InternetException) {
                AlertDialog.Builder(this@LoginActivity)
                        .setMessage(ex?.message)
                        .setTitle(R.string.login_problem_title)
                        .setPositiveButton(getString(R.string.try_again_btn)) { _, _ -> ReLoginTask().execute() }
                        .setCancelable(false)
                        .show()
                return
            }
            if (ex != null) {
                showErrorToast(this@LoginActivity,ex?.message ?: "")
                return
            }
            // A failed or new-user result does nothing here, so the user stays on page 1 to log in
            // by phone.
            if(loginStatus!!.loginSuccess && !loginStatus.isNewUser) {
                postLoginWork()
            }
        }
    }
}
