package network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.List;
import java.util.function.BooleanSupplier;

import server.SchoolServerStub;

/**
 * Starts the school-server stand-in on a free port for one test and points the app at it (the
 * "ntpc.server" setting); stops it and clears the setting afterwards.
 */
public class SchoolServerRule extends ExternalResource {

    private final SchoolServerStub stub = new SchoolServerStub();

    @Override
    protected void before() throws Throwable {
        System.setProperty(ServerAddress.PROPERTY, stub.start(0));
    }

    @Override
    protected void after() {
        stub.stop();
        System.clearProperty(ServerAddress.PROPERTY);
    }

    public void stop() {
        stub.stop();
    }

    public List<SchoolServerStub.Request> requests() {
        return stub.requests();
    }

    /** Runs the main looper (paused under Robolectric) until done holds; fails after 10 s. */
    public static void awaitMain(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer reached the callback in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
