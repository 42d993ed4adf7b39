package ru.zenrenix.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Candidate.DriverCandidate;
import ru.zenrenix.www.Storage.Photo.PhotoTaskList;
import ru.zenrenix.www.ui.AuthorizationAct;
import ru.zenrenix.www.ui.CandidateInfoAct;
import ru.zenrenix.www.ui.ConditionOfAdmissionAct;
import ru.zenrenix.www.ui.fragments.CandidatePhotoFragment;
import ru.zenrenix.www.utils.Utils;
import stub.CandidateServer;

/** The new-driver application against the stand-in of the new-driver service (stubs/candidate.json). */
@RunWith(RobolectricTestRunner.class)
public class CandidateTest {
    private AppHost host;
    private CandidateServer service;
    private byte[] photo;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        startService(new File("stubs/candidate.json"));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(Preferences.KEY_USE_DRIVER_CANDIDATE, true).commit();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // as in a new process, no photo tasks are left from an earlier application
        CandidatePhotoFragment.Companion.setTasks(new PhotoTaskList());
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        photo = jpeg.toByteArray();
    }

    private void startService(File data) throws Exception {
        service = new CandidateServer(data, host.server);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(Preferences.KEY_CANDIDATE_SERVER_URL, "http://127.0.0.1:" + service.start(0) + "/").commit();
    }

    @After
    public void tearDown() {
        service.stop();
        host.close();
    }

    @Test
    public void newDriverButtonShowsTheConditionsOfTheService() throws Exception {
        final ConditionOfAdmissionAct act = openConditions();

        assertTrue(text(act, R.id.textCondition).startsWith("To drive with us"));
        assertFalse(act.findViewById(R.id.btnNext).isEnabled());
        act.findViewById(R.id.checkAgreement).performClick();
        assertTrue(act.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void worksheetPagesAreFilledInAndTheApplicationCanBeSent() throws Exception {
        final CandidateInfoAct act = fillWorksheet();

        assertEquals(act.getString(R.string.worksheet), text(act, R.id.textTop));
        assertEquals(act.getString(R.string.post_request), text(act, R.id.btnNext));
        assertTrue(act.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void sentApplicationIsKeptAndItsPhotosFollow() throws Exception {
        final AuthorizationAct auth = sendApplication();

        final JsonObject sent = service.application(Candidate.INSTANCE.getCandidate().getId());
        final JsonObject fields = sent.getAsJsonObject("attributes");
        assertEquals("Ivan Petrov", fields.get("name").getAsString());
        assertEquals("+79001234567", fields.get("phone").getAsString());
        assertEquals("1990-05-20", fields.get("birthday").getAsString());
        assertEquals("Black", fields.get("color").getAsString());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 4, fields.get("production_year").getAsInt());
        assertEquals("FRIEND7", fields.get("referral_code").getAsString());
        assertEquals(1, sent.getAsJsonObject("relationships").getAsJsonObject("driver_attributes")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(3, sent.getAsJsonObject("relationships").getAsJsonObject("car_attributes")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt());
        assertArrayEquals(photo, Base64.getDecoder().decode(sent.getAsJsonObject("photos").get("1").getAsString()));
        assertArrayEquals(photo, Base64.getDecoder().decode(sent.getAsJsonObject("photos").get("2").getAsString()));

        final DriverCandidate kept = (DriverCandidate) Utils.loadFileBySerializable("candidate.txt");
        assertEquals("new", kept.getState());
        assertEquals(fields.get("auth_token").getAsString(), kept.getToken());
        assertTrue(auth.findViewById(R.id.textWaiting).isShown());
    }

    @Test
    public void applicationWithoutAFieldTheServiceRequiresIsRefused() throws Exception {
        final JsonObject data = JsonParser.parseReader(new FileReader("stubs/candidate.json")).getAsJsonObject();
        data.getAsJsonObject("settings").getAsJsonArray("required_fields").add("email");
        final File file = File.createTempFile("candidate", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        service.stop();
        startService(file);

        fillWorksheet().findViewById(R.id.btnNext).performClick();
        host.runUntil(() -> host.top() instanceof AuthorizationAct);

        assertEquals("Error: The field email is required", ShadowToast.getTextOfLatestToast());
        assertNull(service.application(1));
        assertTrue(host.top().findViewById(R.id.btnNewDriver).isShown());
    }

    @Test
    public void confirmedApplicantSignsInWithTheDriverIdAndPasswordOfTheOffice() throws Exception {
        final AuthorizationAct auth = sendApplication();
        service.confirm(Candidate.INSTANCE.getCandidate().getId(), 201, "7777");
        poll(() -> text(auth, R.id.editId).equals("201"));

        assertEquals(auth.getString(R.string.candidate_confirmed), ShadowToast.getTextOfLatestToast());
        auth.findViewById(R.id.btnOk).performClick();
        host.runUntil(() -> host.server.isSignedIn(201));
    }

    @Test
    public void rejectedApplicationShowsTheReason() throws Exception {
        sendApplication();
        service.reject(Candidate.INSTANCE.getCandidate().getId(), "The car is older than ten years");

        poll(() -> host.top() instanceof CandidateInfoAct && AppHost.shows(root(host.top()), "The car is older than ten years"));
    }

    @Test
    public void deletedApplicationIsShownAsDeleted() throws Exception {
        sendApplication();
        service.delete(Candidate.INSTANCE.getCandidate().getId());

        poll(() -> host.top() instanceof CandidateInfoAct
                && AppHost.shows(root(host.top()), host.app.getString(R.string.candidate_is_deleted)));
    }

    /** The sign-in screen's new-driver button, then the conditions once the service's settings are in. */
    private ConditionOfAdmissionAct openConditions() throws Exception {
        host.launch();
        host.run();
        assertTrue(host.top().findViewById(R.id.btnNewDriver).isShown());
        host.top().findViewById(R.id.btnNewDriver).performClick();
        host.runUntil(() -> host.top() instanceof ConditionOfAdmissionAct
                && host.top().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return (ConditionOfAdmissionAct) host.top();
    }

    /** Fills in the driver, car and photo pages as an applicant would, and comes back to the worksheet. */
    private CandidateInfoAct fillWorksheet() throws Exception {
        final ConditionOfAdmissionAct conditions = openConditions();
        conditions.findViewById(R.id.checkAgreement).performClick();
        conditions.findViewById(R.id.btnNext).performClick();
        host.run();
        final CandidateInfoAct act = (CandidateInfoAct) host.top();

        act.findViewById(R.id.cardViewDriver).performClick();
        host.run();
        edit(act, R.id.editFullname, "Ivan Petrov");
        edit(act, R.id.editPhone, "9001234567");
        assertEquals("+7 (900) 123-45-67", text(act, R.id.editPhone));
        edit(act, R.id.editLicenseNumber, "16-07-123456");
        edit(act, R.id.editReferralCode, "nobody");
        act.findViewById(R.id.editBirthdate).performClick();
        final DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, Calendar.MAY, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals("20.05.1990", text(act, R.id.editBirthdate));
        act.findViewById(R.id.btnNext).performClick();
        // no attributes chosen: the app offers them
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertTrue(AppHost.click(root(act), "Non-smoker"));
        act.findViewById(R.id.btnNext).performClick();
        host.runUntil(() -> ((EditText) act.findViewById(R.id.editReferralCode)).getError() != null);
        assertEquals(act.getString(R.string.incorrect_referral_code), ((EditText) act.findViewById(R.id.editReferralCode)).getError());
        edit(act, R.id.editReferralCode, "friend7");
        act.findViewById(R.id.btnNext).performClick();
        host.runUntil(() -> act.findViewById(R.id.editCarMark) != null);

        edit(act, R.id.editCarMark, "Lada");
        edit(act, R.id.editCarModel, "Vesta");
        final Spinner colours = act.findViewById(R.id.spinnerCarColor);
        assertEquals(3, colours.getCount());
        assertEquals("White", colours.getItemAtPosition(0));
        colours.setSelection(1);
        ((Spinner) act.findViewById(R.id.spinnerYear)).setSelection(5);
        edit(act, R.id.editGosnumber, "A123BC116");
        assertTrue(AppHost.click(root(act), "Child seat"));
        act.findViewById(R.id.btnNext).performClick();
        host.run();

        // the service asks for two photos: the camera app is played here
        final RecyclerView photos = act.findViewById(R.id.recyclerPhotoView);
        for (int i = 0; i < 2; i++) {
            photos.getChildAt(i).performClick();
            host.runUntil(() -> !host.others.isEmpty());
            final Intent camera = host.others.get(0);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
            host.answer(camera, Activity.RESULT_OK, null);
            host.top().findViewById(R.id.btn_ok).performClick();
            host.run();
        }
        act.findViewById(R.id.btnNext).performClick();
        host.run();
        return act;
    }

    /** Sends the worksheet and comes back to the sign-in screen, which waits for the office. */
    private AuthorizationAct sendApplication() throws Exception {
        fillWorksheet().findViewById(R.id.btnNext).performClick();
        host.runUntil(() -> host.top() instanceof AuthorizationAct && host.top().findViewById(R.id.textWaiting).isShown());
        return (AuthorizationAct) host.top();
    }

    /** Lets the sign-in screen look at the status, a minute at a time, until the condition holds. */
    private void poll(Callable<Boolean> condition) throws Exception {
        host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return condition.call();
        });
    }

    private static View root(Activity act) {
        return act.findViewById(android.R.id.content);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void edit(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }
}
