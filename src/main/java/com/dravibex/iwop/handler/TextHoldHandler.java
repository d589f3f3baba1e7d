/*
 * Loads a named asset through the Context's asset manager and returns all of it decoded as UTF-8;
 * a failure to open or read gives null instead of an exception.
 */
package com.dravibex.iwop.handler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text files shipped in the app's assets.
 */
public class TextHoldHandler {
    private Context mContext;

    public TextHoldHandler(Context context) {
        mContext = context;
    }

    /**
     * Returns the whole asset as UTF-8 text, or null when it cannot be read.
     */
    public String getStringFromAssets(String fileName) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads 4096-byte chunks until read returns -1 at end of stream, so an asset of any
            // size is gathered whole before it is decoded.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
