package sms;

import android.os.Handler;

/** Makes the SmsReceiver that reports send results to the scheduler's handler. */
public class SmsReceiverFactory {

	public SmsReceiver create(Handler schedulerHandler) {
		return new SmsReceiver(schedulerHandler);
	}
}
