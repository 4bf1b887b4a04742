package uk.co.lanbetro.gpstour.webservice

// Model returned from the server when the API key is authorised
data class TokenResponse(val token: String)
