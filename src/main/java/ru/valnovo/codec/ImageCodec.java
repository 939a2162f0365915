package ru.valnovo.codec;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns image bytes into a Base64 string, so a picture can travel as text.
 */
public final class ImageCodec {
	public static String encode(byte[] data) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Base64OutputStream base64 = new Base64OutputStream(out, Base64.NO_WRAP);
		base64.write(data);
		base64.close();
		return out.toString("US-ASCII");
	}

	/**
	 * The same encoding in one call, for when the stream fails.
	 */
	public static String encodeFallback(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
