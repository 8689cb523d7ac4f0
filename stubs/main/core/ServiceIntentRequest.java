// Stand-in for a messaging service intent request: the intent and its completion source.
package core;

import android.content.Intent;

import tasks.CompletionSource;

public class ServiceIntentRequest {
    public Intent intent;
    public CompletionSource completion;
}
