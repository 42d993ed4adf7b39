/*
 * Drives the app's new-driver flow in Robolectric, from the sign-in screen's new-driver button
 * through the conditions, the worksheet's driver, car and photo pages and the sending, against a
 * CandidateServer read from stubs/candidate.json. The app reaches that server through a loopback
 * URL that startService writes into the default preferences. setUp resets the shared Candidate
 * object, the photo tasks, the saved candidate file and the driver page's remembered dates before
 * each test. The helpers build on one another: openConditions, agree, fillDriverPage,
 * fillWorksheet, sendApplication, each leaving on top the activity the next one expects. Tests
 * then act on the service (confirm, reject, delete, changed required fields) and watch the
 * screens, polling with a clock advanced a minute at a time.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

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
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import ru.zenrenix.www.ui.fragments.CandidateDriverFragment;
import ru.zenrenix.www.ui.fragments.CandidatePhotoFragment;
import ru.zenrenix.www.utils.Utils;
import stub.CandidateServer;

/** The new-driver application against the stand-in of the new-driver service (stubs/candidate.json). */
@RunWith(RobolectricTestRunner.class)
public class CandidateTest {
    /**
     * Made anew for each test and closed in tearDown; gives the app (host.app), the server the
     * driver signs in to (host.server) and the looper and activity controls the helpers use.
     */
    private AppHost host;
    /**
     * The service of the current test; requiredFields stops it and puts a new one here, so code
     * must read this field each time rather than keep an earlier reference.
     */
    private CandidateServer service;
    /** What the camera takes for each of the two photo views. */
    private final byte[][] photo = new byte[2][];

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The service is started first, because its URL, with the port it was started on, is what
        // goes into the preferences.
        startService(new File("stubs/candidate.json"));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(Preferences.KEY_USE_DRIVER_CANDIDATE, true).commit();
        // The camera permission is granted before any screen asks for it, so the photo clicks in
        // fillWorksheet lead to a camera intent in host.others.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // as in a new process, no candidate, photo tasks or picked dates are left from an earlier application
        CandidatePhotoFragment.Companion.setTasks(new PhotoTaskList());
        Candidate.INSTANCE.reCreateCandidate();
        // The fresh candidate's referral code starts out not correct, so fillWorksheet's "nobody"
        // is refused and only "friend7" lets the worksheet go on.
        Candidate.INSTANCE.getCandidate().setCorrectReferralCode(false);
        // candidate.txt is where the sent application is kept;
        // sentApplicationIsKeptAndItsPhotosFollow reads it back, so an earlier test's file must
        // not survive.
        host.app.deleteFile("candidate.txt");
        CandidateDriverFragment.setLastBirthDateInt(0);
        CandidateDriverFragment.setLastDriverLicDateInt(0);
        for (int i = 0; i < 2; i++) {
            final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The images are 8 and 9 pixels wide, so the two JPEGs differ and the checks on photos
            // "1" and "2" can tell which went where.
            ImageIO.write(new BufferedImage(8 + i, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            photo[i] = jpeg.toByteArray();
        }
    }

    private void startService(File data) throws Exception {
        // The candidate server shares host.server; data is either the original stubs file or the
        // changed copy from requiredFields.
        service = new CandidateServer(data, host.server);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(Preferences.KEY_CANDIDATE_SERVER_URL, "http://127.0.0.1:" + service.start(0) + "/").commit();
    }

    @After
    public void tearDown() {
        // The service is stopped before the host is closed, as it was started after the host was
        // made.
        service.stop();
        host.close();
    }

    @Test
    public void newDriverButtonShowsTheConditionsOfTheService() throws Exception {
        final ConditionOfAdmissionAct act = openConditions();

        assertTrue(text(act, R.id.textCondition).startsWith("To drive with us"));
        // Next stays disabled until the agreement box is ticked; one click on the box enables it.
        assertFalse(act.findViewById(R.id.btnNext).isEnabled());
        act.findViewById(R.id.checkAgreement).performClick();
        assertTrue(act.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void worksheetPagesAreFilledInAndTheApplicationCanBeSent() throws Exception {
        final CandidateInfoAct act = fillWorksheet();

        // Back on the worksheet after the photo page, its button now reads as the request to send.
        assertEquals(act.getString(R.string.worksheet), text(act, R.id.textTop));
        assertEquals(act.getString(R.string.post_request), text(act, R.id.btnNext));
        assertTrue(act.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void sentApplicationIsKeptAndItsPhotosFollow() throws Exception {
        final AuthorizationAct auth = sendApplication();

        // application(id) gives the JSON the service received under that id; the refusal test
        // shows it is null when nothing was received.
        final JsonObject sent = service.application(Candidate.INSTANCE.getCandidate().getId());
        final JsonObject fields = sent.getAsJsonObject("attributes");
        assertEquals("Ivan Petrov", fields.get("name").getAsString());
        assertEquals("+79001234567", fields.get("phone").getAsString());
        assertEquals("1990-05-20", fields.get("birthday").getAsString());
        assertEquals("Black", fields.get("color").getAsString());
        // fillWorksheet picks position 5 of spinnerYear, which was sent as the current year minus
        // 4; the test computes it from today's year so it holds in any year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 4, fields.get("production_year").getAsInt());
        // "friend7" was typed in lower case; the service got it upper-cased.
        assertEquals("FRIEND7", fields.get("referral_code").getAsString());
        // One driver attribute and one car attribute were sent, the ones clicked in fillWorksheet
        // ("Non-smoker" and "Child seat").
        assertEquals(1, sent.getAsJsonObject("relationships").getAsJsonObject("driver_attributes")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(3, sent.getAsJsonObject("relationships").getAsJsonObject("car_attributes")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt());
        // Photos are keyed "1" and "2" in the order their views were clicked, each the exact JPEG
        // written for the camera.
        assertArrayEquals(photo[0], Base64.getDecoder().decode(sent.getAsJsonObject("photos").get("1").getAsString()));
        assertArrayEquals(photo[1], Base64.getDecoder().decode(sent.getAsJsonObject("photos").get("2").getAsString()));

        // The kept candidate carries the service's state "new" and the same auth token the service
        // received.
        final DriverCandidate kept = (DriverCandidate) Utils.loadFileBySerializable("candidate.txt");
        assertEquals("new", kept.getState());
        assertEquals(fields.get("auth_token").getAsString(), kept.getToken());
        assertTrue(auth.findViewById(R.id.textWaiting).isShown());
    }

    @Test
    public void applicationWithoutAFieldTheServiceRequiresIsRefused() throws Exception {
        // Email becomes required, and the worksheet has no email typed, so the service refuses the
        // application.
        requiredFields("+email");

        fillWorksheet().findViewById(R.id.btnNext).performClick();
        // A refused sending also returns to the sign-in screen; the test then checks the service's
        // message in the toast, prefixed "Error: ".
        host.runUntil(() -> host.top() instanceof AuthorizationAct);

        assertEquals("Error: The field email is required", ShadowToast.getTextOfLatestToast());
        assertNull(service.application(1));
        // The new-driver button is offered again, so the applicant can start over.
        assertTrue(host.top().findViewById(R.id.btnNewDriver).isShown());
    }

    @Test
    public void confirmedApplicantSignsInWithTheDriverIdAndPasswordOfTheOffice() throws Exception {
        final AuthorizationAct auth = sendApplication();
        // The service confirms the candidate as driver 201 with password 7777; poll advances the
        // clock until the sign-in screen fills editId with "201".
        service.confirm(Candidate.INSTANCE.getCandidate().getId(), 201, "7777");
        poll(() -> text(auth, R.id.editId).equals("201"));

        assertEquals(auth.getString(R.string.candidate_confirmed), ShadowToast.getTextOfLatestToast());
        auth.findViewById(R.id.btnOk).performClick();
        // Pressing OK with the filled-in ID and password signs in to host.server as driver 201.
        host.runUntil(() -> host.server.isSignedIn(201));
    }

    @Test
    public void rejectedApplicationShowsTheReason() throws Exception {
        sendApplication();
        service.reject(Candidate.INSTANCE.getCandidate().getId(), "The car is older than ten years");

        // Polling continues until the worksheet is on top again and shows the reason text.
        poll(() -> host.top() instanceof CandidateInfoAct && AppHost.shows(root(host.top()), "The car is older than ten years"));
    }

    @Test
    public void deletedApplicationIsShownAsDeleted() throws Exception {
        sendApplication();
        service.delete(Candidate.INSTANCE.getCandidate().getId());

        poll(() -> host.top() instanceof CandidateInfoAct
                && AppHost.shows(root(host.top()), host.app.getString(R.string.candidate_is_deleted)));
    }

    @Test
    public void rejectionWithoutAReasonIsNotShownAsADeletion() throws Exception {
        sendApplication();
        // An empty reason: the worksheet must open again, but without the deletion message.
        service.reject(Candidate.INSTANCE.getCandidate().getId(), "");

        // Once the worksheet is on top, the deletion text must be absent; checking only after it
        // appears keeps the assertion from passing before anything changed.
        poll(() -> host.top() instanceof CandidateInfoAct);
        assertFalse(AppHost.shows(root(host.top()), host.app.getString(R.string.candidate_is_deleted)));
    }

    @Test
    public void driverPageKeepsItsChoicesAcrossPausesAndAnotherOpening() throws Exception {
        // Passport and licence expiry become required, so editPassDate and editLicenseDate are
        // there to be picked.
        requiredFields("+passport", "+driver_license_expire_date");
        final CandidateInfoAct act = openWorksheet();
        act.findViewById(R.id.cardViewDriver).performClick();
        host.run();
        ((Spinner) act.findViewById(R.id.spinnerCity)).setSelection(1);
        ((Spinner) act.findViewById(R.id.spinnerLicenseType)).setSelection(3);
        // Calendar.MARCH is month 2 counted from 0; the field later reads "01.03.2030".
        pickDate(act, R.id.editLicenseDate, 2030, Calendar.MARCH, 1);
        pickDate(act, R.id.editPassDate, 2015, Calendar.JUNE, 10);

        // paused and resumed, the page still shows the attributes when they are chosen
        host.background();
        host.foreground();
        host.idleFor(Duration.ofMillis(10));
        ((Spinner) act.findViewById(R.id.spinnerAttrs)).setSelection(0);
        host.idleFor(Duration.ofMillis(100));
        // The attribute list must be shown after the pause and resume, when attributes are chosen.
        assertTrue(act.findViewById(R.id.driverAttrList).isShown());

        // the form left and opened again shows what was chosen
        act.finish();
        host.run();
        // The sign-in screen is on top again after the finish, so newDriver and agree open a
        // second worksheet.
        final CandidateInfoAct again = agree(newDriver());
        again.findViewById(R.id.cardViewDriver).performClick();
        host.run();
        // Position 1 of the city list is "Samara" and position 3 of the licence types is "D", as
        // picked before the form was left.
        assertEquals("Samara", ((Spinner) again.findViewById(R.id.spinnerCity)).getSelectedItem());
        assertEquals("D", ((Spinner) again.findViewById(R.id.spinnerLicenseType)).getSelectedItem());
        assertEquals("01.03.2030", text(again, R.id.editLicenseDate));
    }

    @Test
    public void phoneTheServiceDoesNotAskForIsNoHindrance() throws Exception {
        // Phone is dropped from the required fields, so fillDriverPage finds no phone field and
        // skips it.
        requiredFields("-phone");
        final CandidateInfoAct act = openWorksheet();
        fillDriverPage(act);
        act.findViewById(R.id.btnNext).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();

        assertTrue(act.findViewById(R.id.editCarMark).isShown());
    }

    @Test
    public void leavingTheDriverPageBeforeTheReferralCodeIsCheckedKeepsTheWorksheet() throws Exception {
        final CandidateInfoAct act = openWorksheet();
        fillDriverPage(act);
        // Typed but not yet checked; the check starts only when Next is pressed.
        edit(act, R.id.editReferralCode, "friend7");
        // a pause keeps "not selected" as the attributes' choice, so Next asks no more about them
        host.background();
        host.foreground();
        act.findViewById(R.id.btnNext).performClick();
        // Back is pressed right after Next, while the referral code's check is still waiting for
        // the service.
        act.onBackPressed();
        // Waiting for the answer makes sure it arrived after the back press.
        host.runUntil(CandidateTest::referralCodeAnswered);

        // The worksheet is neither replaced nor finishing, and shows its top title rather than the
        // driver page.
        assertTrue(host.top() == act && !act.isFinishing());
        assertEquals(act.getString(R.string.worksheet), text(act, R.id.textTop));
    }

    @Test
    public void anErrorPageInsteadOfTheServicesAnswerIsShownAsAnError() throws Exception {
        final CandidateInfoAct act = fillWorksheet();
        // Port 0 lets the system pick a free loopback port, read back through getAddress().
        final HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets status 500 with an HTML body instead of the service's JSON.
        failing.createContext("/", exchange -> {
            final byte[] page = "<html><body>Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        failing.start();
        try {
            // The URL is switched only after the worksheet is filled, so only the sending goes to
            // the failing server.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(Preferences.KEY_CANDIDATE_SERVER_URL,
                    "http://127.0.0.1:" + failing.getAddress().getPort() + "/").commit();
            act.findViewById(R.id.btnNext).performClick();
            host.runUntil(() -> host.top() instanceof AuthorizationAct);
        } finally {
            // Stopped with no delay in finally, so a failed wait does not leave it running.
            failing.stop(0);
        }

        // The HTML body is not shown; the app reports its own internal-error text after "Error: ".
        assertEquals("Error: " + act.getString(R.string.s_reason_internal_error), ShadowToast.getTextOfLatestToast());
    }

    /** Whether the service has answered the referral code's check: the app then forgets its handler. */
    private static boolean referralCodeAnswered() throws Exception {
        // The field is private; setAccessible lets the test read it.
        final Field handler = Candidate.class.getDeclaredField("referralCodeHandler");
        handler.setAccessible(true);
        return handler.get(Candidate.INSTANCE) == null;
    }

    /** The service again, its required fields changed: "+field" adds one, "-field" drops one. */
    private void requiredFields(String... changes) throws Exception {
        // Each call starts again from the original file, so changes of an earlier call are not
        // kept.
        final JsonObject data = JsonParser.parseReader(new FileReader("stubs/candidate.json")).getAsJsonObject();
        final JsonArray fields = data.getAsJsonObject("settings").getAsJsonArray("required_fields");
        for (String change : changes)
            if (change.startsWith("+")) fields.add(change.substring(1));
            else fields.remove(new JsonPrimitive(change.substring(1)));
        // The changed settings go to a temporary file, and the service is restarted on it;
        // startService writes the new port into the preferences.
        final File file = File.createTempFile("candidate", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        service.stop();
        startService(file);
    }

    private ConditionOfAdmissionAct openConditions() throws Exception {
        // The app is launched on the sign-in screen, and run lets it settle before the button is
        // looked for.
        host.launch();
        host.run();
        return newDriver();
    }

    /** The sign-in screen's new-driver button, then the conditions once the service's settings are in. */
    private ConditionOfAdmissionAct newDriver() throws Exception {
        // The button must be shown before it is clicked, so a hidden one fails here rather than
        // later.
        assertTrue(host.top().findViewById(R.id.btnNewDriver).isShown());
        host.top().findViewById(R.id.btnNewDriver).performClick();
        // The progress bar is GONE once the conditions screen has the service's settings, which
        // makes later checks of the page's text meaningful.
        host.runUntil(() -> host.top() instanceof ConditionOfAdmissionAct
                && host.top().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return (ConditionOfAdmissionAct) host.top();
    }

    private CandidateInfoAct openWorksheet() throws Exception {
        return agree(openConditions());
    }

    /** Agrees to the conditions: the worksheet. */
    private CandidateInfoAct agree(ConditionOfAdmissionAct conditions) {
        conditions.findViewById(R.id.checkAgreement).performClick();
        // Next works only after the box is ticked; the cast fails if anything but the worksheet is
        // on top.
        conditions.findViewById(R.id.btnNext).performClick();
        host.run();
        return (CandidateInfoAct) host.top();
    }

    /** Opens the driver page and types the applicant's name, phone (if asked for), licence and birth date. */
    private void fillDriverPage(CandidateInfoAct act) {
        act.findViewById(R.id.cardViewDriver).performClick();
        host.run();
        edit(act, R.id.editFullname, "Ivan Petrov");
        // The phone field is filled only where the service asks for it, as in
        // phoneTheServiceDoesNotAskForIsNoHindrance.
        if (act.findViewById(R.id.editPhone).isShown()) {
            edit(act, R.id.editPhone, "9001234567");
            // Ten typed digits are shown as "+7 (900) 123-45-67" and sent as "+79001234567".
            assertEquals("+7 (900) 123-45-67", text(act, R.id.editPhone));
        }
        edit(act, R.id.editLicenseNumber, "16-07-123456");
        // Calendar.MAY is 4 counted from 0; the date is shown as "20.05.1990" and sent as
        // "1990-05-20".
        pickDate(act, R.id.editBirthdate, 1990, Calendar.MAY, 20);
        assertEquals("20.05.1990", text(act, R.id.editBirthdate));
    }

    private void pickDate(Activity act, int field, int year, int month, int day) {
        act.findViewById(field).performClick();
        // The dialog opened by the field's click is the latest one; month is a Calendar constant
        // counted from 0.
        final DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** Fills in the driver, car and photo pages as an applicant would, and comes back to the worksheet. */
    private CandidateInfoAct fillWorksheet() throws Exception {
        final CandidateInfoAct act = openWorksheet();
        fillDriverPage(act);
        // "nobody" is refused: the code's error below proves the check ran.
        edit(act, R.id.editReferralCode, "nobody");
        act.findViewById(R.id.btnNext).performClick();
        // no attributes chosen: the app offers them
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        // AppHost.click must find and click a view with that text, else the test fails here.
        assertTrue(AppHost.click(root(act), "Non-smoker"));
        act.findViewById(R.id.btnNext).performClick();
        // The refusal comes as an error set on the referral field, after the service answers.
        host.runUntil(() -> ((EditText) act.findViewById(R.id.editReferralCode)).getError() != null);
        assertEquals(act.getString(R.string.incorrect_referral_code), ((EditText) act.findViewById(R.id.editReferralCode)).getError());
        edit(act, R.id.editReferralCode, "friend7");
        act.findViewById(R.id.btnNext).performClick();
        // The car page is open once editCarMark exists; before, findViewById returns null.
        host.runUntil(() -> act.findViewById(R.id.editCarMark) != null);

        edit(act, R.id.editCarMark, "Lada");
        edit(act, R.id.editCarModel, "Vesta");
        final Spinner colours = act.findViewById(R.id.spinnerCarColor);
        // Three colours, "White" first; position 1 is the "Black" the service later receives.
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
            // Each photo view, clicked, sends a camera intent to host.others.
            photos.getChildAt(i).performClick();
            host.runUntil(() -> !host.others.isEmpty());
            final Intent camera = host.others.get(0);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The JPEG is written to the path in EXTRA_OUTPUT before the result is given back, as
            // a camera app would.
            Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo[i]);
            host.answer(camera, Activity.RESULT_OK, null);
            // The screen on top after the photo asks for confirmation with btn_ok.
            host.top().findViewById(R.id.btn_ok).performClick();
            host.run();
        }
        // Next from the photo page returns to the worksheet.
        act.findViewById(R.id.btnNext).performClick();
        host.run();
        return act;
    }

    /** Sends the worksheet and comes back to the sign-in screen, which waits for the office. */
    private AuthorizationAct sendApplication() throws Exception {
        fillWorksheet().findViewById(R.id.btnNext).performClick();
        // Waiting for textWaiting as well as the screen means the application has been sent and
        // accepted.
        host.runUntil(() -> host.top() instanceof AuthorizationAct && host.top().findViewById(R.id.textWaiting).isShown());
        return (AuthorizationAct) host.top();
    }

    /** Lets the sign-in screen look at the status, a minute at a time, until the condition holds. */
    private void poll(Callable<Boolean> condition) throws Exception {
        host.runUntil(() -> {
            // Each check first moves the main looper's clock a minute, so the sign-in screen's
            // timed status checks run without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return condition.call();
        });
    }

    private static View root(Activity act) {
        // The activity's content view, the root AppHost.shows and click search for text.
        return act.findViewById(android.R.id.content);
    }

    private static String text(Activity act, int id) {
        // Buttons are TextViews too, so this reads labels such as btnNext's.
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void edit(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }
}
