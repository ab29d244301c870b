package j1;

import com.android.billingclient.api.PurchasesUpdatedListener;

/** Told of the end of a purchase flow, with what was bought. */
public interface PurchaseListener extends PurchasesUpdatedListener {
}
