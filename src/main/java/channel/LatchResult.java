package channel;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;

/**
 * A method channel result that counts the latch down once the call is answered: on success, error
 * or not-implemented alike.
 */
public class LatchResult {
    private final CountDownLatch latch;

    public LatchResult(CountDownLatch latch) {
        this.latch = latch;
    }

    public MethodChannel.Result getResult() {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                latch.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                latch.countDown();
            }

            @Override
            public void notImplemented() {
                latch.countDown();
            }
        };
    }
}
