package com.beldanix.vbyantisip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import sippeer.SipPeer;

/**
 * The README's start example (not part of the default test run): starts the SIP peer, points the
 * account at it through the settings, launches the app from the launcher as Android would, lets it
 * register, prints what the main screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        SipPeer peer = AppHost.startPeer();
        AppHost.pointAccountAt(peer, AppHost.PASSWORD);
        ServiceController<AmsipService> service = AppHost.createService();
        ActivityController<ActivityMain> main = AppHost.launch();
        View screen = main.get().getWindow().getDecorView();
        AppHost.waitFor(() -> AppHost.texts(screen).matches("(?s).*(success|failure): .*"), 10000);

        System.out.println("title: " + main.get().getSupportActionBar().getTitle());
        System.out.println("drawer and screen:\n" + AppHost.texts(screen));
        System.out.println("peer holds the contact: " + peer.getRegisteredContact());
        try {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } catch (RuntimeException | LinkageError e) {
            System.out.println("no screen picture: " + e);
        }
        service.destroy();
        peer.stop();
    }
}
