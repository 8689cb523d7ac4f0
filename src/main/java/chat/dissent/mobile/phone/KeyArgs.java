/*
 * Carries an account and a service, both required, and an optional value as Tauri command
 * arguments. The getters for account and service throw an uninitialized-property error while their
 * field is null, but getValue just returns null.
 */
package chat.dissent.mobile.phone;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class KeyArgs {
    /**
     * Public and unguarded, so a direct write can store null, which getAccount then reports as
     * uninitialized.
     */
    public String account;
    public String service;
    private String value;

    public final String getAccount() {
        String account = this.account;
        if (account != null) {
            return account;
        }
        // throwUninitializedPropertyAccessException throws, so the throw null after it is never
        // reached and only ends the method without a return value.
        Intrinsics.throwUninitializedPropertyAccessException("account");
        throw null;
    }

    public final String getService() {
        String service = this.service;
        if (service != null) {
            return service;
        }
        Intrinsics.throwUninitializedPropertyAccessException("service");
        throw null;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setAccount(String account) {
        Intrinsics.checkNotNullParameter(account, "<set-?>");
        this.account = account;
    }

    public final void setService(String service) {
        Intrinsics.checkNotNullParameter(service, "<set-?>");
        this.service = service;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
