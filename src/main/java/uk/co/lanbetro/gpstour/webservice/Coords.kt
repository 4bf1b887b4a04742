package uk.co.lanbetro.gpstour.webservice

// Return the coords in double
data class Coords(
  val lat: Double,
  val lng: Double
)
