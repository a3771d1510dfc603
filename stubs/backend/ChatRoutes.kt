// Part of the backend stand-in (see BackendServer.kt): the endpoints of chat, the assistant and notifications.
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** An assistant message: its text, and the {type, data} of what it tells about as JSON text (the push payload). */
class AssistantMessage(val id: Long, val text: String, val notificationData: String? = null, val at: Date = Date())

/** The assistant's conversation with one user, and that user's assistant settings. */
class AssistantConversation {
    val messages = mutableListOf<AssistantMessage>()
    var lastRead = 0L
    /** Notifications (assistant messages with notification data) the user opened from a push. */
    val readNotifications = HashSet<Long>()
    var isColleaguesDismissed = false
    /** The events already told, so each is told once. */
    val told = HashSet<String>()
}

/** A device registered for pushes under an endpoint. */
class PushDevice(val userId: Long, val token: String)

/** What only the chat area keeps. */
class ChatState {
    /** A job to the chat its booking screens open. */
    val bookingRooms = HashMap<Long, Long>()
    val assistants = HashMap<Long, AssistantConversation>()
    val assistantFeedback = mutableListOf<JSONObject>()
    val devices = HashMap<String, PushDevice>()
}

private class TriggerPhrase(val id: Int, val phrase: String, val condition: String, val actionTypeId: Int)

// The assistant's data. Action types: 1 new user (add friends, join groups), 2 looking for work (update schedule,
// view jobs), 3 looking to hire (view schedule, post a job). Phrases are lower-case, "SW" starts with, "CN" contains.
private val assistantGreetings = listOf(
    1 to "Welcome! Friends and groups are how you find work and people here. Add some friends or join a group to get started.",
    2 to "Looking for work? Keep your schedule up to date so people can book you, and have a look at the open jobs.",
    3 to "Need someone? See who is available on your dates, or post a job to your circle and groups.")
private val assistantPhrases = listOf(
    TriggerPhrase(1, "add friends", "CN", 1), TriggerPhrase(2, "join a group", "CN", 1),
    TriggerPhrase(3, "new here", "CN", 1), TriggerPhrase(4, "how does this work", "CN", 1),
    TriggerPhrase(5, "looking for work", "CN", 2), TriggerPhrase(6, "need work", "CN", 2),
    TriggerPhrase(7, "any jobs", "CN", 2), TriggerPhrase(8, "update my schedule", "CN", 2),
    TriggerPhrase(9, "i'm available", "CN", 2), TriggerPhrase(10, "need someone", "CN", 3),
    TriggerPhrase(11, "looking to hire", "CN", 3), TriggerPhrase(12, "who is available", "CN", 3),
    TriggerPhrase(13, "anyone available", "CN", 3), TriggerPhrase(14, "need cover", "CN", 3))
private const val ASSISTANT_WELCOME = "Hi %s, I'm Ava. I'll tell you here about your bookings, friend requests and the jobs you're tagged in."

