package sms;

/** How often a failed send is retried, and the delay in milliseconds before each retry. */
public final class SmsRetryConfig {

	private final int maxRetries;
	private final long retryDelay;

	public SmsRetryConfig(int maxRetries, long retryDelay) {
		this.maxRetries = maxRetries;
		this.retryDelay = retryDelay;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public long getRetryDelay() {
		return retryDelay;
	}
}
