package dorbevik.com.available.Utility

import androidx.fragment.app.Fragment

/**
 * Base of the fragments shown as tabs of the main screen.
 */
abstract class AvailableFragment : Fragment()
