package uk.co.lanbetro.gpstour.webservice

// Model returned from the server to show all the trails, pages and places
data class BundlesDataResponse(val data : BundlesResponse)
