package network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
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
        // The rapid-click guard's last click is static, while Robolectric's clock restarts with each test.
        java.lang.reflect.Field last = app.core.GlobalConfig.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1000L);
        // FileProvider keeps its roots statically, and each test has other folders: forget them.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Override
    protected void after() {
        awaitRequests();
        stub.stop();
        System.clearProperty(ServerAddress.PROPERTY);
    }

    /**
     * Waits until no request of this test has been under way for 20 ms (ApiCall's pool idle, no
     * PhotoLoader thread left; the 20 ms cover a task handed to a worker that hasn't started it):
     * an answer that came later would reach the next test's main looper, while one posted now is
     * dropped with this test's looper.
     */
    private static void awaitRequests() {
        try {
            java.lang.reflect.Field client = ApiCall.class.getDeclaredField("CLIENT");
            client.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ((OkHttpClient) client.get(null)).dispatcher().executorService();
            long end = System.currentTimeMillis() + 30_000;
            long idleSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - idleSince < 20) {
                if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                        || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "PhotoLoader".equals(t.getName()))) {
                    idleSince = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("a request of this test was still under way after 30 s");
                }
                Thread.sleep(2);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        stub.stop();
    }

    public List<SchoolServerStub.Request> requests() {
        return stub.requests();
    }

    /** A copy of the stand-in's data folder, for a test that changes an answer ("ntpc.server.data" names it). */
    public static Path copyOfData(String prefix) {
        try {
            Path source = new File("stubs/server/data").toPath();
            Path target = Files.createTempDirectory(prefix);
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = target.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return target;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (paused under Robolectric) until done holds; fails after 30 s. */
    public static void awaitMain(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer reached the callback in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
