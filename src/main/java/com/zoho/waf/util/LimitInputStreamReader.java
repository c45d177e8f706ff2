/*
 * Copies an input stream into an output stream in 8192-byte chunks and counts the bytes copied,
 * throwing an IOException with a fixed message once the running total passes the limit; read
 * closes both streams when it ends.
 */
package com.zoho.waf.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LimitInputStreamReader {
    
    private static final String LIMIT_EXCEEDED = "INPUT_STREAM_LENGTH_LIMIT_EXCEEDED";
    private InputStream stream;
    private OutputStream out;
    /**
     * -1 turns the check off; any other value is the largest total allowed, because
     * isLimitExceeded tests length > limit.
     */
    private long limit = -1L;
    private long length = 0L;

    public LimitInputStreamReader(InputStream is, OutputStream out, long limit) {
        this.stream = is;
        this.out = out;
        this.limit = limit;
    }

    public void read() throws IOException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(this.stream);
            byte[] buf = new byte[8192];
            int len = -1;
            while ((len = in.read(buf)) > 0) {
                this.out.write(buf, 0, len);
                length += len;
                // The check runs after the chunk is written, so on failure the output already
                // holds the bytes past the limit; e.g. with limit 10000 and reads of 8192 then
                // 3808 bytes, all 12000 are written before the throw.
                if (isLimitExceeded()) {
                    throw new IOException(LIMIT_EXCEEDED);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (this.out != null) {
                this.out.close();
            }
        }
    }

    private boolean isLimitExceeded() {
        if (limit != -1 && length > limit) {
            return true;
        }
        return false;
    }

    public long getLength() {
        return length;
    }

    public OutputStream getOutput() {
        return out;
    }

}
