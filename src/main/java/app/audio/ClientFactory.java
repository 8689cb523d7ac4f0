package app.audio;

import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.concurrent.TimeUnit;

/**
 * One class serving five values chosen by kind. Each instance builds a fresh value on every a()
 * call.
 */
public final class ClientFactory extends Q2.f_2 implements P2.a_2 {

    public final static ClientFactory defaultClient = new ClientFactory(0, 1);

    public final static ClientFactory ecParameters = new ClientFactory(0, 2);

    public final static ClientFactory timeoutClient = new ClientFactory(0, 3);

    public final static ClientFactory plainClient = new ClientFactory(0, 4);

    public final static ClientFactory audioListener = new ClientFactory(0, 0);

    // Selects which value a() produces.
    public final int kind;


    public ClientFactory(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

   @Override
   public final Object a() {
      try {
         switch (kind) {
             case 0:
                 return new CommunicationDeviceListener();
             case 1:
                 return new c3.s_2();
             case 2:
                 {
                     AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                     // Named P-256 curve parameters come from the platform provider. A provider
                     // without them throws here.
                     parameters.init(new ECGenParameterSpec("secp256r1"));
                     return parameters.getParameterSpec(ECParameterSpec.class);
                 }
             case 3:
                 {
                     c3.r_2 builder = new c3.r_2();
                     TimeUnit unit = TimeUnit.SECONDS;
                     byte[] emptyBytes = d3.b_2.a;
                     // 40 s is 40,000 ms. The checks reject zero and anything above
                     // Integer.MAX_VALUE before narrowing to int.
                     long timeout = unit.toMillis(40L);
                     if (timeout > 2147483647L) {
                         throw new IllegalArgumentException("timeout".concat(" too large."));
                     }
                     if (timeout == 0L) {
                         throw new IllegalArgumentException("timeout".concat(" too small."));
                     }
                     builder.s = (int) timeout;
                     return new c3.s_2(builder);
                 }
             // Kind 4 and any unknown kind use the same construction as kind 1.
             default:
                 return new c3.s_2();
         }
      } catch (Throwable thrown) {
         // Checked exceptions, such as those from the EC lookup, propagate as they are, without
         // wrapping.
         throw sneakyThrow(thrown);
      }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the original throwable is thrown. The return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
