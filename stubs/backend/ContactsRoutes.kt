// Part of the backend stand-in (see BackendServer.kt): the endpoints of contacts and friend requests.
package backend

fun BackendServer.installContactsRoutes() {
}
