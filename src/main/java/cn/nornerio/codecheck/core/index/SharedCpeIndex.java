/*
 * Single process-wide CpeIndex; instance() returns that same object, so open and close adjust one
 * shared reference count.
 */
package cn.nornerio.codecheck.core.index;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class SharedCpeIndex extends CpeIndex {
    private static final SharedCpeIndex INSTANCE = new SharedCpeIndex();

    private SharedCpeIndex() {}

    public static SharedCpeIndex getInstance() {
        return INSTANCE;
    }

    @Override
    protected final CpeIndex instance() {
        return INSTANCE;
    }
}
