/*
 * Serves files from the app's save directory over HTTP. serve maps the request path onto
 * SavePathManager's save path and answers 404 if the file is missing or resolves outside that
 * directory. Otherwise it picks a MIME type from the URI and hands off to getFullResponse, or to
 * getPartialResponse when a range header is present, which streams only the requested bytes with
 * status 206. Both helpers return error responses instead of throwing.
 */
package de.selnoro.freiwerkelearning.httpserver;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import de.selnoro.freiwerkelearning.R;
import de.selnoro.freiwerkelearning.datamanager.SavePathManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import static android.content.ContentValues.TAG;

/**
 *
 * HTTP-Webserver, basierend auf NanoHTTPD,
 */
public class HTTPDServer extends NanoHTTPD {

    private static final Logger LOG = Logger.getLogger(HTTPDServer.class.getName());
    private Context context;

    /**
     * While false, both response helpers take the fixed-length branch even when the request
     * carried a chunked header.
     */
    private static final boolean ACTIVATE_CHUNKED_TRANSFER_ENCODING = false;
    private static final boolean ENABLE_ETAG_SUPPORT = false;

    public HTTPDServer(Context context, int mPort) {
        super(mPort);
        this.context = context;
    }

    public static final String
            MIME_PLAINTEXT = "text/plain",
            MIME_HTML = "text/html",
            MIME_JS = "application/javascript",
            MIME_CSS = "text/css",
            MIME_PNG = "image/png",
            MIME_SWF = "application/x-shockwave-flash",
            MIME_MP4 = "video/mp4",
            MIME_AUDIO_MPEG = "audio/mpeg",
            MIME_AUDIO_OGG = "audio/ogg",
            MIME_FONT_WOFF2 = "font/woff2",
            MIME_IMAGE_GIF = "image/gif",
            MIME_XML = "text/xml",
            MIME_JSON = "application/json",
            MIME_DEFAULT_BINARY = "application/octet-stream";

