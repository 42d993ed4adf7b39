package ru.zenrenix.www;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.zenrenix.www.ui.MainActivity;

/**
 * The README's start command (not one of the tests): starts the stub dispatch server, launches the
 * app as Android's launcher would with the settings pointing at the stub, signs in as driver 101
 * of stubs/dispatch.json and saves the screen it reaches as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    @Test
    public void start() throws Exception {
        final AppHost host = new AppHost();
        try {
            host.signIn("101", "1111");
            host.runUntil(Core::driverIsAvailable);
            assertTrue(host.top() instanceof MainActivity);

            final View screen = host.screen();
            final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Signed in as driver 101; the screen is in target/start.png");
        } finally {
            host.close();
        }
    }
}
