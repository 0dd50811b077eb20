/*
 * Packs an IntentSenderRequest into an Intent with a fixed action and extra, and wraps the
 * returned result code and Intent into an ActivityResult.
 */
package contract;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

public final class StartIntentSenderContract extends ActivityContract {
    public static final Companion companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Object input) {
        // Bridges the untyped contract method. The input must be an IntentSenderRequest, or the cast throws
        // ClassCastException.
        return createIntent(context, (IntentSenderRequest) input);
    }

    public Intent createIntent(Context context, IntentSenderRequest input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // The request is stored under this extra key, so the receiving side must read it back from
        // the same key, together with the action.
        Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_INTENT_SEN…NT_SENDER_REQUEST, input)");
        return intent;
    }

    /**
     * Holds no state; the constructor taking DefaultConstructorMarker only delegates to the
     * private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // No mapping is applied; resultCode and intent are passed through unchanged.
        return new ActivityResult(resultCode, intent);
    }
}
