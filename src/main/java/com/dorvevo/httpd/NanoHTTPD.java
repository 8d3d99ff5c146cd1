package com.dorvevo.httpd;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The local page server the browser reads books from. A URI under /android_asset/ is read from
 * the app's assets; any other URI is a file's absolute path. The server starts in the
 * constructor, which throws IOException when the port cannot be bound.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    private static final String ASSET_PREFIX = "/android_asset/";
    private final Context context;

    public NanoHTTPD(int port, Context context) throws IOException {
        super(port);
        this.context = context;
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            InputStream in;
            if (uri.startsWith(ASSET_PREFIX)) {
                in = context.getAssets().open(uri.substring(ASSET_PREFIX.length()));
            } else {
                in = new FileInputStream(new File(uri));
            }
            return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(uri), in);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found: " + uri);
        }
    }
}
