/*
 * Function0 factory whose kind field picks what invoke returns: a CommunicationDeviceListener, a
 * default OkHttpClient, P-256 EC parameters, an OkHttpClient with a 40-second read timeout, or for
 * kind 4 another default client via the default branch. Each of the five static instances fixes
 * one kind and passes arity 0.
 */
package app.audio;

import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

/**
 * One class serving five values chosen by kind. Each instance builds a fresh value on every invoke()
 * call.
 */
public final class ClientFactory extends Lambda implements Function0 {

    public final static ClientFactory defaultClient = new ClientFactory(0, 1);

    public final static ClientFactory ecParameters = new ClientFactory(0, 2);

    public final static ClientFactory timeoutClient = new ClientFactory(0, 3);

    public final static ClientFactory plainClient = new ClientFactory(0, 4);

    public final static ClientFactory audioListener = new ClientFactory(0, 0);

    // Selects which value invoke() produces.
    public final int kind;


    /**
     * Arity goes to Lambda; kind is read on each invoke, so a kind outside 0 to 3 yields a default
     * OkHttpClient.
     */
    public ClientFactory(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

   @Override
   public final Object invoke() {
      try {
         switch (kind) {
             case 0:
                 return new CommunicationDeviceListener();
             case 1:
                 return new OkHttpClient();
             case 2:
                 {
                     AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                     // secp256r1 is resolved by the platform provider into a full ECParameterSpec
                     // of curve and generator.
                     parameters.init(new ECGenParameterSpec("secp256r1"));
                     return parameters.getParameterSpec(ECParameterSpec.class);
                 }
             case 3:
                 {
                     OkHttpClient.Builder builder = new OkHttpClient.Builder();
                     TimeUnit unit = TimeUnit.SECONDS;
                     // 40 seconds is 40,000 ms, which passes both range checks below.
                     long timeout = unit.toMillis(40L);
                     if (timeout > Integer.MAX_VALUE) {
                         throw new IllegalArgumentException("timeout too large.");
                     }
                     if (timeout == 0L) {
                         throw new IllegalArgumentException("timeout too small.");
                     }
                     builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
                     return builder.build();
                 }
             default:
                 return new OkHttpClient();
         }
      } catch (Throwable thrown) {
         // Checked exceptions from the EC lookup leave invoke unwrapped, though Function0.invoke
         // declares none.
         throw sneakyThrow(thrown);
      }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
