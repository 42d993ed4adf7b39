/*
 * These tests exercise bank cards, the purse and their agreement texts against a PayGateServer
 * built from stubs/paygate.json. The server listens on a port given by start(0), and its URL is
 * written into the default preferences before anyone signs in. Each test starts with openMenu.
 * openMenu waits until sign-in succeeded and PayGateAPI reports it can be used, stores the main
 * activity in main, and opens the menu. pressMenu, openCards, addCard, agreeAndPress and agreement
 * all use main, so they work only after openMenu. tearDown closes the app host first and then
 * stops the gateway server.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.ui.AboutApplicationAct;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.view.BankCardAct;
import ru.zenrenix.www.view.BankCardWebAct;
import stub.PayGateServer;

/** Bank cards, the purse and their agreements, through the payment gateway's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest {
    private AppHost host;
    private PayGateServer payGate;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        payGate = new PayGateServer(new File("stubs/paygate.json"));
        // commit writes the preference before the call returns, so the gateway URL is in place
        // before any test signs in. The port is the one start(0) returns.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(Preferences.KEY_PAYGATE_URL, "http://127.0.0.1:" + payGate.start(0) + "/").commit();
    }

    @After
    public void tearDown() {
        host.close();
        payGate.stop();
    }

    @Test
    public void myBankCardsListTheCrewsCards() throws Exception {
        openMenu("101", "1111");
        openCards();
        assertTrue(AppHost.shows(host.screen(), "4276 **** **** 3456"));
        // closed, the list no longer follows the deletions
        host.top().finish();
        host.run();
        // Once the card list is finished, no observer is left on the deleted-cards subject.
        assertFalse(BankCardStorage.deletedBankCardsSubject.hasObservers());
    }

    @Test
    public void addedCardIsStoredAtOnceAndTheCardLimitStopsMore() throws Exception {
        // With confirmation set to none for crew 101, the card is added without a web form or an
        // amount step, and the success toast comes at once.
        payGate.setConfirmation(101, "none");
        openMenu("101", "1111");
        openCards();
        addCard();
        host.runUntil(() -> host.app.getString(R.string.s_bank_card_success_create).equals(ShadowToast.getTextOfLatestToast()));

        openCards();
        host.runUntil(() -> AppHost.shows(host.screen(), "5469 **** **** 0001"));
        assertTrue(AppHost.shows(host.screen(), "4276 **** **** 3456"));
        // With the two cards listed, the add button is GONE.
        assertEquals(View.GONE, host.top().findViewById(R.id.addBankCardButton).getVisibility());
    }

    @Test
    public void addedCardIsConfirmedInTheWebForm() throws Exception {
        openMenu("101", "1111");
        openCards();
        addCard();
        host.runUntil(() -> host.top() instanceof BankCardWebAct);
        final WebView web = host.top().findViewById(R.id.bankCardView);
        // The driver types the card number in the payment system's page; the web view follows its redirect.
        final HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // The body is form-encoded, so each + stands for a space in the card number.
            out.write("cardNumber=5536+9138+0000+1234".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, form.getResponseCode());
        // form.getURL() is read after the response, so it is the address HttpURLConnection reached
        // after following the redirect. That address is handed to the page-finished callback as if
        // the WebView had loaded it.
        shadowOf(web).getWebViewClient().onPageFinished(web, form.getURL().toString());
        // A confirmed card brings the app back to the main activity kept by openMenu.
        host.runUntil(() -> host.top() == main);

        openCards();
        host.runUntil(() -> AppHost.shows(host.screen(), "5536 **** **** 1234"));
    }

    @Test
    public void addedCardIsConfirmedByTheAmountCharged() throws Exception {
        openMenu("103", "3333");
        openCards();
        addCard();
        // Types the sum the gateway actually charged crew 103 into the confirmation dialog.
        confirm(payGate.chargedAmount(103));
        host.runUntil(() -> host.app.getString(R.string.s_bank_card_success_create).equals(ShadowToast.getTextOfLatestToast()));

        openCards();
        host.runUntil(() -> AppHost.shows(host.screen(), "5469 **** **** 0001"));
    }

    @Test
    public void wrongConfirmationAmountIsRefusedAndTheCardStaysUnconfirmed() throws Exception {
        openMenu("103", "3333");
        openCards();
        addCard();
        confirm("0.01");
        host.runUntil(() -> host.app.getString(R.string.s_bank_card_error_create).equals(ShadowToast.getTextOfLatestToast()));

        // A charge was made even though the amount was refused, but the list still shows the empty
        // message.
        assertNotNull(payGate.chargedAmount(103));
        openCards();
        host.runUntil(() -> AppHost.shows(host.screen(), host.app.getString(R.string.s_bank_cards_list_empty)));
    }

    @Test
    public void confirmationDialogShowsAgainAfterOneClosedWithBack() throws Exception {
        openMenu("103", "3333");
        openCards();
        addCard();
        final AlertDialog first = confirmationDialog();
        // The first dialog is closed with Back. The second add must then show a new dialog object,
        // as checked at 453, not the old one.
        first.onBackPressed();
        host.run();

        openCards();
        addCard();
        final AlertDialog second = confirmationDialog();
        assertNotSame(first, second);
        second.onBackPressed();
    }

    @Test
    public void deletedCardLeavesTheList() throws Exception {
        openMenu("101", "1111");
        openCards();
        // Clicks the edit icon of the row that holds this card number; the dialog's positive
        // button then confirms the deletion.
        click(find(host.screen(), "4276 **** **** 3456"), R.id.imageBankCardEdit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        host.runUntil(() -> AppHost.shows(host.screen(), host.app.getString(R.string.s_bank_cards_list_empty)));
        assertEquals(host.app.getString(R.string.s_bank_card_success_delete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purseIsShownDeletedAndCreated() throws Exception {
        openMenu("103", "3333");
        // Crew 103 starts with a purse whose balance is 150.50.
        host.runUntil(() -> AppHost.shows(host.screen(), "150.50"));

        click(find(host.screen(), host.app.getString(R.string.purse)), R.id.button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> !AppHost.shows(host.screen(), "150.50"));

        click(find(host.screen(), host.app.getString(R.string.purse)), R.id.button);
        host.run();
        agreeAndPress(R.id.btn_create_purse);
        // A new purse starts at 0.00.
        host.runUntil(() -> AppHost.shows(host.screen(), "0.00"));
    }

    @Test
    public void agreementLinksShowTheGatewaysTexts() throws Exception {
        openMenu("101", "1111");
        openCards();
        host.top().findViewById(R.id.addBankCardButton).performClick();
        host.run();
        // The card agreement is read straight away; the purse agreement at 494 is read with
        // background and foreground switches in between.
        assertTrue(agreement(false).contains("Bank card agreement"));

        pressMenu();
        click(find(host.screen(), host.app.getString(R.string.purse)), R.id.button);
        host.run();
        assertTrue(agreement(true).contains("Wallet agreement"));
    }

    @Test
    public void balanceButtonOpensTheBankCards() throws Exception {
        openMenu("101", "1111");
        // Only the first word of the button's label is searched for.
        AppHost.click(host.screen(), host.app.getString(R.string.btn_put_balance).split(" ")[0]);
        host.run();
        assertTrue(host.top() instanceof BankCardAct);
    }

    @Test
    public void aboutShowsTheCrewsIdInTheGateway() throws Exception {
        openMenu("101", "1111");
        AppHost.click(host.screen(), host.app.getString(R.string.menu_about_app));
        host.run();
        assertTrue(host.top() instanceof AboutApplicationAct);
        // The About screen shows the gateway's internal id for this crew, 5101.
        assertTrue(AppHost.shows(host.screen(), host.app.getString(R.string.s_internal_id, 5101)));
    }

    /** Signs in and opens Menu › Profile once the gateway's settings are loaded. */
    private void openMenu(String login, String password) throws Exception {
        host.signIn(login, password);
        // The card and purse rows depend on PayGateAPI being usable, so sign-in alone is not
        // enough.
        host.runUntil(() -> Core.getSuccessAuth() && PayGateAPI.isCanUse());
        main = host.top();
        pressMenu();
    }

    private void pressMenu() {
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
    }

    /** The Cards row, from the menu, until the gateway's list is shown. */
    private void openCards() throws Exception {
        // The row label is the string without its colon.
        AppHost.click(main.getWindow().getDecorView(), host.app.getString(R.string.s_my_bank_cards).replace(":", ""));
        // The list is ready only when BankCardAct is on top and the wait message has gone.
        host.runUntil(() -> host.top() instanceof BankCardAct && !AppHost.shows(host.screen(), host.app.getString(R.string.waitMessage)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the rows' edit icons are bound a moment later
    }

    /** The add button of the card list, then the card agreement's box and the add button. */
    private void addCard() throws Exception {
        host.top().findViewById(R.id.addBankCardButton).performClick();
        host.run();
        // Add does not open a new activity: the agreement form is shown in the main activity,
        // which agreeAndPress reads through main.
        assertTrue(host.top() instanceof MainActivity);
        agreeAndPress(R.id.btn_add_card);
    }

    private void agreeAndPress(int button) {
        // performClick toggles the box, so this assumes it starts unchecked. The box is ticked
        // before the button is pressed.
        main.findViewById(R.id.cb_agreement).performClick();
        main.findViewById(button).performClick();
        host.run();
    }

    private AlertDialog confirmationDialog() throws Exception {
        // The latest dialog must exist, be showing and contain the amount prompt, since other
        // dialogs may come up on the way.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.app.getString(R.string.addCard_ConfirmAmount)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm(String amount) throws Exception {
        final AlertDialog dialog = confirmationDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(amount);
        // The amount goes into the dialog's first EditText before the positive button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The agreement link of the fragment shown, then the text the agreement screen shows, with no loading
     * spinner left; the screen may be paused and resumed before the text comes.
     */
    private String agreement(boolean pausedOnTheWay) throws Exception {
        // tv_agreement belongs to whichever fragment main is showing, the card one or the purse
        // one.
        main.findViewById(R.id.tv_agreement).performClick();
        if (pausedOnTheWay) {
            host.run();
            for (int i = 0; i < 2; i++) { // twice, so that two resumes come before an answer
                host.background();
                host.foreground();
            }
        }
        // The text has arrived once the WebView has received data through loadDataWithBaseURL.
        host.runUntil(() -> host.top() instanceof AgreementTextAct
                && shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        // No ProgressDialog may still be showing after the text arrives, including after the pause
        // and resume cycles.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        final String text = shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // Finishing the agreement screen returns to main for the test's next step.
        host.top().finish();
        host.run();
        return text;
    }

    /** The row that holds the text view with this text: its nearest parent that holds the view id. */
    private static void click(View text, int id) {
        // Climbs from the text view through its parents until one contains a view with this id,
        // and clicks that view.
        View row = text;
        while (row.findViewById(id) == null) row = (View) row.getParent();
        row.findViewById(id).performClick();
    }

    /** The first view that is a TextView with this text, or an instance of this class. */
    private static View find(View view, Object what) {
        // A Class argument matches by type; anything else matches a TextView whose characters
        // equal its toString(), searched depth-first, with null when nothing matches.
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && what.toString().contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        return null;
    }
}
