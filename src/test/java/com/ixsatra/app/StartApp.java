package com.ixsatra.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): Robolectric creates the application
 * and AppHost starts the launcher against the stand-in server, signs in on its page (e-mail and
 * password from -Demail / -Dpassword), runs what the app then starts, and saves what the screen
 * shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity screen = host.launch();
            host.signIn(screen, System.getProperty("email", "crew@example.com"), System.getProperty("password", "secret"));
            screen = host.settle(screen);
            File png = AppHost.screenshot(screen, new File("target/start.png"));
            System.out.println("Started at " + host.server.url() + ", screen reached: " + screen.getClass().getName() + ", screenshot: " + png);
        } finally {
            host.server.stop();
        }
    }
}
