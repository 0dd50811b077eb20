/*
 * Declares a typed activity contract: it builds the launch Intent from an input, can optionally
 * answer synchronously without launching, and turns the returned result code and Intent into an
 * output.
 */
package contract;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityContract
{

    public abstract Intent createIntent(Context context, Object input);

    /**
     * Throws if context is null and otherwise always returns null, so callers go on to launch the
     * Intent.
     */
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);

    public  static abstract class SynchronousResult
    {
        public abstract Object getValue();
    }
}