/** Device-local timestamp, the form of chat messages and rooms. */
private fun localTimestamp(date: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'").format(date)

private fun pageSize(r: Request, default: Int): Int = r.param("ps")?.toIntOrNull()?.takeIf { it > 0 } ?: default

private fun idList(text: String): List<Long> =
    text.split(",").filter { it.isNotBlank() }.map { it.trim().toLongOrNull() ?: throw ApiError(400, "Invalid parameter jids.") }

fun BackendServer.installChatRoutes() {
    // Refusals answer 400, not 403: the app reads 403 as "upgrade the app".
    route("GET chat-rooms.json") { r ->
        val me = user(r)
        JSONArray(roomsOf(me.id).take(pageSize(r, 100)).map { roomJson(it, me.id) })
    }
    route("POST chat-rooms.json") { r ->
        val me = user(r)
        val contact = users[r.long("contactUserId")] ?: throw ApiError(404, "This user no longer exists.")
        if (contact.id == me.id) throw ApiError(400, "You can't start a chat with yourself.")
        val room = chatRooms.values.firstOrNull { it.typeId == 1 && it.memberIds == setOf(me.id, contact.id) } ?: run {
            if (!connected(me.id, contact.id))
                throw ApiError(400, "You can message your friends, the members of your groups and the people you work with.")
            ChatRoom(newId(), me.id, 1).also { it.memberIds.addAll(listOf(me.id, contact.id)); chatRooms[it.id] = it }
        }
        JSONArray().put(roomJson(room, me.id))
    }
    route("DELETE chat-rooms.json") { r ->
        val me = user(r)
        val room = chatRooms[r.long("roomId")] ?: throw ApiError(404, "This chat no longer exists.")
        if (room.typeId != 2 || room.ownerId != me.id) throw ApiError(400, "Only the owner can delete this chat.")
        chatRooms.remove(room.id)
        chatMessages.removeAll { it.roomId == room.id }
        chat.bookingRooms.values.remove(room.id)
        JSONObject()
    }
    route("GET chat-room-group.json") { r ->
        val me = user(r)
        val group = groups[r.long("gid")] ?: throw ApiError(404, "This group no longer exists.")
        if (group.members[me.id]?.isBanned != false) throw ApiError(400, "Only the members of the group can use its chat.")
        val room = chatRooms.values.firstOrNull { it.typeId == 3 && it.groupId == group.id }
            ?: ChatRoom(newId(), group.ownerId, 3).also { it.groupId = group.id; chatRooms[it.id] = it }
        JSONArray().put(roomJson(room, me.id))
    }
    route("GET chat-room-booking.json") { r ->
        val me = user(r)
        val job = jobs[r.long("jid")] ?: throw ApiError(404, "This booking no longer exists.")
        val booked = bookedOn(listOf(job.id))
        if (job.ownerId != me.id && me.id !in booked) throw ApiError(400, "You are not booked on this job.")
        // One chat per job between its owner and the people booked on it, made when first opened
        val room = chat.bookingRooms[job.id]?.let { chatRooms[it] } ?: ChatRoom(newId(), job.ownerId, 2).also {
            it.jobIds = listOf(job.id)
            it.memberIds.add(job.ownerId)
            it.memberIds.addAll(booked)
            chatRooms[it.id] = it
            chat.bookingRooms[job.id] = it.id
        }
        room.memberIds.add(me.id)
        JSONArray().put(roomJson(room, me.id))
    }
    route("GET chat-messages.json") { r ->
        val me = user(r)
        val room = memberRoom(r.long("crid"), me.id)
        JSONArray(messagesOf(room).takeLast(pageSize(r, 500)).map {
            JSONObject().put("message_id", it.id).put("author_user_id", it.authorId)
                .put("author_full_name", users[it.authorId]?.fullname ?: "").put("message_type_id", 1)
                .put("message_text", it.text).put("message_timestamp", localTimestamp(it.at))
        })
    }
    route("POST chat-messages.json") { r ->
        val me = user(r)
        val room = memberRoom(r.long("roomId"), me.id)
        val text = r.required("messageText")
        if (text.isBlank()) throw ApiError(400, "Please enter a message.")
        val message = ChatMessage(newId(), room.id, me.id, text)
        chatMessages.add(message)
        room.lastRead[me.id] = message.id
        JSONObject()
    }
    route("PUT chat-messages-read.json") { r ->
        val me = user(r)
        val room = memberRoom(r.long("roomId"), me.id)
        val lastId = messagesOf(room).lastOrNull()?.id ?: 0L
        val readTo = r.long("lastReadMessageId").let { if (it < 0) lastId else minOf(it, lastId) }
        room.lastRead[me.id] = maxOf(room.lastRead[me.id] ?: 0L, readTo)
        JSONObject()
    }
    route("GET chat-members.json") { r ->
        val me = user(r)
        val room = memberRoom(r.long("crid"), me.id)
        JSONArray(memberIdsOf(room).mapNotNull { users[it] }.map {
            JSONObject().put("member_user_id", it.id).put("member_full_name", it.fullname)
        })
    }
    route("GET chat-unread-count.json") { r ->
        val me = user(r)
        JSONObject().put("count", roomsOf(me.id).sumOf { unreadCount(it, me.id) })
    }
    route("GET chat-rooms-for-booking.json") { r ->
        val me = user(r)
        val jobIds = idList(r.required("jids"))
        JSONArray(roomsOf(me.id).filter { room -> room.typeId == 2 && room.ownerId == me.id && room.jobIds.any { it in jobIds } }
            .take(pageSize(r, 100)).map { roomJson(it, me.id) })
    }
    route("POST chat-rooms-for-booking.json") { r ->
        val me = user(r)
        val name = roomName(r)
        val jobIds = longs(r.body.optJSONArray("jobIds") ?: throw ApiError(400, "Missing parameter jobIds."))
        if (jobIds.isEmpty()) throw ApiError(400, "Please choose the bookings for the chat.")
        checkOwnJobs(jobIds, me.id)
        val members = bookingChatMembers(r, jobIds)
        val room = ChatRoom(newId(), me.id, 2)
        room.name = name
        room.jobIds = jobIds
        room.memberIds.add(me.id)
        room.memberIds.addAll(members)
        chatRooms[room.id] = room
        JSONObject()
    }
    route("PUT chat-rooms-for-booking.json") { r ->
        val me = user(r)
        val room = chatRooms[r.long("chatRoomId")] ?: throw ApiError(404, "This chat no longer exists.")
        if (room.typeId != 2 || room.ownerId != me.id) throw ApiError(400, "Only the owner can change this chat.")
        val name = roomName(r)
        val members = bookingChatMembers(r, room.jobIds)
        room.name = name
        room.memberIds.clear()
        room.memberIds.add(me.id)
        room.memberIds.addAll(members)
        JSONObject()
    }
    route("GET booked-users-for-chat.json") { r ->
        val me = user(r)
        val jobIds = idList(r.required("jids"))
        checkOwnJobs(jobIds, me.id)
        JSONArray(bookedOn(jobIds).mapNotNull { users[it] }.map { contactJson(it, me.id) })
    }
    route("GET group-message-warning.json") { r ->
        JSONObject().put("group_message_warning_shown", user(r).groupMessageWarningShown)
    }
    route("PUT group-message-warning.json") { r ->
        user(r).groupMessageWarningShown = true
        JSONObject()
    }
    route("GET virtual-assistant-config.json") { r ->
        val me = user(r)
        JSONObject()
            .put("virtual_assistant_settings", JSONObject().put("is_virtual_assistant_enabled", true)
                .put("is_colleagues_dismissed", assistantOf(me.id).isColleaguesDismissed))
            .put("virtual_assistant_greetings", JSONArray(assistantGreetings.map {
                JSONObject().put("trigger_action_type_id", it.first).put("greeting", it.second)
            }))
            .put("virtual_assistant_trigger_phrases", JSONArray(assistantPhrases.map {
                JSONObject().put("trigger_phrase_id", it.id).put("trigger_phrase", it.phrase)
                    .put("trigger_phrase_condition", it.condition).put("trigger_action_type_id", it.actionTypeId)
            }))
    }
    route("POST virtual-assistant-config.json") { r ->
        val me = user(r)
        val phraseId = r.long("triggerPhraseId")
        if (assistantPhrases.none { it.id.toLong() == phraseId }) throw ApiError(400, "Unknown trigger phrase.")
        chat.assistantFeedback.add(JSONObject().put("user_id", me.id).put("actual_phrase", r.required("actualPhrase"))
            .put("trigger_phrase_id", phraseId).put("was_successful", r.required("wasSuccessful").toBoolean()).put("at", Date().time))
        JSONObject()
    }
    route("PUT virtual-assistant-config.json") { r ->
        assistantOf(user(r).id).isColleaguesDismissed = r.required("isColleaguesDismissed").toBoolean()
        JSONObject()
    }
    route("GET virtual-assistant-chat-room.json") { r ->
        val assistant = conversation(user(r))
        val last = assistant.messages.last()
        JSONArray().put(JSONObject().put("last_message_text", last.text).put("last_message_timestamp", localTimestamp(last.at))
            .put("unread_messages_count", assistant.messages.count { it.id > assistant.lastRead && it.id !in assistant.readNotifications }))
    }
    route("GET virtual-assistant-chat-messages.json") { r ->
        val assistant = conversation(user(r))
        assistant.lastRead = assistant.messages.last().id
        JSONArray(assistant.messages.takeLast(pageSize(r, 500)).map {
            JSONObject().put("message_id", it.id).put("system_content", it.text).put("notification_data", it.notificationData)
                .put("message_timestamp", localTimestamp(it.at))
        })
    }
    route("PUT notification-read.json") { r ->
        val me = user(r)
        val id = r.long("notificationId")
        val assistant = chat.assistants[me.id]
        if (assistant == null || assistant.messages.none { it.id == id && it.notificationData != null })
            throw ApiError(404, "Notification not found.")
        assistant.readNotifications.add(id)
        JSONObject()
    }
    route("POST notification-register.json") { r ->
        val me = user(r)
        val token = r.required("deviceToken").trim()
        if (token.isEmpty()) throw ApiError(400, "Missing device token.")
        if (r.required("BindingType") != "fcm") throw ApiError(400, "Unsupported binding type.")
        // The endpoint names the installation: a known one is kept, and a token lives under one endpoint only
        val endpoint = r.param("endpoint")?.takeIf { chat.devices.containsKey(it) } ?: UUID.randomUUID().toString()
        chat.devices.entries.removeAll { it.value.token == token && it.key != endpoint }
        chat.devices[endpoint] = PushDevice(me.id, token)
        JSONObject().put("endpoint", endpoint)
    }
}

private fun BackendServer.messagesOf(room: ChatRoom): List<ChatMessage> = chatMessages.filter { it.roomId == room.id }

/** Group chats are the group's members who aren't banned; other rooms keep their members. */
private fun BackendServer.memberIdsOf(room: ChatRoom): Set<Long> =
    if (room.typeId == 3) room.groupId?.let { groups[it] }?.members?.filterValues { !it.isBanned }?.keys ?: emptySet() else room.memberIds

private fun BackendServer.roomsOf(userId: Long): List<ChatRoom> = chatRooms.values.filter { userId in memberIdsOf(it) }
    .sortedByDescending { room -> messagesOf(room).lastOrNull()?.id ?: room.id }

private fun BackendServer.memberRoom(roomId: Long, userId: Long): ChatRoom {
    val room = chatRooms[roomId] ?: throw ApiError(404, "This chat no longer exists.")
    if (userId !in memberIdsOf(room)) throw ApiError(400, "You are not a member of this chat.")
    return room
}

private fun BackendServer.unreadCount(room: ChatRoom, userId: Long): Int =
    messagesOf(room).count { it.id > (room.lastRead[userId] ?: 0L) && it.authorId != userId }

private fun BackendServer.roomJson(room: ChatRoom, viewerId: Long): JSONObject {
    val json = JSONObject().put("room_id", room.id).put("owner_user_id", room.ownerId).put("room_type_id", room.typeId)
        .put("unread_messages_count", unreadCount(room, viewerId))
    messagesOf(room).lastOrNull()?.let {
        json.put("last_message_type_id", 1).put("last_message_text", it.text).put("last_message_timestamp", localTimestamp(it.at))
    }
    when (room.typeId) {
        1 -> room.memberIds.firstOrNull { it != viewerId }?.let { otherId ->
            json.put("display_name_user_id", otherId).put("display_name", users[otherId]?.fullname ?: "")
        }
        2 -> json.put("display_name", room.name ?: room.jobIds.mapNotNull { jobs[it]?.name }.joinToString(", "))
            .put("job_ids", JSONArray(room.jobIds))
            .put("booking_dates", JSONArray(bookings.values.filter { it.jobId in room.jobIds && it.userId in room.memberIds && !it.isDeleted }
                .map { it.date }.distinct().sorted()))
        3 -> json.put("display_name", room.groupId?.let { groups[it]?.name } ?: "").put("group_id", room.groupId)
            .put("group_members_count", memberIdsOf(room).size)
    }
    return json
}

/** Whether two users may start a chat: friends, members of one group, or linked by a booking. */
private fun BackendServer.connected(a: Long, b: Long): Boolean =
    b in friendsOf(a) || groups.values.any { it.members[a]?.isBanned == false && it.members[b]?.isBanned == false } ||
        bookings.values.any { booking ->
            !booking.isDeleted && jobs[booking.jobId]?.let {
                (it.ownerId == a && booking.userId == b) || (it.ownerId == b && booking.userId == a)
            } == true
        }

/** The people booked on these jobs: bookings neither deleted nor turned down. */
private fun BackendServer.bookedOn(jobIds: List<Long>): Set<Long> =
    bookings.values.filter { it.jobId in jobIds && !it.isDeleted && it.statusId != 3 }.map { it.userId }.toCollection(LinkedHashSet())

private fun BackendServer.checkOwnJobs(jobIds: List<Long>, userId: Long) {
    for (id in jobIds) {
        val job = jobs[id] ?: throw ApiError(404, "This booking no longer exists.")
        if (job.ownerId != userId) throw ApiError(400, "You can only make chats for your own bookings.")
    }
}

private fun roomName(r: Request): String =
    r.required("chatRoomName").trim().ifEmpty { throw ApiError(400, "Please enter chat room name.") }

private fun BackendServer.bookingChatMembers(r: Request, jobIds: List<Long>): List<Long> {
    val ids = longs(r.body.optJSONArray("memberUserIds") ?: throw ApiError(400, "Missing parameter memberUserIds."))
    if (ids.isEmpty()) throw ApiError(400, "Please choose who to chat with.")
    val booked = bookedOn(jobIds)
    if (ids.any { it !in booked }) throw ApiError(400, "Only the people booked on these jobs can be in the chat.")
    return ids
}

private fun BackendServer.assistantOf(userId: Long): AssistantConversation = chat.assistants.getOrPut(userId) { AssistantConversation() }

/** The user's conversation with the assistant: a greeting first, then a message for each event new since it was last read. */
private fun BackendServer.conversation(user: User): AssistantConversation {
    val assistant = assistantOf(user.id)
    if (assistant.messages.isEmpty()) assistant.messages.add(AssistantMessage(newId(), ASSISTANT_WELCOME.format(user.firstName)))
    fun tell(type: String, data: String, text: String, key: String = "$type:$data") {
        if (assistant.told.add(key))
            assistant.messages.add(AssistantMessage(newId(), text, JSONObject().put("type", type).put("data", data).toString()))
    }
    for ((requesterId, asked) in friendRequests) {
        val requester = users[requesterId] ?: continue
        if (user.id in asked) tell("new_friend", "$requesterId", "${requester.fullname} wants to add you as a friend.")
    }
    for (booking in bookings.values) {
        val job = jobs[booking.jobId] ?: continue
        if (booking.userId == user.id) {
            val owner = users[job.ownerId]?.fullname ?: ""
            if (!booking.isDeleted) tell("new_booking", "${booking.id}", "$owner booked you for ${job.name} on ${booking.date}.")
            else if ("new_booking:${booking.id}" in assistant.told)
                tell("delete_booking", "${booking.id}", "$owner cancelled your booking for ${job.name} on ${booking.date}.")
        } else if (job.ownerId == user.id && !booking.isDeleted && booking.statusId != 1) {
            val worker = users[booking.userId]?.fullname ?: continue
            val answer = if (booking.statusId == 2) "accepted" else "turned down"
            tell("booking_status", JSONObject().put("jobId", job.id).put("bookedUserId", booking.userId).toString(),
                "$worker $answer your booking for ${job.name} on ${booking.date}.", "booking_status:${booking.id}:${booking.statusId}")
        }
    }
    for (job in jobs.values) {
        job.tagged[user.id]?.let { taggerId ->
            tell("tag_job", "${job.id}", "${users[taggerId]?.fullname ?: ""} tagged you in a job: ${job.name}.")
        }
        if (job.ownerId == user.id) for (applicantId in job.applied.keys) {
            val applicant = users[applicantId] ?: continue
            tell("apply_job", "${job.id}", "${applicant.fullname} applied for your job ${job.name}.", "apply_job:${job.id}:$applicantId")
        }
    }
    return assistant
}
