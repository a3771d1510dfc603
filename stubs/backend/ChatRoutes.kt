// Part of the backend stand-in (see BackendServer.kt): the endpoints of chat, the assistant and notifications.
package backend

fun BackendServer.installChatRoutes() {
}
