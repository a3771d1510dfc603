/*
 * A stateless singleton that records through the data model that the group-message warning was
 * shown, ignoring any failure.
 */
package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableDataModel

object ShowGroupMessageWarningRunnable : Runnable {
    override fun run() {

        try {

            AvailableDataModel.setGroupMessageWarningShown()

        } catch (e: Exception) {
            // failures are ignored
        }
    }

}
