/*
 * Checked exception extending IOException, so any catch of IOException also takes it; each
 * constructor hands its message and cause straight to the parent.
 */
package cn.nornerio.common.exception;

import java.io.IOException;

public class URLConnectionFailureException extends IOException {
    private static final long serialVersionUID = -5899631979662570824L;

    public URLConnectionFailureException() {

    }

    public URLConnectionFailureException(String msg) {
        super(msg);
    }

    public URLConnectionFailureException(Throwable ex) {
        super(ex);
    }

    public URLConnectionFailureException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
