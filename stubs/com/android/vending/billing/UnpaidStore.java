// Stand-in for the store app's billing service, for a user who paid for nothing.
package com.android.vending.billing;

public class UnpaidStore extends android.os.Binder implements IInAppBillingService {
}
