/*
 * Queues outgoing SMS messages through a Handler on the given Looper and reports failures to a
 * callback Handler. enqueue posts code 0, which is reposted as 3 to send through the receiver.
 * Code 1 retries after a delay until the configured maximum, then posts 2. Code 2 and any unknown
 * code report 303, and an exception reports 307. The constructor registers the receiver for
 * "SMS_SENT" broadcasts, which unregister() undoes. The Context is held weakly, so once it is
 * gone, messages are only logged and dropped.
 */
package sms;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import util.Logger;

public final class SmsScheduler {
	
	private SchedulerHandler handler;
    private SmsReceiver receiver;    
	private WeakReference<Context> contextRef;
	private SmsRetryConfig config;
	private Handler callback;

	public SmsScheduler(Context context, Looper looper, SmsRetryConfig retryConfig, SmsReceiverFactory receiverFactory, Handler callback) {
		handler = new SchedulerHandler(looper);
    	receiver = receiverFactory.create(handler);
    	contextRef = new WeakReference<Context>(context);
		config = retryConfig;
		this.callback = callback;

        context.registerReceiver(receiver.getReceiver(), new IntentFilter("SMS_SENT"));
    }
	
	public final void enqueue(String message, String recipient, String serviceCenter) {
		SmsMessage sms = new SmsMessage(message, recipient, serviceCenter);
		handler.obtainMessage(0, sms).sendToTarget();
	}
	
	public final void unregister() {
		Context context = contextRef.get();
		
		if (context != null && receiver != null && receiver.getReceiver() != null) {
			context.unregisterReceiver(receiver.getReceiver());
		}
	}
	
    private final class SchedulerHandler extends Handler {
		
		private SmsScheduler outer;

		public SchedulerHandler(Looper looper) {
			super(looper);
			outer = SmsScheduler.this;
		}
		
		@Override
		public final void handleMessage(Message msg) {
			try {
				Context context = outer.contextRef.get();
				
				if (context == null) {
					Logger.log("SMS Scheduler", "Messaging Context does not exist, this means we are probably done with the activity.");
				} else {
					SmsMessage smsMessage = (SmsMessage) msg.obj;
					
					switch (msg.what) {
					case 0:
						Logger.log("SMS Scheduler", "Sending Initial Message");
						outer.handler.obtainMessage(3, smsMessage).sendToTarget();
						break;
					case 1:						
						Logger.log("SMS Scheduler", "Attempting Retry Message [" + smsMessage.getAttempts() + "]");

						// With a maximum of 3, retries run at attempt counts 0, 1 and 2, each
						// incremented before the delayed resend. At 3, code 2 ends the retries and
						// reports 303.
						if (smsMessage.getAttempts() >= outer.config.getMaxRetries()) {
							outer.handler.obtainMessage(2).sendToTarget();
						} else {
							smsMessage.incrementAttempts();
							outer.handler.sendMessageDelayed(outer.handler.obtainMessage(3, smsMessage), outer.config.getRetryDelay());	
						}
						break;
					case 3:
						outer.receiver.send(context, smsMessage);
						break;
					default:
						Logger.log("SMS Scheduler", "Error Sending SMS Message");
						
						outer.callback.obtainMessage(303).sendToTarget();
						break;
					}
				}
			} catch (Exception e) {
				Log.e("SMS Scheduler", "Uncaught Exception", e);
				
				// Without a callback, the failure is only logged.
				if (outer.callback != null) {
					outer.callback.obtainMessage(307).sendToTarget();
				}
			}
		}
	}
}
