/*
 * Robolectric tests of the photo inspection, run with native graphics so JPEGs are really decoded
 * and shrunk. The stub server behind AppHost asks driver 101 for angles. openList opens the list,
 * and takePhoto plays the camera by writing a random-pixel JPEG to the output file the app
 * supplied. send then presses Send and waits for the task to await the verdict. The helpers must
 * run in that order, because takePhoto taps a row of the list and leaves the photo screen on top
 * for send. setUp signs in and waits for the driver to be available, and tearDown clears
 * PhotoStorage and the shift flag, which outlive a test.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import javax.imageio.ImageIO;

import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Photo.PhotoTask;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewPhotoListAct;
import ru.zenrenix.www.ui.PhotoDialogAct;

/** In native graphics, as the start command runs: the photos are decoded and shrunk as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * A new host for each test, closed in tearDown.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Granted up front, because takePhoto expects the first intent the app sends outside
        // itself to be the image capture request.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.signIn("101", "1111");
        host.runUntil(Core::driverIsAvailable);
    }

    @After
    public void tearDown() {
        host.close();
        PhotoStorage.getInstance().setData(null, false); // the app's process ends with it
        // The shift flag is static as well, and dispatcherAsksForAPhotoInspection sets it.
        ShiftManager.setOnShift(false);
    }

    @Test
    public void dispatcherAsksForAPhotoInspection() throws Exception {
        ShiftManager.setOnShift(true); // as the server's answer to starting a shift sets it
        host.run();
        final Activity main = host.top();
        // The test moves to the order screen first so it can see below that the dispatcher's
        // request takes the driver away from it.
        assertTrue(AppHost.click(main.getWindow().getDecorView(), main.getString(R.string.btn_my_order)));
        host.run();
        assertTrue(MainActivity.isShowFragment(MainActivity.TAG_ORDER_HOME));

        // Two angles in the first array and one in the second make the three tasks asserted below.
        host.server.askPhotoInspection(101, new int[] {1, 2}, new int[] {11});
        host.runUntil(() -> PhotoStorage.getInstance().isNeedPlanOrExpress());

        assertFalse(MainActivity.isShowFragment(MainActivity.TAG_ORDER_HOME));
        assertTrue(AppHost.shows(main.getWindow().getDecorView(), main.getString(R.string.s_start_photo)));
        assertEquals(3, PhotoStorage.getInstance().getTasksList().size());
        // The menu key opens the side menu, whose inspection entry shows its title and, on a
        // second line, the count of photos left.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
        assertTrue(AppHost.shows(main.getWindow().getDecorView(), main.getString(R.string.menu_photo_inspection)
                + "\n" + main.getString(R.string.s_photo_exam_left, 3)));
    }

    @Test
    public void photoTakenWaitsToBeSent() throws Exception {
        openList(1);
        final byte[] jpeg = takePhoto("Front", 1);

        final Activity dialog = host.top();
        assertTrue(dialog instanceof PhotoDialogAct);
        assertTrue(dialog.findViewById(R.id.btn_send).isShown());
        final PhotoTask task = PhotoStorage.getInstance().getTaskByID(1);
        assertEquals(host.app.getString(R.string.s_photo_status_waiting_send), task.getStatusText());
        // A 320 by 240 photo is under the size limit, so the file at the task's URI still holds
        // exactly the camera's bytes.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(task.getUri().getPath()).toPath()));
    }

    @Test
    public void sendUploadsThePhotoShrunkToTheLimitInAcknowledgedParts() throws Exception {
        openList(1);
        // Random pixels compress badly, so 1600 by 1200 comes out over 1 MB, as asserted next.
        final byte[] taken = takePhoto("Front", 1, 1600, 1200);
        final PhotoTask task = PhotoStorage.getInstance().getTaskByID(1);
        final File file = new File(task.getUri().getPath());
        assertTrue(taken.length > 1024 * 1024); // over maxPhotoSize of stubs/dispatch.json, 1 MB
        assertTrue(file.length() <= 1024 * 1024);
        final BufferedImage shrunk = ImageIO.read(file);
        assertTrue(shrunk.getWidth() < 1600);
        // The 4:3 ratio survives the shrink: 1600 by 1200 gives 4800 on both sides, and 800 by 600
        // would give 2400 on both.
        assertEquals(shrunk.getWidth() * 3, shrunk.getHeight() * 4);
        // These bytes are read after the shrink, so the server must receive them rather than the
        // camera's.
        final byte[] jpeg = Files.readAllBytes(file.toPath());
        send(1);

        assertArrayEquals(jpeg, host.server.photo(101, 1));
        // The parts are 16 KB each, rounded up: a 1,000,000-byte file gives (1,000,000 + 16,383) /
        // 16,384 = 62 parts, the last one only partly filled.
        assertEquals((jpeg.length + 16 * 1024 - 1) / (16 * 1024), task.getPartsCountForView());
        assertTrue(task.getPartsCountForView() > 1);
        // Every part was acknowledged by the server.
        assertEquals(task.getPartsCountForView(), task.getReceivedPartsForView());
        assertTrue(AppHost.shows(host.screen(),
                host.app.getString(R.string.s_photo_status_waiting_confirm)));
    }

    @Test
    public void confirmedPhotosEndTheInspection() throws Exception {
        openList(1, 2);
        takePhoto("Front", 1);
        send(1);
        takePhoto("Back", 2);
        send(2);

        assertTrue(host.server.confirmPhoto(101, 1, true));
        // Confirming angle 1 removes its task and leaves the one for angle 2 on the list.
        host.runUntil(() -> PhotoStorage.getInstance().getTasksList().size() == 1);
        assertTrue(host.top() instanceof NewPhotoListAct);
        assertFalse(AppHost.shows(host.screen(), "Front"));
        assertTrue(host.server.confirmPhoto(101, 2, true));
        // The last confirmation closes the list and returns to the main screen.
        host.runUntil(() -> host.top() instanceof MainActivity);

        assertFalse(PhotoStorage.getInstance().isNeedPlanOrExpress());
        final View screen = host.screen();
        assertFalse(AppHost.shows(screen, host.app.getString(R.string.s_start_photo)));
        assertTrue(AppHost.shows(screen, host.app.getString(R.string.menu_start_shift)));
    }

    @Test
    public void rejectedPhotoIsTakenAndSentAgain() throws Exception {
        openList(1);
        takePhoto("Front", 1);
        send(1);
        // A rejection puts the task back to waiting for a new photo, and the stub drops the photo
        // it held.
        assertTrue(host.server.confirmPhoto(101, 1, false));
        host.runUntil(() -> AppHost.shows(host.screen(),
                host.app.getString(R.string.s_photo_status_waiting_execution)));
        assertNull(host.server.photo(101, 1));

        // A different seed gives different bytes, so the next assertion tells the new upload from
        // the old one.
        final byte[] again = takePhoto("Front", 2);
        send(1);

        assertArrayEquals(again, host.server.photo(101, 1));
        // The resent photo still awaits a verdict, so the inspection is still pending.
        assertTrue(PhotoStorage.getInstance().isNeedPlanOrExpress());
    }

    /** The dispatcher asks for these planned angles; Home's photo button opens the list. */
    private void openList(int... angles) throws Exception {
        // The second array is empty, so each test's tasks are just the planned angles.
        host.server.askPhotoInspection(101, angles, new int[0]);
        host.runUntil(() -> PhotoStorage.getInstance().isNeedPlanOrExpress());
        assertTrue(AppHost.click(host.screen(), host.app.getString(R.string.s_start_photo)));
        host.run();
        assertTrue(host.top() instanceof NewPhotoListAct);
    }

    /** Taps the angle's row; the camera writes a JPEG to the file it was given and answers OK. Returns what it wrote. */
    private byte[] takePhoto(String angle, int seed) throws Exception {
        return takePhoto(angle, seed, 320, 240);
    }

    private byte[] takePhoto(String angle, int seed, int width, int height) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the rows take clicks a moment after binding
        assertTrue(AppHost.click(host.screen(), angle));
        host.run();
        // host.others holds the intents the app sent outside itself, and the capture request is
        // the first of them.
        final Intent camera = host.others.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The generator is seeded, so a given seed always gives the same pixels.
        final Random random = new Random(seed);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) image.setRGB(x, y, random.nextInt());
        // The JPEG is written where EXTRA_OUTPUT points, as a camera app would, so the app finds
        // the photo in its own file.
        final File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(image, "jpg", file);
        final byte[] jpeg = Files.readAllBytes(file.toPath());
        // The answer is RESULT_OK with no data intent, because the photo is only in the file.
        host.answer(camera, Activity.RESULT_OK, null);
        return jpeg;
    }

    /** Send on the photo screen; back on the list the task waits for the verdict. */
    private void send(int id) throws Exception {
        final Activity dialog = host.top();
        dialog.findViewById(R.id.btn_send).performClick();
        // Sending is done once the task awaits confirmation; by then the photo screen is finishing
        // and the list is back on top.
        host.runUntil(() -> PhotoStorage.getInstance().getTaskByID(id).isWaitingConfirm());
        assertTrue(dialog.isFinishing());
        assertTrue(host.top() instanceof NewPhotoListAct);
    }
}
