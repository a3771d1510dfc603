// Part of the backend stand-in (see BackendServer.kt): the endpoints of availability, colleagues and bookings.
package backend

fun BackendServer.installBookingsRoutes() {
}
