package uk.co.lanbetro.gpstour.utils

import android.content.Context
import java.io.IOException

object AssetReader {

	// The text of an asset, or null where there is none
	@JvmStatic
	fun readFile(context: Context, path: String): String? {
		return try {
			context.assets.open(path).bufferedReader().use { it.readText() }
		} catch (e: IOException) {
			null
		}
	}
}
