package app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class BitmapDownloader {


// Closes the specified stream, logging any failure.
// param closeable The stream to close.

    private void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException ioe) {
                AppUtils.logError("BITMAP", "Could not close stream" + ioe);
            }
        }
    }

// Copies all bytes from the input stream to the output stream.
// throws IOException

    private void copyStream(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[4096];
        int len = 0;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
    }


// Downloads a bitmap from the given URL.
// return Bitmap, or null if it could not be loaded.

    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            final URL urlDecode = new URL(url);
            in = new BufferedInputStream(urlDecode.openStream(), 4096);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new BufferedOutputStream(baos, 4096);
            copyStream(in, out);
            out.flush();
            final byte[] data = baos.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (final IOException e) {
            AppUtils.logError("BITMAP", "Could not load Bitmap from: " + url);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return bitmap;
    }


}
