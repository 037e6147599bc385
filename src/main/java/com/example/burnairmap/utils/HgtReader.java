/*
 * Looks up terrain height at a coordinate from elevation tiles bundled as raw resources.
 * getElevationFromHgt picks the tile from the floored latitude and longitude and copies that
 * resource into the app's files directory. It then reads the whole file into a big-endian short
 * buffer and returns the nearest grid sample. The copy is deleted afterwards, so each lookup
 * repeats it. Failures show a toast and yield NaN, and a missing tile resource also turns off
 * Utils.autoDetectionEnabled.
 */
package com.example.burnairmap.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class HgtReader {
    private static final int HGT_ROW_LENGTH = 1201;// # of elevation values per line
    private static final int HGT_VOID = -32768;// magic number which indicates 'void data' in HGT file
    private static final String HGT_EXT = ".hgt";
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int HGT_RES = 3;  // resolution in seconds of each data point

    public static double getElevationFromHgt(double latitude, double longitude, Context context) {
        // A tile is named by its south-west corner, so 46.9 selects tile 46 and -33.5 tile s34.
        String hgtFileName = getHgtFileName((int) Math.floor(latitude), (int) Math.floor(longitude));
        File file = null;
        try {
            file = copyRawHgtToFile(hgtFileName, context);
            // Check if file exists
            if (!file.exists()) {
                Toast.makeText(context, hgtFileName + " can't be found", Toast.LENGTH_SHORT).show();
                return Double.NaN;
            }
            ShortBuffer sb = readHgtFile(file.getPath());
            return readElevation(latitude, longitude, sb);
        } catch (Exception e) {
            Toast.makeText(context, "Get elevation from " + hgtFileName + " failed" + e.getMessage(), Toast.LENGTH_SHORT).show();
            // With no matching raw resource, getIdentifier returns 0 and openRawResource throws
            // Resources.NotFoundException. Only that case disables auto-detection; other errors
            // just return NaN.
            if (e instanceof  Resources.NotFoundException) {
                Utils.autoDetectionEnabled = false;
            }
            return Double.NaN;
        } finally {
            // file is null only when the copy itself threw; otherwise the copied tile is removed
            // after both success and failure.
            if (file != null) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static double readElevation(double latitude, double longitude, ShortBuffer sb) {

        if (sb == null) {
            return Double.NaN;
        }

        final double lat = frac(latitude) * SECONDS_PER_MINUTE;
        final double lng = frac(longitude) * SECONDS_PER_MINUTE;
        // Example: latitude 46.5 and longitude 7.25 give 30 and 15 minutes, so rowFromSouth = 600
        // and column = 300. Then offset = (1201 - 600 - 1) * 1201 + 300 = 720900, since rows are
        // stored starting from the north edge.
        final int rowFromSouth = (int) Math.round(lat * SECONDS_PER_MINUTE / HGT_RES);
        final int offset = ((HGT_ROW_LENGTH - rowFromSouth - 1) * HGT_ROW_LENGTH + (int) Math.round(lng * SECONDS_PER_MINUTE / HGT_RES));

        // The offset cannot be negative because rowFromSouth is at most 1200, so this only catches
        // a tile holding fewer samples than the index.
        if (offset < sb.limit()) {
            final short ele = sb.get(offset);
            if (ele == HGT_VOID) {
                return Double.NaN;
            } else {
                return ele;
            }
        } else {
            return Double.NaN;
        }
    }

    private static ShortBuffer readHgtFile(String filepath) throws Exception {
        try (FileInputStream fis = new FileInputStream(filepath); FileChannel fc = fis.getChannel()) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect((int) fc.size());
            while (byteBuffer.remaining() > 0) {
                fc.read(byteBuffer);
            }
            ((Buffer) byteBuffer).flip();
            return byteBuffer.order(ByteOrder.BIG_ENDIAN).asShortBuffer();
        }
    }

    private static String getHgtFileName(int lat, int lng) {
        String latPref = lat < 0 ? "S" : "N";
        String lonPref = lng < 0 ? "W" : "E";
        // Locale.GERMAN keeps the digits ASCII, and lowercasing matches Android's lowercase
        // resource names; for example, 46 and 7 give n46e007.
        return String.format(Locale.GERMAN, "%s%02d%s%03d", latPref, Math.abs(lat), lonPref, Math.abs(lng)).toLowerCase();
    }

    private static File copyRawHgtToFile(String hgtFilename, Context context) throws Exception {
        int hgtFileRawDataId = context.getResources().getIdentifier(hgtFilename, "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(hgtFileRawDataId)) {
            final File cacheFile = new File(context.getFilesDir() + File.separator, hgtFilename + HGT_EXT);
            try (OutputStream out = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            return cacheFile;
        }
    }

    private static double frac(double d) {
        return d - Math.floor(d);
    }
}
