// Part of the backend stand-in (see BackendServer.kt): the endpoints of groups.
package backend

fun BackendServer.installGroupsRoutes() {
}
