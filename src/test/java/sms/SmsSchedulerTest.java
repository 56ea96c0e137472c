/*
 * Drives SmsScheduler on Robolectric's main looper, whose clock advances only through idleFor, and
 * watches Robolectric's SmsManager for what was sent. Each test enqueues one message, fires its
 * SMS_SENT PendingIntent by hand with a result code, and reads the codes the scheduler posts to
 * the callback handler. With a retry config of (2, 5000), the tests expect a failed send to be
 * sent again 5000 ms later, twice, and only then code 303. A send that throws reports 307, and a
 * success reports nothing.
 */
package sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class SmsSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> codes = new ArrayList<>();
    private final Handler callback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            codes.add(msg.what);
        }
    };
    private final SmsScheduler scheduler =
            new SmsScheduler(app, Looper.getMainLooper(), new SmsRetryConfig(2, 5000), new SmsReceiverFactory(), callback);
    private final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());

    /**
     * Runs all main-looper work due within ms and returns the latest send, so comparing instances
     * tells whether a new send happened.
     */
    private TextSmsParams idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return smsManager.getLastSentTextMessageParams();
    }

    @Test
    public void sendSucceeds() throws Exception {
        scheduler.enqueue("hello", "5554", "");
        TextSmsParams sent = idleFor(0);
        assertEquals("5554", sent.getDestinationAddress());
        assertEquals("hello", sent.getText());
        assertEquals("SMS_SENT", shadowOf(sent.getSentIntent()).getSavedIntent().getAction());
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        // The same params a minute later mean the success caused no resend.
        assertSame(sent, idleFor(60000));
        assertEquals(Arrays.asList(), codes);
        scheduler.unregister();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("SMS_SENT")));
    }

    @Test
    public void failedSendIsRetriedThenReports303() throws Exception {
        scheduler.enqueue("hello", "5554", null);
        TextSmsParams last = idleFor(0);
        for (int retry = 0; retry < 2; retry++) {
            last.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
            // No resend at 4000 ms but one by 5000 ms pins the retry delay to the configured 5000.
            assertSame(last, idleFor(4000));
            TextSmsParams next = idleFor(1000);
            assertNotSame(last, next);
            last = next;
        }
        assertEquals(Arrays.asList(), codes);
        last.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        assertSame(last, idleFor(60000));
        assertEquals(Arrays.asList(303), codes);
    }

    @Test
    public void sendThatThrowsReports307() {
        scheduler.enqueue("hello", "", null); // SmsManager refuses an empty number
        TextSmsParams sent = idleFor(60000);
        assertTrue(sent == null || !sent.getDestinationAddress().isEmpty());
        assertEquals(Arrays.asList(307), codes);
    }
}
