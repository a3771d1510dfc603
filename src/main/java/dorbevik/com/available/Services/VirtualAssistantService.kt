/*
 * Loads the virtual assistant configuration on a background thread and sorts its greetings and
 * trigger phrases into three groups by action type id, exposing them as read-only properties.
 * Until the load succeeds, isEnabled and isColleaguesDismissed report false, the greetings stay
 * "empty" and the phrase arrays stay empty. Greetings and phrases are filled only when the loaded
 * settings report the assistant as enabled. sendFeedback and colleaguesDismissed send changes to
 * the server on background threads and log failures instead of throwing. colleaguesDismissed reads
 * the configuration directly, so initialize() must have finished loading first.
 */
package dorbevik.com.available.Services

import android.os.AsyncTask
import android.util.Log

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.VirtualAssistantConfigDetail

object VirtualAssistantService {
    private lateinit var virtualAssistantConfigDetail: VirtualAssistantConfigDetail
    var newUserGreeting = "empty"
        private set
    var lookingForWorkGreeting = "empty"
        private set
    var lookingToHireGreeting = "empty"
        private set
    var newUserTriggerPharses = arrayOf<VirtualAssistantConfigDetail.TriggerPhraseDetail>()
        private set
    var lookingForWorkTriggerPharses = arrayOf<VirtualAssistantConfigDetail.TriggerPhraseDetail>()
        private set
    var lookingToHireTriggerPharses = arrayOf<VirtualAssistantConfigDetail.TriggerPhraseDetail>()
        private set
    var isEnabled: Boolean
        get() {
            // This check lets callers ask before the background load has assigned the
            // configuration, giving false instead of an uninitialized-property exception.
            if (!this::virtualAssistantConfigDetail.isInitialized) {
                return false
            }
            // settings is asserted non-null, so a loaded configuration without settings throws a
            // NullPointerException here.
            return virtualAssistantConfigDetail.settings!!.isEnabled
        }
        private set(value) {}
    var isColleaguesDismissed: Boolean
        get() {
            if (!this::virtualAssistantConfigDetail.isInitialized) {
                return false
            }
            return virtualAssistantConfigDetail.settings!!.isColleaguesDismissed
        }
        private set(value) {}

    fun initialize() {
        // The fetch runs off the calling thread, so the properties change some time after
        // initialize returns; any exception is only logged and leaves the current values in place.
        AsyncTask.execute {
            try {
                virtualAssistantConfigDetail = AvailableDataModel.getVirtualAssistantConfig()
                // A disabled configuration is still stored, but the greetings and phrases keep
                // their defaults.
                if (isEnabled) {
                    populateGreetings()
                    populateTriggerPhrases()
                }
            } catch (e: Exception) {
                Log.e("VirtualAssistantService", "Virtual assistant error.", e)
            }
        }
    }

    fun populateGreetings() {
        if (virtualAssistantConfigDetail != null) {
            if (virtualAssistantConfigDetail.actionTypeGreetings != null) {
                for (dto in virtualAssistantConfigDetail.actionTypeGreetings) {
                    when (dto.actionTypeId) {
                        // For example, a greeting with actionTypeId 2 replaces
                        // lookingForWorkGreeting; when several greetings share an id, the last one
                        // in the list wins, and unknown ids are logged and skipped.
                        ACTION_TYPE_ID_NEW_USER -> newUserGreeting = dto.greeting
                        ACTION_TYPE_ID_LOOKING_FOR_WORK -> lookingForWorkGreeting = dto.greeting
                        ACTION_TYPE_ID_LOOKING_TO_HIRE -> lookingToHireGreeting = dto.greeting
                        else -> Log.e(
                            "VirtualAssistantService",
                            "Unknown virtual assistant greeting '" + dto.greeting + "' of action type: " + dto.actionTypeId
                        )
                    }
                }
            }
        }
    }

    fun populateTriggerPhrases() {
        // The phrases are collected in locals and assigned at the end, so each call replaces all
        // three arrays rather than appending. For example, ids 1, 3, 3 give one new-user phrase,
        // two looking-to-hire phrases and an empty looking-for-work array.
        val newUserTriggerPharses: MutableList<VirtualAssistantConfigDetail.TriggerPhraseDetail> =
            ArrayList<VirtualAssistantConfigDetail.TriggerPhraseDetail>()
        val lookingForWorkTriggerPharses: MutableList<VirtualAssistantConfigDetail.TriggerPhraseDetail> =
            ArrayList<VirtualAssistantConfigDetail.TriggerPhraseDetail>()
        val lookingToHireTriggerPharses: MutableList<VirtualAssistantConfigDetail.TriggerPhraseDetail> =
            ArrayList<VirtualAssistantConfigDetail.TriggerPhraseDetail>()
        if (virtualAssistantConfigDetail != null) {
            if (virtualAssistantConfigDetail.triggerPharses != null) {
                for (dto in virtualAssistantConfigDetail.triggerPharses) {
                    when (dto.actionTypeId) {
                        ACTION_TYPE_ID_NEW_USER -> newUserTriggerPharses.add(dto)
                        ACTION_TYPE_ID_LOOKING_FOR_WORK -> lookingForWorkTriggerPharses.add(dto)
                        ACTION_TYPE_ID_LOOKING_TO_HIRE -> lookingToHireTriggerPharses.add(dto)
                        else -> Log.e(
                            "VirtualAssistantService",
                            "Unknown virtual assistant trigger pharse '" + dto.phrase + "' of action type: " + dto.actionTypeId
                        )
                    }
                }
            }
        }
        this.newUserTriggerPharses = newUserTriggerPharses.toTypedArray()
        this.lookingForWorkTriggerPharses = lookingForWorkTriggerPharses.toTypedArray()
        this.lookingToHireTriggerPharses = lookingToHireTriggerPharses.toTypedArray()
    }

    /**
     * Returns at once; a failed save is logged and not reported to the caller.
     */
    fun sendFeedback(forActualPhrase: String, withTriggerPhraseId: Int, andWasSuccessful: Boolean) {
        AsyncTask.execute {
            try {
                AvailableDataModel.saveVirtualAssistantFeedback(
                    forActualPhrase,
                    withTriggerPhraseId,
                    andWasSuccessful
                )
            } catch (e: Exception) {
                Log.e("VirtualAssistantService", "Virtual assistant error.", e)
            }
        }
    }

    fun colleaguesDismissed() {
        // The flag is set locally before the server update, so isColleaguesDismissed reads true
        // even if that update later fails.
        virtualAssistantConfigDetail.settings!!.isColleaguesDismissed = true
        AsyncTask.execute {
            try {
                AvailableDataModel.updateVirtualAssistantSettings(
                    virtualAssistantConfigDetail.settings!!.isColleaguesDismissed
                )
            } catch (e: Exception) {
                Log.e("VirtualAssistantService", "Virtual assistant error.", e)
            }
        }
    }

    // Action type ids of greetings and trigger phrases.
    private const val ACTION_TYPE_ID_NEW_USER = 1
    private const val ACTION_TYPE_ID_LOOKING_FOR_WORK = 2
    private const val ACTION_TYPE_ID_LOOKING_TO_HIRE = 3
}