    /**
     * Runs for every request and always returns a response with gzip turned off.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String mimeType = "";
        Map<String, String> headers = session.getHeaders();
        String uri = session.getUri();

        SavePathManager savePathManager = new SavePathManager(context);
        // The save location is checked on every request before getSavePath is read.
        savePathManager.checkSaveLocation();

        // Dropping the leading slash joins the paths, e.g. "/course/index.html" becomes savePath +
        // "/course/index.html"; Uri.getPath then keeps only the path component.
        String filepathNameURI = SavePathManager.getSavePath() + "/" + uri.substring(1);
        String filepathName = Uri.parse(filepathNameURI).getPath();

        Response response;

        File requestedFile = new File(filepathName);
        String basePath = Uri.parse(SavePathManager.getSavePath()).getPath();
        File baseDir = new File(basePath != null ? basePath : "");

        // Canonical resolution in isInsideBase sends paths that climb out of the save directory,
        // e.g. through "..", to the 404 branch.
        if (requestedFile.exists() && isInsideBase(baseDir, requestedFile)) {

            //mime type schnellbuffer
            if(uri.contains(".html")){
                mimeType = MIME_HTML;
            }else if(uri.contains(".js") && !uri.contains(".json")){
                mimeType = MIME_JS;
            }else if(uri.contains(".css")){
                mimeType = MIME_CSS;
            }else if(uri.contains(".png")){
                mimeType = MIME_PNG;
            }else if(uri.contains(".swf")){
                mimeType = MIME_SWF;
            }else if(uri.contains(".mp4")){
                mimeType = MIME_MP4;
            }else if(uri.contains(".mp3")){
                mimeType = MIME_AUDIO_MPEG;
            }else if(uri.contains(".ogg")){
                mimeType = MIME_AUDIO_OGG;
            }else if(uri.contains(".woff2")){
                mimeType = MIME_FONT_WOFF2;
            }else if(uri.contains(".gif")){
                mimeType = MIME_IMAGE_GIF;
            }else if(uri.contains(".json")){
                mimeType = MIME_JSON;
            }else{
                mimeType = getMimeTypeForFile(filepathName);
            }

            String range = null;
            String etag = "";
            boolean chunked = false;

            Log.d(TAG, "Request headers:");
            // Header names are compared in lower case, as NanoHTTPD stores them.
            for (String key : headers.keySet()) {

                Log.d(TAG, "HTTP " + " " + key + ":" + headers.get(key));
                if ("range".equals(key)) {
                    range = headers.get(key);
                }
                if ("chunked".equals(key)) {
                    chunked = true;
                }
                if ("if-none-match".equals(key)) {
                    etag = headers.get(key);
                }

            }

            // Hex hashCode of the path, modification time and length joined as one string.
            String fileEtag = Integer.toHexString((requestedFile.getAbsolutePath() +
                    requestedFile.lastModified() + "" + requestedFile.length()).hashCode());

            if (range == null) {
                response = getFullResponse(mimeType, filepathName, chunked);
            }
            else {
                response = getPartialResponse(mimeType, range, filepathName, chunked);
            }
        }
        else {
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Die Datei wurde nicht gefunden!");
        }

        // Keeps the sent bytes equal to the content-length and Content-Range values set by the
        // helpers.
        response.setGzipEncoding(false);

        return response;
    }

    /**
     * AlertDialog must be shown from the UI thread with a context able to host a window; the empty
     * OK handler just lets the dialog close.
     */
    public void showReadFileFailedAlert(String errorDetails) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_default_title);
        builder.setMessage(errorDetails);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Accepts digits with an optional decimal part: "12" and "3.5" match, "-1" and ".5" do not.
     */
    private boolean isNumber(String text) {
        return text.matches("\\d+(?:\\.\\d+)?");
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator to the prefix stops
     * "/save2/x" passing for base "/save". An IOException counts as outside.
     */
    private static boolean isInsideBase(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the whole file with status 200; a file that cannot be opened yields a 500 plain-text
     * response.
     */
    private Response getFullResponse(String mimeType, String file, boolean chunked) {

        Response result;

        File localFile = new File(file);
        long fileLen = localFile.length();

        Log.d(TAG, "HTTPD: Load File (" + (ACTIVATE_CHUNKED_TRANSFER_ENCODING && chunked ? "chunked"
                : "fixed length: " + fileLen)
                + "):" + file);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            if (ACTIVATE_CHUNKED_TRANSFER_ENCODING && chunked) {
                result = newChunkedResponse(Response.Status.OK, mimeType, fis);
                result.addHeader("content-length", fileLen + "");
            } else {
                result = newFixedLengthResponse(Response.Status.OK, mimeType, fis, fileLen);
                result.addHeader("content-length", fileLen + "");
            }
        } catch (Exception ioe) {
            result = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
                    "Fehler beim lesen der Datei");
        }
        if (result == null) {
            result = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
                    "Fehler beim lesen der Datei");
        }
        return result;
    }

    /**
     * Returns the duration in seconds formatted with %f in Locale.US, so the decimal mark is a
     * point, e.g. 83500 ms gives "83.500000". It returns "N/A" on any failure, including missing
     * duration metadata, where parseLong(null) throws. The retriever is released in every case.
     */
    public static String getMediaDurationInSecAsString(
            String localFilePath,
            Context context) {

        String durationInSeksAsString = "N/A";
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {

            File file = new File(localFilePath);

            mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file));
            String durationInMilliSeks = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // duration in milliseconds
            long timeInMillisec = Long.parseLong(durationInMilliSeks);
            double timeInSeconds = timeInMillisec / 1000.0;

            durationInSeksAsString = String.format(Locale.US,"%f", timeInSeconds);

        } catch(Exception e) {
            Log.d(TAG, "Cant Read Metadata from: " + localFilePath + " Error: " + e.getLocalizedMessage());
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                Log.d(TAG, "Cant release MediaMetadataRetriever: " + e.getLocalizedMessage());
            }
        }

        return durationInSeksAsString;
    }


    /**
     * Expects the header to start with "bytes=" and handles one range only.
     */
    private Response getPartialResponse(String mimeType, String rangeHeader, String file, boolean chunked) {

        Response result;

        File localFile = new File(file);
        String rangeValue = rangeHeader.trim().substring("bytes=".length());
        long fileLen = localFile.length();

        Log.d(TAG, "HTTPD: Load File (range with " + (ACTIVATE_CHUNKED_TRANSFER_ENCODING && chunked
                ? "chunked" : "filelength: " + fileLen)
                + "):" + file);

        long start, end;

        if (rangeValue.startsWith("-")) {
            end = fileLen - 1;
            // E.g. fileLen 1000 and "bytes=-100" give start 900, end 999.
            start = fileLen - Long.parseLong(rangeValue.substring("-".length()));
        } else {
            // E.g. "500-999" gives start 500 and end 999; "500-" splits to one element and takes
            // the open-range branch.
            String[] range = rangeValue.split("-");
            start = Long.parseLong(range[0]);
            if (range.length > 1)
                end = Long.parseLong(range[1]);
            else {
                // open range: serve at most 1 MiB from start
                if (start + (1024 * 1024) > fileLen - 1)
                    end = fileLen - 1;
                else
                    end = start + (1024 * 1024);
            }
        }

        // Clamps an end past the file, e.g. "bytes=0-5000" on a 1000-byte file ends at 999.
        if (end > fileLen - 1)
            end = fileLen - 1;

        Log.d(TAG, "HTTPD: Load File (range: bytes " + start + "-" + end + "/" + fileLen
                + "):" + file);

        // E.g. "bytes=2000-" on a 1000-byte file gives start 2000 and end 999, which falls through
        // to 416 with an empty body.
        if (start <= end) {
            long contentLen = end - start + 1;
            FileInputStream fis = null;
            try {
                // Reports the range length as the available byte count instead of the rest of the
                // file.
                fis = new FileInputStream(file) {
                    @Override
                    public int available() throws IOException {
                        return (int)contentLen;
                    }
                };
                // After the skip, the fixed-length response sends exactly contentLen bytes from
                // start, e.g. 1048577 for "bytes=0-" on a 10 MB file.
                if (start != 0) fis.skip(start);

                if (ACTIVATE_CHUNKED_TRANSFER_ENCODING && chunked) {
                    result = newChunkedResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis);
                    result.addHeader("content-length", "" + contentLen);
                }
                else {
                    result = newFixedLengthResponse(
                            Response.Status.PARTIAL_CONTENT, mimeType, fis, contentLen
                    );
                    result.addHeader("content-length", contentLen + "");
                    result.setKeepAlive(false);
                }
                // Tells the client which slice of how many bytes it got, and that byte ranges are
                // accepted.
                result.addHeader(
                        "Content-Range",
                        "bytes " + start + "-" + end + "/" + fileLen
                );
                result.addHeader("Accept-Ranges", "bytes");
            } catch (Exception ioe) {
                Log.d(TAG, "HTTPD ERROR: " + ioe.getLocalizedMessage());
                // Any failure while opening or skipping answers 416 with the raw range header as
                // the body.
                result = newFixedLengthResponse(
                        Response.Status.RANGE_NOT_SATISFIABLE,
                        mimeType,
                        rangeHeader
                );
            }
        } else {
            Log.d(TAG, "HTTPD RANGE_NOT_SATISFIABLE");
            result = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, mimeType, "");
        }
        if (result == null) {
            Log.d(TAG, "HTTPD INTERNAL_ERROR");
            result = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "");
        }
        return result;
    }
}
