/*
 * Parses the virtual assistant configuration from a backend JSON object. The outer constructor
 * reads the settings first and, only when the assistant is enabled, reads the greeting and trigger
 * phrase arrays into the nested detail classes. Each nested class reads its own fields with
 * getters that throw on missing keys.
 */
package dorbevik.com.available.ServerDataModels

import org.json.JSONObject

data class VirtualAssistantConfigDetail(
    var settings: Settings? = null,
    var actionTypeGreetings: Array<ActionTypeGreetingDetail> = arrayOf(),
    var triggerPharses: Array<TriggerPhraseDetail> = arrayOf<TriggerPhraseDetail>()
) {

    constructor(jsonObject: JSONObject): this() {
        // getJSONObject throws if virtual_assistant_settings is missing, so every config must
        // carry it.
        this.settings = Settings(jsonObject.getJSONObject("virtual_assistant_settings"))
        // When the assistant is disabled, both arrays stay empty and the greeting and phrase keys
        // are never read, so they may be absent.
        if (this.settings?.isEnabled == true) {
            val greetingsJSONResults = jsonObject.getJSONArray("virtual_assistant_greetings")
            val triggerPhrasesJSONResults = jsonObject.getJSONArray("virtual_assistant_trigger_phrases")

            val greetingsResults = mutableListOf<ActionTypeGreetingDetail>()
            var i = 0
            val greetingAmount = greetingsJSONResults.length()
            // Index loop over the JSONArray that converts each element in order; an empty array
            // yields an empty result.
            while (i < greetingAmount) {
                val greetingsJSONObject = greetingsJSONResults.getJSONObject(i)
                greetingsResults.add(ActionTypeGreetingDetail(greetingsJSONObject))
                i++
            }
            this.actionTypeGreetings = greetingsResults.toTypedArray()

            val triggerPhraseResults = mutableListOf<TriggerPhraseDetail>()
            i = 0
            val triggerPhraseAmount = triggerPhrasesJSONResults.length()
            while (i < triggerPhraseAmount) {
                val triggerPhraseJSONObject = triggerPhrasesJSONResults.getJSONObject(i)
                triggerPhraseResults.add(TriggerPhraseDetail(triggerPhraseJSONObject))
                i++
            }
            this.triggerPharses = triggerPhraseResults.toTypedArray()
        }
    }

    /**
     * These are inner classes, so each instance needs an enclosing VirtualAssistantConfigDetail;
     * the outer constructor supplies it when building them.
     */
    inner class Settings(
        var isEnabled: Boolean = false,
        var isColleaguesDismissed: Boolean = false
    ) {
        constructor(jsonObject: JSONObject): this() {
            this.isEnabled = jsonObject.getBoolean("is_virtual_assistant_enabled")
            this.isColleaguesDismissed = jsonObject.getBoolean("is_colleagues_dismissed")
        }
    }

    inner class ActionTypeGreetingDetail(
        var actionTypeId: Int = -1,
        var greeting: String = ""
    ) {

        constructor(jsonObject: JSONObject): this() {
            this.actionTypeId = jsonObject.getInt("trigger_action_type_id")
            this.greeting = jsonObject.getString("greeting")
        }
    }

    /**
     * actionTypeId reads the same trigger_action_type_id key as ActionTypeGreetingDetail, so
     * phrases and greetings can be compared on it.
     */
    inner class TriggerPhraseDetail(
        var phraseId: Int = -1,
        var phrase: String = "",
        var phraseCondition: String = "",
        var actionTypeId: Int = -1
    ) {

        constructor(jsonObject: JSONObject): this() {
            this.phraseId = jsonObject.getInt("trigger_phrase_id")
            this.phrase = jsonObject.getString("trigger_phrase")
            this.phraseCondition = jsonObject.getString("trigger_phrase_condition")
            this.actionTypeId = jsonObject.getInt("trigger_action_type_id")
        }
    }
}
