package sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import util.Logger;

/**
 * Sends through SmsManager with an "SMS_SENT" sent-intent. Each send gets its own id, so the
 * result finds its message; a failed send posts what 1 (retry) with the message to the
 * scheduler, a sent one posts nothing.
 */
public class SmsReceiver {

	private final Handler schedulerHandler;
	private final Map<Integer, SmsMessage> sending = new ConcurrentHashMap<Integer, SmsMessage>();
	private final AtomicInteger lastId = new AtomicInteger();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SmsMessage sms = sending.remove(intent.getIntExtra("id", 0));
			if (sms == null) {
				return;
			}
			if (getResultCode() == Activity.RESULT_OK) {
				Logger.log("SMS Receiver", "SMS sent");
			} else {
				Logger.log("SMS Receiver", "SMS failed [" + getResultCode() + "]");
				schedulerHandler.obtainMessage(1, sms).sendToTarget();
			}
		}
	};

	public SmsReceiver(Handler schedulerHandler) {
		this.schedulerHandler = schedulerHandler;
	}

	/** The same instance every time: the scheduler registers and unregisters it. */
	public BroadcastReceiver getReceiver() {
		return receiver;
	}

	public void send(Context context, SmsMessage sms) {
		int id = lastId.incrementAndGet();
		sending.put(id, sms);
		Intent intent = new Intent("SMS_SENT").setPackage(context.getPackageName()).putExtra("id", id);
		PendingIntent sent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
		String center = sms.getServiceCenter();
		SmsManager.getDefault().sendTextMessage(sms.getRecipient(), center == null || center.length() == 0 ? null : center,
				sms.getMessage(), sent, null);
	}
}
