package contract;

import E0.i_2;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityContract
{

    public abstract Intent createIntent(Context context, Object input);

    /**
     * Default means no synchronous result. The context is still checked first, even though it is
     * otherwise unused.
     */
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        i_2.e(context, "context");
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);

    public  static abstract class SynchronousResult
    {
        public abstract Object getValue();
    }
}
