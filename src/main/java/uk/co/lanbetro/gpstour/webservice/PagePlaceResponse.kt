package uk.co.lanbetro.gpstour.webservice

// Class to handle the data model for pages and places
data class PagePlaceResponse(
	val id: String,
	val name: String,
	val active: Boolean?,
	val tags: List<String>?,
	val content: String,
	val created: String,
	val updated: String,
	val location: Coords?,
	val triggerRadius: Double?
)
