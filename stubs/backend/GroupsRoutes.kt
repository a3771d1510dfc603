// Part of the backend stand-in (see BackendServer.kt): the endpoints of groups.
package backend

import org.json.JSONArray
import org.json.JSONObject

fun BackendServer.installGroupsRoutes() {
    // My groups: the groups I am a (not banned) member of
    route("GET groups.json") { r ->
        val user = user(r)
        JSONArray(groups.values.filter { it.members[user.id]?.isBanned == false }.map { groupJson(it, user.id) })
    }
    route("POST groups.json") { r ->
        val user = user(r)
        val group = Group(newId(), user.id)
        val error = updateGroup(group, r)
        if (error != null) return@route JSONObject().put("error", error)
        group.members[user.id] = Membership(isAdmin = true)
        groups[group.id] = group
        JSONObject().put("error", JSONObject.NULL).put("new_group_id", group.id)
    }
    route("PUT groups.json") { r ->
        val user = user(r)
        val group = group(r)
        if (!isAdmin(group, user.id)) {
            return@route JSONObject().put("success", false).put("message", "Only the group admins can edit the group.")
        }
        val error = updateGroup(group, r)
        if (error != null) return@route JSONObject().put("success", false).put("message", error)
        // A group made public lets in everyone who asked to join
        if (group.typeId == 1) {
            group.joinRequests.forEach { group.members.getOrPut(it) { Membership() } }
            group.joinRequests.clear()
        }
        JSONObject()
    }
    // Groups I may join: not a member and not banned
    route("GET groups-join.json") { r ->
        val user = user(r)
        JSONArray(groups.values.filter { !it.members.containsKey(user.id) }.map { groupJson(it, user.id) })
    }
    route("GET group-detail.json") { r ->
        val user = user(r)
        JSONArray().put(groupJson(group(r), user.id))
    }
    route("GET group-access-code.json") { r ->
        user(r)
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        JSONObject().put("access_code", (1..6).map { chars.random() }.joinToString(""))
    }
    route("DELETE group-delete.json") { r ->
        val user = user(r)
        val group = group(r)
        if (!isAdmin(group, user.id)) throw ApiError(400, "Only the group admins can delete the group.")
        groups.remove(group.id)
        // The group's chat goes with it, and jobs stop being shown to it
        val roomIds = chatRooms.values.filter { it.groupId == group.id }.map { it.id }.toSet()
        roomIds.forEach { chatRooms.remove(it) }
        chatMessages.removeAll { it.roomId in roomIds }
        jobs.values.forEach { job -> job.visibleToGroups = job.visibleToGroups.filter { it != group.id } }
        JSONObject()
    }
    // Tag suggestions: every tag used by a group, with the number of groups using it
    route("GET group-hashtags.json") { r ->
        user(r)
        val counts = groups.values.flatMap { it.hashtags.distinct() }.groupingBy { it }.eachCount()
        JSONArray(counts.entries.sortedWith(compareBy({ -it.value }, { it.key }))
            .map { JSONObject().put("hashtag", it.key).put("count", it.value) })
    }
    route("PUT group-user-join.json") { r ->
        val user = user(r)
        val group = group(r)
        val membership = group.members[user.id]
        if (r.required("didJoin").toBoolean()) {
            if (membership != null) {
                if (membership.isBanned) throw ApiError(400, "You can't join this group, an admin has banned you from it.")
                return@route JSONObject()
            }
            val accessCode = r.param("accessCode")
            if (group.typeId == 2 && accessCode == null) {
                group.joinRequests.add(user.id)
                return@route JSONObject()
            }
            if (group.typeId == 2 && (group.accessCode == null || !accessCode!!.trim().equals(group.accessCode, ignoreCase = true))) {
                throw ApiError(400, "The access code is not correct.")
            }
            group.joinRequests.remove(user.id)
            group.members[user.id] = Membership()
        } else {
            group.joinRequests.remove(user.id)
            if (membership == null || membership.isBanned) return@route JSONObject()
            if (group.ownerId == user.id) {
                throw ApiError(400, "As the owner of this group you can't leave it. You can delete the group instead.")
            }
            group.members.remove(user.id)
        }
        JSONObject()
    }
    // Members as seen by me: admins also see the banned ones
    route("GET group-members.json") { r ->
        val user = user(r)
        val group = group(r)
        val mine = group.members[user.id]
        if (group.typeId == 2 && (mine == null || mine.isBanned)) {
            throw ApiError(400, "Only the members of a private group can see its members.")
        }
        val admin = isAdmin(group, user.id)
        JSONArray(group.members.filter { admin || !it.value.isBanned }.mapNotNull { (id, m) ->
            users[id]?.let { contactJson(it, user.id).put("is_banned", m.isBanned).put("is_admin", m.isAdmin) }
        })
    }
    route("GET group-pending-members.json") { r ->
        val user = user(r)
        val group = group(r)
        if (!isAdmin(group, user.id)) throw ApiError(400, "Only the group admins can see the join requests.")
        JSONArray(group.joinRequests.mapNotNull { id ->
            users[id]?.let { contactJson(it, user.id).put("is_banned", false).put("is_admin", false) }
        })
    }
    route("PUT group-pending-members.json") { r ->
        val user = user(r)
        val group = group(r)
        if (!isAdmin(group, user.id)) throw ApiError(400, "Only the group admins can answer join requests.")
        val requesterId = r.long("pendingMemberUserId")
        if (!group.joinRequests.remove(requesterId)) throw ApiError(400, "This join request no longer exists.")
        if (r.required("didApprove").toBoolean()) group.members.getOrPut(requesterId) { Membership() }
        JSONObject()
    }
    // The app users among my phone contacts who aren't in the group yet
    route("POST group-member-add.json") { r ->
        val user = user(r)
        val group = group(r)
        if (!isAdmin(group, user.id)) throw ApiError(400, "Only the group admins can add members.")
        val contacts = r.body.optJSONArray("phoneContacts") ?: JSONArray()
        val numbers = (0 until contacts.length()).map { phoneKey(contacts.getJSONObject(it).optString("phoneNo")) }
            .filter { it.isNotEmpty() }.toSet()
        JSONArray(users.values.filter { phoneKey(it.phone) in numbers && !group.members.containsKey(it.id) }
            .map { contactJson(it, user.id) })
    }
    route("PUT group-member-add.json") { r ->
        val user = user(r)
        val group = group(r)
        if (!isAdmin(group, user.id)) throw ApiError(400, "Only the group admins can add members.")
        longs(r.body.optJSONArray("newMemberUserIds") ?: JSONArray()).filter { users.containsKey(it) }.forEach {
            group.joinRequests.remove(it)
            group.members.getOrPut(it) { Membership() }
        }
        JSONObject()
    }
    route("GET group-profile-picture.json") { r ->
        user(r)
        val group = group(r)
        JSONObject().put("picture_data", group.picture ?: JSONObject.NULL).put("group_initials",
            group.name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase())
    }
    route("POST group-profile-picture.json") { r ->
        val user = user(r)
        val group = group(r)
        if (!isAdmin(group, user.id)) throw ApiError(400, "Only the group admins can change the group picture.")
        group.picture = r.required("pictureData")
        JSONObject()
    }
    route("PUT group-user-availability.json") { r ->
        membership(r).hideAvailability = r.required("hideAvailability").toBoolean()
        JSONObject()
    }
    route("PUT group-mute-chat.json") { r ->
        membership(r).muteChatNotifications = r.required("muteChatNotifications").toBoolean()
        JSONObject()
    }
    route("PUT group-user-ban.json") { r ->
        val user = user(r)
        val group = group(r)
        if (!isAdmin(group, user.id)) throw ApiError(400, "Only the group admins can ban members.")
        val memberId = r.long("memberUserId")
        val membership = group.members[memberId] ?: throw ApiError(400, "This user is not a member of the group.")
        if (memberId == user.id || memberId == group.ownerId) throw ApiError(400, "This member can't be banned.")
        membership.isBanned = r.required("isBanned").toBoolean()
        JSONObject()
    }
}

