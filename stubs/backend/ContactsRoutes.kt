// Part of the backend stand-in (see BackendServer.kt): the endpoints of contacts and friend requests.
package backend

import org.json.JSONArray
import org.json.JSONObject

fun BackendServer.installContactsRoutes() {
    fun contact(r: Request): User = users[r.long("cid")] ?: throw ApiError(404, "This user could not be found.")
    fun asked(by: Long, to: Long) = friendRequests[by]?.contains(to) == true
    fun contacts(ids: Collection<Long>, viewerId: Long) = JSONArray(ids.mapNotNull { users[it] }.map { contactJson(it, viewerId) })

    route("GET user-contact.json") { r ->
        val me = user(r)
        contacts(friendsOf(me.id), me.id)
    }
    // Suggested people: app users who are not me, not my friends and have not asked me (those are listed as pending):
    // friends of my friends, most mutual friends first; when there are none (e.g. a new user), every such app user.
    route("GET user-contact-add.json") { r ->
        val me = user(r)
        val mine = friendsOf(me.id)
        val candidates = users.keys.filter { it != me.id && it !in mine && !asked(it, me.id) }
        val suggested = candidates.filter { friendsOf(it).any { f -> f in mine } }
            .sortedByDescending { friendsOf(it).count { f -> f in mine } }
        contacts(suggested.ifEmpty { candidates }, me.id)
    }
    route("POST user-contact-add.json") { r ->
        val me = user(r)
        val ids = longs(r.body.optJSONArray("contactUserIds") ?: throw ApiError(400, "Missing parameter contactUserIds."))
        if (ids.any { users[it] == null || it == me.id }) throw ApiError(400, "This user can't be added as a contact.")
        for (id in ids.filter { it !in friendsOf(me.id) }) {
            // They had already asked me: the two requests make us friends
            if (asked(id, me.id)) makeFriends(me.id, id) else friendRequests.getOrPut(me.id) { LinkedHashSet() }.add(id)
        }
        JSONObject()
    }
    route("GET user-pending-contact.json") { r ->
        val me = user(r)
        contacts(friendRequests.keys.filter { asked(it, me.id) }, me.id)
    }
    route("PUT user-pending-contact.json") { r ->
        val me = user(r)
        val by = r.long("requestedByUserId")
        if (!asked(by, me.id)) throw ApiError(400, "This friend request is no longer pending.")
        if (r.required("didAccept").toBoolean()) makeFriends(me.id, by) else friendRequests[by]?.remove(me.id)
        JSONObject()
    }
    route("GET app-users-search.json") { r ->
        val me = user(r)
        val text = r.required("ss").trim().lowercase()
        contacts(users.values.filter {
            it.id != me.id && text.isNotEmpty() &&
                (it.fullname.lowercase().contains(text) || it.email.lowercase().contains(text) || it.phone.contains(text))
        }.map { it.id }, me.id)
    }
    route("GET contact-profile.json") { r ->
        user(r)
        JSONArray().put(userJson(contact(r)))
    }
    route("GET contact-friend-status.json") { r ->
        val me = user(r)
        val other = contact(r).id
        val status = when {
            other in friendsOf(me.id) -> 1
            asked(other, me.id) -> 2
            asked(me.id, other) -> 3
            else -> null
        }
        JSONObject().put("friend_status", status ?: JSONObject.NULL)
    }
    route("GET contact-friends-all.json") { r ->
        val me = user(r)
        contacts(friendsOf(contact(r).id), me.id)
    }
    route("GET contact-friends-mutual.json") { r ->
        val me = user(r)
        contacts(friendsOf(contact(r).id).intersect(friendsOf(me.id)), me.id)
    }
    // Only friends see a contact's availability; for anyone else the calendar stays empty (the profile's calendar
    // asks again on every month scrolled, so an error would pop up each time).
    route("GET contact-date-available.json") { r ->
        val me = user(r)
        val other = contact(r).id
        val month = r.required("fd").take(7)
        if (!r.required("fd").matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) throw ApiError(400, "Invalid parameter fd.")
        if (other !in friendsOf(me.id)) return@route JSONArray()
        JSONArray(availableDates[other].orEmpty().filter { it.startsWith(month) }.sorted())
    }
    route("GET colleague-profile-picture.json") { r ->
        user(r)
        val other = contact(r)
        JSONObject().put("picture_data", userPictures[other.id] ?: JSONObject.NULL).put("user_initials", initials(other))
    }
}
