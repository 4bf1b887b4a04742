package uk.co.lanbetro.gpstour.utils

import java.io.File
import java.nio.charset.Charset

object FileReader {
	
	/**
	 * Decodes with the platform default charset and reads the whole file into memory.
	 */
	fun readFile(file : File) : String {
		// Set the encoding
		val encoding = Charset.defaultCharset()
		// Read the text from the file
		return file.readText(encoding)
	}
}
