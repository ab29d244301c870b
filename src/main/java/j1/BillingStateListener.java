package j1;

import com.android.billingclient.api.BillingClientStateListener;

/** Told when the connection to the billing service is set up or lost. */
public interface BillingStateListener extends BillingClientStateListener {
}
