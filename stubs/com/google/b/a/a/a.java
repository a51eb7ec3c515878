// Stand-in for the Play Games sign-in helper (not served by any registry reached here). Signing in
// needs no account: signIn signs this process in, d() signs it out, and the state outlives one helper.
// Each helper's api client stands for a player of its own.
package com.google.b.a.a;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class a {
    private static boolean signedIn;
    private final GoogleApiClient apiClient;
    private a_2 listener;

    /** Told how a sign-in attempt ended: a() failed, b() succeeded. */
    public interface a_2 {
        void a();

        void b();
    }

    public a(Activity activity, int clients) {
        apiClient = new GoogleApiClient(this);
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Tries the sign-in kept from before, as at a page's start. */
    public void a(Activity activity) {
        if (listener != null) {
            if (signedIn) {
                listener.b();
            } else {
                listener.a();
            }
        }
    }

    public boolean c() {
        return signedIn;
    }

    public void d() {
        signedIn = false;
    }

    public void signIn(Activity activity) {
        signedIn = true;
        if (listener != null) {
            listener.b();
        }
    }

    /** Signing in here starts no resolution activity, so no result is awaited. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }
}