/** The group of the request (gid in the query, or groupId in the body). */
private fun BackendServer.group(r: Request): Group {
    val id = (r.param("gid") ?: r.param("groupId"))?.toLongOrNull() ?: throw ApiError(400, "Missing parameter groupId.")
    return groups[id] ?: throw ApiError(404, "This group no longer exists.")
}

private fun isAdmin(group: Group, userId: Long): Boolean = group.members[userId]?.let { it.isAdmin && !it.isBanned } == true

/** The caller's own (not banned) membership of the request's group. */
private fun BackendServer.membership(r: Request): Membership {
    val user = user(r)
    return group(r).members[user.id]?.takeIf { !it.isBanned } ?: throw ApiError(400, "You are not a member of this group.")
}

/** Phone numbers match on their last 10 digits. */
fun phoneKey(phone: String): String = phone.filter { it.isDigit() }.takeLast(10)

/** Stores the group fields of a create or edit request; answers the error to show, or null. */
private fun BackendServer.updateGroup(group: Group, r: Request): String? {
    val name = (r.param("name") ?: "").trim()
    if (name.isEmpty()) return "Please enter a group name."
    if (groups.values.any { it.id != group.id && it.name.equals(name, ignoreCase = true) }) {
        return "A group named $name already exists. Please choose another name."
    }
    val typeId = r.param("typeId")?.toIntOrNull()
    if (typeId != 1 && typeId != 2) return "Please choose a group type."
    group.name = name
    group.description = (r.param("description") ?: "").trim()
    group.typeId = typeId
    r.body.optJSONArray("hashtags")?.let { group.hashtags = strings(it) }
    group.websiteUrl = r.param("websiteUrl")?.trim()?.takeIf { it.isNotEmpty() }
    if (r.body.has("accessCode")) group.accessCode = r.param("accessCode")?.trim()?.takeIf { it.isNotEmpty() }
    if (typeId == 1) group.accessCode = null
    return null
}

/** A group as seen by the viewer; the membership fields are absent when the viewer is not a member. */
private fun BackendServer.groupJson(group: Group, viewerId: Long): JSONObject {
    val mine = group.members[viewerId]?.takeIf { !it.isBanned }
    val admin = mine?.isAdmin == true
    return JSONObject().put("group_id", group.id).put("group_type_id", group.typeId)
        .put("group_type", if (group.typeId == 2) "Private" else "Public").put("owner_user_id", group.ownerId)
        .put("group_name", group.name).put("description", group.description).put("website_url", group.websiteUrl)
        .put("hashtags", JSONArray(group.hashtags)).put("access_code", if (admin) group.accessCode else null)
        .put("members_count", group.members.values.count { !it.isBanned })
        .put("hide_availability", mine?.hideAvailability).put("mute_chat_notifications", mine?.muteChatNotifications)
        .put("is_admin", mine?.isAdmin).put("is_join_requested", viewerId in group.joinRequests)
        .put("has_pending_join_requests", admin && group.joinRequests.isNotEmpty())
        .put("has_access_code", group.typeId == 2 && group.accessCode != null)
}
