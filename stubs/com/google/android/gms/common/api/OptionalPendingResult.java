// Stand-in for Google Play services' OptionalPendingResult: a PendingResult whose result may be
// read at once; the stand-in's results are always done.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
