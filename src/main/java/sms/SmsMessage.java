package sms;

/**
 * One queued SMS: text, number, service centre (empty or null for the default) and the retries
 * made so far.
 */
public final class SmsMessage {

	private final String message;
	private final String recipient;
	private final String serviceCenter;
	private int attempts;

	public SmsMessage(String message, String recipient, String serviceCenter) {
		this.message = message;
		this.recipient = recipient;
		this.serviceCenter = serviceCenter;
	}

	public String getMessage() {
		return message;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getServiceCenter() {
		return serviceCenter;
	}

	public int getAttempts() {
		return attempts;
	}

	public void incrementAttempts() {
		attempts++;
	}
}
