/*
 * Builds each service once and keeps it in services, so every start, bind and assertion reaches
 * the same instance. The AudioCacheService is built in a field initializer and registered for
 * binding in the constructor, before any player can bind to it. run drains Robolectric's recorded
 * service starts, hands each to its instance and idles the main looper after each, so work a
 * service posts back is delivered before the next start is taken. serve adds paths to one loopback
 * server made on first use, and stop deletes the cached copy of every URL that was served.
 */
package com.Lanvivio.Musica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the players' tests: one live instance per service class, the recorded
 * starts handed to it (IntentService work run by onHandleIntent), the main looper idled, the live
 * AudioCacheService bindable, and a track server on the loopback address.
 */
final class PlayerHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled lazily by service(); keyed by the concrete service class.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Declared after app and services, because service() needs services to be assigned already.
     */
    final AudioCacheService cache = service(AudioCacheService.class);
    HttpServer server;
    private final List<String> served = new ArrayList<>();

    PlayerHost() {
        // A player's bindService for AudioCacheService then connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Only create() runs; starts are delivered later by run().
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Runs each started service until none is left; returns the actions it ran. */
    List<String> run() throws Exception {
        List<String> actions = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent bind = new Intent(app, AudioCacheService.class);
        // getNextStartedService removes each intent as it is read, so starts queued while the loop
        // is working are run too, and the loop ends once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // filterEquals compares action, data, type, class and categories, not extras.
            if (bind.filterEquals(intent)) {
                continue; // Robolectric records a bind as a start; a bind starts nothing.
            }
            Service service = service(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class));
            actions.add(intent.getAction());
            if (service instanceof IntentService) {
                // getDeclaredMethod looks only at the service's own class, so onHandleIntent must
                // be declared there; setAccessible reaches it although it is protected.
                Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                // Other services receive the start through onStartCommand, with start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; if the condition never holds it returns
        // quietly and the caller's next assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Serves body with the status and type; returns its URL, whose file name holds the port so
     * that no earlier run's cached file stands for it.
     */
    String serve(int status, String type, byte[] body, String name) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // E.g. port 40000 and name "a.wav" give the path "/40000a.wav".
        String path = "/" + server.getAddress().getPort() + name;
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is the body's length, so the whole body is sent with a fixed
            // length.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        served.add("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return served.get(served.size() - 1);
    }

    /** Stops the server and deletes the files downloaded from it. */
    void stop() {
        if (server != null) {
            server.stop(0);
        }
        for (String url : served) {
            // The result of delete is ignored, so a URL whose track was never downloaded costs
            // nothing here.
            new File(cache.getFilePath(url)).delete();
        }
    }
}
