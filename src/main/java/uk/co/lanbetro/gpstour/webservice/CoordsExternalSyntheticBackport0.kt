/*
 * Declares an empty class with no fields or methods.
 */
package uk.co.lanbetro.gpstour.webservice

class CoordsExternalSyntheticBackport0 {
}
