package uk.co.lanbetro.gpstour.webservice

// Data model for the overall data
data class BundlesResponse(
  val places: List<PagePlaceResponse>,
  val pages: List<PagePlaceResponse>,
  val trails: List<TrailResponse>
)
