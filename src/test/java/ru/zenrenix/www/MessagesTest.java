/*
 * Robolectric tests of the driver's chats, the incoming-message popup, the notification, news and
 * the messages badge, with the app signed in as driver 101 or 103 to the stub dispatch server in
 * host.server. A second driver, DriverClient, signs in over its own socket to send messages and
 * read what the app delivers, while host.server writes as the dispatcher or the system and
 * publishes news. newProcess resets the static chat and news state, and store writes the chain
 * file an earlier run would leave. Together they let the tests check what is kept across restarts
 * and sign-ins. The helpers read the chat list, the list screens and the badge by view id, binding
 * rows through the adapters.
 */
package ru.zenrenix.www;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.MessageChains;
import ru.zenrenix.www.Storage.DriverMessage.PersonalMessage;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.ui.IncomingMessageAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.ui.TemplatesListAct;
import ru.zenrenix.www.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Resets the static chat and news state before the host starts, so each test begins as a
        // new process would.
        newProcess();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void writesToAnotherDriverAndToAllDriversWithATemplate() throws Exception {
        final MainActivity main = signIn("101", "1111");
        // Driver 103 signs in on its own connection, closed by try-with-resources at the end.
        try (DriverClient other = new DriverClient(103, "3333")) {
            chats(main);
            main.findViewById(R.id.simpleButtonAdd).performClick();
            host.run();
            final Activity compose = host.top();
            ((EditText) compose.findViewById(R.id.editRecipient)).setText("103");
            ((EditText) compose.findViewById(R.id.editText)).setText("Where are you?");
            compose.findViewById(R.id.sendBtn).performClick();
            // The message relayed to 103 carries the sender's login, 101, as from.
            final JsonObject got = other.next("message");
            assertEquals("101", got.get("from").getAsString());
            assertEquals("Where are you?", got.get("text").getAsString());
            // Sending moves to the chat with 103, and the first row counts as delivered once its
            // status icon is ic_message_send.
            host.runUntil(() -> host.top() instanceof PersonalMessagesAct && delivered(host.top(), 0));
            assertEquals(main.getString(R.string.s_chat_driver, "103"), caption(host.top()));

            // The recipient * writes to all drivers, which gives 101 a second chain, the
            // all-drivers chat.
            other.send("message", "to", "*", "text", "Traffic jam on the bridge");
            host.runUntil(() -> DrvMessages.getMessageChains().size() == 2);
            host.top().finish();
            host.run();
            // With the driver chat closed, the all-drivers chat opens from its row in the chat
            // list.
            open(main, main.getString(R.string.s_chat_all_drivers));
            final Activity chat = host.top();
            assertEquals(asList("Traffic jam on the bridge"), texts(chat));
            chat.findViewById(R.id.iv_templates).performClick();
            host.run();
            final Activity templates = host.top();
            assertTrue(templates instanceof TemplatesListAct);
            tapRow(templates, 1);
            // The templates screen's result code and intent are passed into the chat's
            // onActivityResult with request code 0, which fills the chat's text.
            shadowOf(chat).callOnActivityResult(0, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
            host.run();
            chat.findViewById(R.id.sendBtn).performClick();

            // A message to all reaches 103 with from set to *, the chat's address, not its author.
            final JsonObject toAll = other.next("message");
            assertEquals("*", toAll.get("from").getAsString());
            assertEquals("I am on my way", toAll.get("text").getAsString());
            host.runUntil(() -> delivered(chat, 1));
            // The server's log lists messages as sender>recipient: text, here 103's and then
            // 101's, both to *.
            assertEquals(asList("103>*: Traffic jam on the bridge", "101>*: I am on my way"), host.server.dispatcherMessages());
        }
    }

    @Test
    public void messageWrittenOfflineIsSentOnReconnectAndEachConfirmationTicksItsOwn() throws Exception {
        // Both configured addresses point at the one local port, so a reconnect through either
        // reaches the restarted server.
        final String port = Preferences.getString(Preferences.KEY_SERVER_PORT_1, "");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(Preferences.KEY_SERVER_ADDRESS_2, "127.0.0.1")
                .putString(Preferences.KEY_SERVER_PORT_2, port).commit();
        final MainActivity main = signIn("101", "1111");
        chats(main);
        open(main, main.getString(R.string.s_chat_dispatcher));
        final Activity chat = host.top();

        // Stopping the server drops the connection; the test waits until Core no longer reports a
        // successful sign-in before writing.
        host.server.stop();
        host.runUntil(() -> !Core.getSuccessAuth());
        // Running late is written while offline and has to be held until the connection is back.
        write(chat, "Running late");
        host.server.start(Integer.parseInt(port));
        // Waits for both sides: the server sees 101 signed in and the app sees its sign-in
        // succeed.
        host.runUntil(() -> host.server.isSignedIn(101) && Core.getSuccessAuth());
        write(chat, "Ten minutes");
        // Rows 0 and 1 must each show delivered, so each confirmation marks its own message.
        host.runUntil(() -> delivered(chat, 0) && delivered(chat, 1));

        // The server logs the offline message first and the second one after, both to the
        // dispatcher, 0.
        assertEquals(asList("101>0: Running late", "101>0: Ten minutes"), host.server.dispatcherMessages());
    }

    @Test
    public void dispatcherSystemAndAnotherDriverWritesReachThePopupTheChatsAndTheBadge() throws Exception {
        final MainActivity main = signIn("101", "1111");
        // Recipient 0 is the dispatcher; with the app in front, the message brings up the
        // IncomingMessageAct popup.
        host.server.writeToDriver(101, "0", "Come to the office");
        host.runUntil(() -> host.top() instanceof IncomingMessageAct);
        final Activity popup = host.top();
        assertEquals(asList("Dispatcher: Come to the office"), texts(popup));
        // The badge counts the one unread message before it is opened.
        assertEquals("1", badge(main));
        // Tapping the popup row opens the dispatcher chat, which reads the message and empties the
        // badge.
        tapRow(popup, 0);
        host.run();
        assertEquals(main.getString(R.string.s_chat_dispatcher), caption(host.top()));
        assertEquals(asList("Come to the office"), texts(host.top()));
        assertEquals("", badge(main));
        host.top().finish();
        host.run();

        chats(main);
        try (DriverClient other = new DriverClient(103, "3333")) {
            other.send("message", "to", "101", "text", "Coffee?");
            // 103 writes straight to 101 while the server writes from @, shown in the system chat;
            // together they bring the badge to 2.
            host.server.writeToDriver(101, "@", "New tariffs from Monday");
            host.runUntil(() -> "2".equals(badge(main)));
        }
        // With the chat list showing, these messages raise no popup and the main screen stays on
        // top.
        assertTrue(host.top() instanceof MainActivity);
        final View driver = chatRow(main, main.getString(R.string.s_chat_driver, "103"));
        assertEquals("Coffee?", text(driver, R.id.tv_info));
        // The row's own badge counts that chat's unread messages, 1.
        assertEquals("1", text(driver, R.id.badge_text));
        assertEquals("New tariffs from Monday", text(chatRow(main, main.getString(R.string.s_chat_system)), R.id.tv_info));
    }

    @Test
    public void messageInTheBackgroundIsNotified() throws Exception {
        signIn("101", "1111");
        // In the background the message is expected as a notification instead of the popup.
        host.background();
        host.server.writeToDriver(101, "0", "Call me");
        // Polls for up to 10 s of real time, sleeping 20 ms and idling the main looper each round,
        // because the server writes in real time while the looper runs only when idled.
        final long end = System.currentTimeMillis() + 10000;
        Notification push = null;
        while (push == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications())
                if ("Call me".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) push = n;
        }
        host.foreground();

        assertNotNull(push);
        // The notification's title is the dispatcher chat's name and its text the message.
        assertEquals(host.app.getString(R.string.s_chat_dispatcher), String.valueOf(push.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // its channel lets it sound
        assertTrue(((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(push.getChannelId()).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
    }

    @Test
    public void deletedMessagesAndChatsAndAMutedChatStaySoAfterARestart() throws Exception {
        final MainActivity main = signIn("101", "1111");
        chats(main);
        try (DriverClient other = new DriverClient(103, "3333")) {
            // Four messages come in: two from the dispatcher, one from 103 to 101 and one from 103
            // to all, so the badge reaches 4.
            host.server.writeToDriver(101, "0", "First");
            host.server.writeToDriver(101, "0", "Second");
            other.send("message", "to", "101", "text", "Hi");
            other.send("message", "to", "*", "text", "Rain soon");
            host.runUntil(() -> "4".equals(badge(main)));
        }
        open(main, main.getString(R.string.s_chat_dispatcher));
        // Tapping row 0 marks First, so the delete below removes only that message.
        tapRow(host.top(), 0);
        deleteInChat();
        assertEquals(asList("Second"), texts(host.top()));
        host.top().finish();
        host.run();
        // With nothing marked, deleting in the 103 chat removes the whole chat and returns to the
        // main screen.
        open(main, main.getString(R.string.s_chat_driver, "103"));
        deleteInChat();
        assertTrue(host.top() instanceof MainActivity);
        // Five seconds of looper time pass here and after the mute, so delayed posted work has run
        // before the simulated restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        open(main, main.getString(R.string.s_chat_all_drivers));
        // The mute button silences the all-drivers chat; its icon is checked again after the
        // restart.
        host.top().findViewById(R.id.iv_mute).performClick();
        host.top().finish();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Resetting the static state makes the chat list read the stored files again.
        newProcess();
        reopenChats(main);
        // The deleted 103 chat stays gone, and the dispatcher chat's last message is Second, the
        // one kept.
        assertNull(chatRow(main, main.getString(R.string.s_chat_driver, "103")));
        assertEquals("Second", text(chatRow(main, main.getString(R.string.s_chat_dispatcher)), R.id.tv_info));
        open(main, main.getString(R.string.s_chat_all_drivers));
        assertEquals(R.drawable.ic_sound_off,
                shadowOf(((ImageView) host.top().findViewById(R.id.iv_mute)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newsReachTheNewsRowAndListAndAreKept() throws Exception {
        final MainActivity main = signIn("101", "1111");
        chats(main);
        host.server.publishNews("Fuel prices up from Monday");
        // The unread news count is 2: the item just published plus the airport item the server
        // already has, listed second.
        host.runUntil(() -> News.getUnreadCount() == 2);
        final String newsTitle = main.getString(R.string.s_chat_news);
        assertEquals("Fuel prices up from Monday", text(chatRow(main, newsTitle), R.id.tv_info));
        assertEquals("2", text(chatRow(main, newsTitle), R.id.badge_text));

        open(main, newsTitle);
        final List<String> list = texts(host.top());
        assertTrue(host.top() instanceof NewsListAct);
        // Each news row ends with a newline and the news text, the newest first.
        assertTrue(list.get(0).endsWith("\nFuel prices up from Monday"));
        assertTrue(list.get(1).endsWith("\nThe airport parking is closed for repairs until Monday."));
        host.top().finish();
        host.run();
        // Viewing the list marks the news read, so the row's badge is GONE.
        assertEquals(View.GONE, chatRow(main, newsTitle).findViewById(R.id.badge_text).getVisibility());

        // After the restart the news row still shows the latest item.
        newProcess();
        reopenChats(main);
        assertEquals("Fuel prices up from Monday", text(chatRow(main, newsTitle), R.id.tv_info));
    }

    @Test
    public void badgeShowsTheStoredUnreadCountFromTheStart() throws Exception {
        // Two unread messages are stored for 101 before sign-in; the badge shows 2 without the
        // chat list being opened.
        store("101", incoming("Are you free?", 1), incoming("Please answer", 0));
        final MainActivity main = signIn("101", "1111");

        assertEquals("2", badge(main));
    }

    @Test
    public void signingOutAndInAsAnotherDriverShowsThatDriversChatsOnly() throws Exception {
        // The unread message stored for 103 must not appear in 101's session.
        store("103", incoming("Stored for 103", 1));
        final MainActivity main = signIn("101", "1111");
        chats(main);
        host.server.writeToDriver(101, "0", "For 101");
        host.runUntil(() -> "1".equals(badge(main)));
        // Exit from the main menu signs 101 out; the test waits for the server to see it gone.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
        AppHost.click(main.getWindow().getDecorView(), main.getString(R.string.menu_exit));
        host.runUntil(() -> !host.server.isSignedIn(101));

        final MainActivity next = signIn("103", "3333");
        // 103's badge counts only its own stored message, 1, and not 101's For 101.
        assertEquals("1", badge(next));
        chats(next);
        assertEquals("Stored for 103", text(chatRow(next, next.getString(R.string.s_chat_dispatcher)), R.id.tv_info));
        // Reads 101's chain file straight from storage and asserts it is empty after the switch.
        assertTrue(((MessageChains) Utils.loadFileBySerializable("message_chains_101.dat")).isEmpty());
    }

    @Test
    public void firstMessageBeforeTheChatsAreLoadedJoinsTheStoredOnes() throws Exception {
        // Stored comes from the file, while New arrives after newProcess cleared the loaded chats
        // and before the chat list reloads them.
        store("101", incoming("Stored", 1));
        final MainActivity main = signIn("101", "1111");
        newProcess();
        host.server.writeToDriver(101, "0", "New");
        host.runUntil(() -> host.top() instanceof IncomingMessageAct);
        host.top().finish();
        host.run();

        chats(main);
        open(main, main.getString(R.string.s_chat_dispatcher));
        // The chat holds both, the stored message first, so the new message joined the stored
        // chain.
        assertEquals(asList("Stored", "New"), texts(host.top()));
    }

    @Test
    public void autoDeleteWithStoredChatsCountsWithoutLoadingAgain() throws Exception {
        // Auto-delete is switched on before sign-in, so it applies to the stored chats as they are
        // counted.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(Preferences.KEY_USE_AUTO_DELETE_MESSAGE, true).commit();
        // One message is 48 hours old and one 1 hour old; with auto-delete on, only Recent is kept
        // and counted.
        store("101", incoming("Two days old", 48), incoming("Recent", 1));
        final MainActivity main = signIn("101", "1111");

        // The badge shows 1 at sign-in, the old message already left out.
        assertEquals("1", badge(main));
        chats(main);
        open(main, main.getString(R.string.s_chat_dispatcher));
        assertEquals(asList("Recent"), texts(host.top()));
    }

    // ----- helpers ----- //

    /** What a new process of the app starts with: no chats or news loaded. */
    private static void newProcess() throws Exception {
        // login is reset on both classes and chainList replaced with a new MessageChains, by
        // reflection through getDeclaredField and setAccessible.
        for (Class<?> c : asList(DrvMessages.class, News.class)) {
            final Field login = c.getDeclaredField("login");
            login.setAccessible(true);
            login.set(null, "");
        }
        final Field chains = DrvMessages.class.getDeclaredField("chainList");
        chains.setAccessible(true);
        chains.set(null, new MessageChains());
    }

    /** The dispatcher's messages as an earlier run of the app left them for the driver, unread. */
    private static void store(String login, PersonalMessage... messages) {
        // Every message goes into the chain with opponent 0, then the chains are serialized to
        // message_chains_<login>.dat, the same name the test reads back for 101.
        final MessageChains chains = new MessageChains();
        for (PersonalMessage m : messages)
            chains.getByOpponentOrCreate("0").addIncoming(m);
        Utils.saveFileBySerializable("message_chains_" + login + ".dat", chains);
    }

    private static PersonalMessage incoming(String text, int hoursOld) {
        final PersonalMessage message = new PersonalMessage();
        message.setIncoming(Core.getApplication(), text);
        // The time is moved back by hoursOld × 3600, so it is counted in seconds; 48 hours gives
        // 172800.
        message.time -= hoursOld * 3600L;
        return message;
    }

    private MainActivity signIn(String login, String password) throws Exception {
        host.signIn(login, password);
        // Waits until the driver is available and the main screen is on top, then returns that
        // screen.
        host.runUntil(() -> Core.driverIsAvailable() && host.top() instanceof MainActivity);
        return (MainActivity) host.top();
    }

    private void chats(MainActivity main) {
        // The messages button of the navigation bar, found by its label, shows the chat list.
        AppHost.click(navBar(main), main.getString(R.string.btn_messages));
        host.run();
    }

    /** Home, then the chat list again: it is read afresh. */
    private void reopenChats(MainActivity main) {
        // Going home first makes the chat list build anew when the messages button is tapped
        // again.
        AppHost.click(navBar(main), main.getString(R.string.main));
        host.run();
        chats(main);
    }

    /** Opens the chat (or the news) of that row of the chat list. */
    private void open(MainActivity main, String title) {
        // The click must succeed, so a title with no row in the chat list fails here.
        assertTrue(AppHost.click(chatRow(main, title), title));
        host.run();
    }

    private void write(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.editText)).setText(text);
        chat.findViewById(R.id.sendBtn).performClick();
        host.run();
    }

    /** Deletes in the chat on top (the marked messages, or the whole chat) and confirms. */
    private void deleteInChat() {
        host.top().findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** The activity's navigation bar, below the fragments (the home screen has a nav_panel of its own). */
    private static ViewGroup navBar(MainActivity main) {
        // The bar is taken as the third child of the fragment container's parent, by position
        // rather than by id.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.fragment_container).getParent()).getChildAt(2);
    }

    /** The messages badge of the navigation bar, "" while hidden. */
    private static String badge(MainActivity main) {
        final TextView badge = navBar(main).getChildAt(2).findViewById(R.id.textCounter);
        // The counter sits in the bar's third child; any visibility other than VISIBLE reads as
        // hidden.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The row of the chat list with this title, as the list binds it; null if none. */
    private static View chatRow(MainActivity main, String title) {
        final ListView list = main.findViewById(R.id.lv_chats);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            // Each row is built by the adapter and matched on its tv_text title.
            if (title.equals(text(row, R.id.tv_text))) return row;
        }
        return null;
    }

    /** The texts of the rows of a list screen (a chat, the news, the popup), as its list binds them. */
    private static List<String> texts(Activity screen) {
        // Chats, news and the popup all keep their list under the id linearLayout, with each row's
        // text in R.id.text.
        final ListView list = screen.findViewById(R.id.linearLayout);
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            result.add(text(list.getAdapter().getView(i, null, list), R.id.text));
        return result;
    }

    private static boolean delivered(Activity chat, int position) {
        final ListView list = chat.findViewById(R.id.linearLayout);
        // A row not yet in the list counts as not delivered, so runUntil can poll before the
        // message shows.
        if (position >= list.getAdapter().getCount()) return false;
        final View row = list.getAdapter().getView(position, null, list);
        // Delivered is read from the resource the status icon was made from, ic_message_send.
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewStatus)).getDrawable()).getCreatedFromResId()
                == R.drawable.ic_message_send;
    }

    private static void tapRow(Activity screen, int position) {
        final ListView list = screen.findViewById(R.id.linearLayout);
        // The position is passed as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String caption(Activity screen) {
        // Searching from the content view finds the caption in whichever layout the screen uses.
        return text(screen.findViewById(android.R.id.content), R.id.tv_caption);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
