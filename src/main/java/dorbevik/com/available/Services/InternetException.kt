package dorbevik.com.available.Services

// Inherits from Exception so it can be thrown like an expection.
class InternetException(message: String) : Exception(message)
