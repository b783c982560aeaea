/*
 * Extends HttpMime's MultipartEntity so that writing the body reports upload progress. writeTo
 * wraps the destination in a CountingOutputStream, which forwards each write unchanged and passes
 * the running byte total to the ProgressListener given at construction.
 */
package com.solronex.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MultiPartEntityWithProgress  extends MultipartEntity {

    /**
     * Must be non-null: CountingOutputStream calls it on every write without a check.
     */
    private final ProgressListener listener;

    public MultiPartEntityWithProgress(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public MultiPartEntityWithProgress(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public MultiPartEntityWithProgress(HttpMultipartMode mode, final String boundary, 
    																   final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter is made on every writeTo call, so if the entity is written again the count
        // restarts at zero.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        /**
         * Receives the cumulative total written so far, not the size of the last chunk.
         */
        void transferred(long num);
    }

    /**
     * Reports the running count of written bytes to the listener.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Overriding the array form passes whole chunks through instead of FilterOutputStream's
         * byte-at-a-time default. Writes of 100 then 50 bytes report 100 and then 150.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        /**
         * Single-byte writes add one to the total and report it right away.
         */
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
  }
}
