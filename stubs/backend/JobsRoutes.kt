// Part of the backend stand-in (see BackendServer.kt): the endpoints of the jobs board.
package backend

fun BackendServer.installJobsRoutes() {
}
