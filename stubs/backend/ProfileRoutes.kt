// Part of the backend stand-in (see BackendServer.kt): the endpoints of sign-in, sign-up, profile, settings, countries, invitations.
package backend

fun BackendServer.installProfileRoutes() {
}
