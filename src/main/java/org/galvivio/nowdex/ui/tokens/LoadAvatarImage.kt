package org.galvivio.nowdex.ui.tokens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the image at [address] over HTTP(S) with a 15 second connect/read timeout and
 * decodes it. Returns null when an I/O error occurs or the response cannot be decoded into
 * a bitmap.
 */
internal suspend fun loadAvatarImage(address: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        try {
            val connection = URL(address).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            try {
                // decodeStream returns null for data it cannot decode, so a null bitmap gives a
                // null result.
                val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                bitmap?.asImageBitmap()
            } finally {
                // Runs even when decoding throws, so the connection is released on every path.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // MalformedURLException is an IOException, so an invalid address also returns null.
            null
        }
    }
