/*
 * Pins down StartIntentSenderContract and the two result exceptions under Robolectric, so that
 * PendingIntent, Intent and Status are real objects.
 */
package contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import results.MissingFeatureException;
import results.StatusException;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void intentSenderRequestTravelsUnderItsActionAndComesBackUnread() {
        Context context = RuntimeEnvironment.getApplication();
        IntentSenderRequest request = new IntentSenderRequest.Builder(PendingIntent.getActivity(
                context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)).build();
        StartIntentSenderContract contract = new StartIntentSenderContract();

        // The request travels as a parcelable extra under the androidx action and extra keys, and
        // it equals the original when read back.
        Intent intent = contract.createIntent(context, (Object) request);
        assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", intent.getAction());
        assertEquals(request, intent.getParcelableExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"));

        Intent returned = new Intent("anything");
        // parseResult keeps the code and the very Intent it was given without reading it, so any
        // action passes through.
        ActivityResult result = contract.parseResult(Activity.RESULT_OK, returned);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertSame(returned, result.getData());

        // With a null context getSynchronousResult throws NullPointerException rather than
        // returning a value.
        assertThrows(NullPointerException.class, () -> contract.getSynchronousResult(null, request));
    }

    @Test
    public void resultExceptionsCarryTheirCause() {
        Feature feature = new Feature("shred", 2);
        // The message is "Missing " followed by the feature's string form, and a null feature
        // gives "Missing null" rather than an exception.
        assertEquals("Missing " + feature, new MissingFeatureException(feature).getMessage());
        assertEquals("Missing null", new MissingFeatureException(null).getMessage());

        Status status = new Status(8, "busy");
        // getStatus returns the same Status instance the exception was built with.
        assertSame(status, new StatusException(status).getStatus());
    }
}
