package contract;

import E0.e_2;
import E0.i_2;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.a_2;
import androidx.activity.result.d_2;

public final class StartIntentSenderContract extends ActivityContract {
    public static final Companion companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Object input) {
        // Bridges the untyped contract method. The input must be a d_2, or the cast throws
        // ClassCastException.
        return createIntent(context, (d_2) input);
    }

    public Intent createIntent(Context context, d_2 input) {
        i_2.e(context, "context");
        i_2.e(input, "input");
        // The request travels as a single extra on an intent whose action names an intent-sender
        // request.
        Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
        i_2.d(intent, "Intent(ACTION_INTENT_SEN…NT_SENDER_REQUEST, input)");
        return intent;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(e_2 marker) {
            this();
        }
    }

    @Override
    public a_2 parseResult(int i, Intent intent) {
        // Hands back the raw result code and returned intent without inspecting either.
        return new a_2(i, intent);
    }
}
