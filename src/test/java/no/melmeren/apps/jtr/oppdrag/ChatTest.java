/*
 * Drives the chat screen against a local HTTP backend that starts once for the whole class, so
 * both tests share its state. Each test logs in, builds the activities with Robolectric and
 * compares what the RecyclerView shows with the channel's messages in tenant 1's backend state.
 * backendMessages takes a deep copy of the message array under a lock on the backend object, and
 * backendMessage searches that copy by text. officeSends posts mutations straight to the backend's
 * /app/state endpoint under a second session, so the app sees those messages only after its next
 * sync.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import no.melmeren.apps.jtr.oppdrag.activity.ChatMessagesActivity;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;

/** Reading (J54) and sending (J55) chat messages in the tenant's channel, against the stand-in backend. */
public class ChatTest extends AppTestCase {

    /**
     * Key of the chat channel inside the tenant's "chat" object; only this channel's messages are
     * read or written here.
     */
    private static final String CHANNEL = "eac24429-03cc-4a89-9965-1a48188e8df8";
    /**
     * User ids as the backend stores them in user_id and unread_by_user_ids; KARI is the logged-in
     * user and OLA the other participant.
     */
    private static final int KARI = 2;
    private static final int OLA = 1;

    /**
     * Runs once before the class's tests, not before each one.
     */
    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    private static JsonArray backendMessages() {
        // Reads under the backend's monitor, the same lock the other helpers take. The deep copy
        // gives callers a snapshot they can iterate after the lock is released.
        synchronized (backend) {
            return backend.tenantState(1).getAsJsonObject("chat").getAsJsonObject(CHANNEL).getAsJsonArray("messages").deepCopy();
        }
    }

    /**
     * Linear search over a fresh snapshot; the first message with exactly this text wins.
     */
    private static JsonObject backendMessage(String text) {
        for (JsonElement m : backendMessages()) {
            if (m.getAsJsonObject().get("message").getAsString().equals(text)) {
                return m.getAsJsonObject();
            }
        }
        // Null means the backend holds no such message yet, which is what the waitFor condition on
        // the sent message polls for.
        return null;
    }

    /** Kari opens the chat from the main screen's badge; the unread message is marked read at the backend and the badge goes. */
    @Test
    public void readingTheChannelMarksItsUnreadMessagesRead() {
        // The main screen is built only after login; the badge then needs a sync before it shows.
        login(USER_EMAIL, USER_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View chatButton = main.findViewById(R.id.chat_messages_button);
        TextView badge = main.findViewById(R.id.chat_messages_button_badge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE, 30);
        assertEquals(View.VISIBLE, chatButton.getVisibility());
        // One unread message in the channel gives the badge text "1".
        assertEquals("1", badge.getText().toString());

        chatButton.performClick();
        // The click only records the intent in Robolectric's shadow, so the chat activity is built
        // from that recorded intent to check what the main screen really sends.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessagesActivity.class.getName(), started.getComponent().getClassName());
        ChatMessagesActivity chat = Robolectric.buildActivity(ChatMessagesActivity.class, started).setup().get();

        assertEquals("Driftssentral", ((TextView) chat.findViewById(R.id.chat_channel_name)).getText().toString());
        RecyclerView messages = chat.findViewById(R.id.chat_messages);
        // Every message the backend holds for the channel shows as one row.
        assertEquals(backendMessages().size(), messages.getAdapter().getItemCount());
        ArrayList<View> shown = new ArrayList<>();
        messages.findViewsWithText(shown, "Husk sjekklisten på Bryggen i dag.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // The unread list empties only once the app has told the backend the message was read; the
        // badge is checked after that and must become INVISIBLE rather than GONE.
        waitFor(() -> backendMessage("Husk sjekklisten på Bryggen i dag.").getAsJsonArray("unread_by_user_ids").isEmpty(), 30);
        waitFor(() -> badge.getVisibility() == View.INVISIBLE, 30);
    }

    /** The text shown in the given row; row 0 is the bottom one. */
    private static String shownAt(RecyclerView messages, int position) {
        // Creates a fresh holder of view type 0 and binds it to the position instead of reading
        // laid-out children, so no layout pass is needed; each row is expected to have a
        // chat_message_text view.
        RecyclerView.Adapter adapter = messages.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(messages, 0);
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.chat_message_text)).getText().toString();
    }

    /** Ola, at the office, posts the texts through the stand-in's app/state in one request, so they share a created_at second. */
    private static void officeSends(String... texts) throws Exception {
        // Registers the session token "office" for OLA straight into the backend's session map, so
        // the request below is accepted without a login.
        JsonObject session = new JsonObject();
        session.addProperty("user_id", OLA);
        synchronized (backend) {
            backend.sessions().add("office", session);
        }
        // One AddChatMessageMutation per text, all sent in a single request body.
        JsonArray mutations = new JsonArray();
        for (String text : texts) {
            JsonObject m = new JsonObject();
            m.addProperty("mutation", "AddChatMessageMutation");
            m.addProperty("channelUuid", CHANNEL);
            // A new random uuid per message, so texts sent in several runs never share a key.
            m.addProperty("messageUuid", UUID.randomUUID().toString());
            m.addProperty("userId", OLA);
            m.addProperty("userName", "Ola Admin");
            m.addProperty("message", text);
            mutations.add(m);
        }
        JsonObject request = new JsonObject();
        request.add("mutations", mutations);
        // setDoOutput makes the connection send a body, so it goes out as a POST; reading the
        // response code sends it and fails the test on any answer other than 200.
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + BACKEND_PORT + "/app/state").openConnection();
        post.setRequestProperty("X-ZAPIT-Token", "office");
        post.setRequestProperty("X-ZAPIT-TenantID", "1");
        post.setDoOutput(true);
        // UTF-8 because the texts carry Norwegian letters.
        post.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Kari writes twice in a row; the messages reach the backend, unread by Ola, the other participant, and the later
     * one stays at the bottom, also after the backend's copies and two office messages of one second have come back.
     */
    @Test
    public void sentMessagesReachTheOtherParticipantUnreadAndShowInOrder() throws Exception {
        login(USER_EMAIL, USER_PASSWORD);
        // Built with no intent, so the screen picks the channel itself; the wait on the channel
        // name shows the channel has loaded.
        ActivityController<ChatMessagesActivity> controller = Robolectric.buildActivity(ChatMessagesActivity.class).setup();
        ChatMessagesActivity chat = controller.get();
        waitFor(() -> "Driftssentral".equals(((TextView) chat.findViewById(R.id.chat_channel_name)).getText().toString()), 30);

        EditText text = chat.findViewById(R.id.message_edittext);
        View send = chat.findViewById(R.id.message_send_button);
        // An empty text is sent first and must create nothing; the backend count of 3 further down
        // checks that.
        text.setText("");
        send.performClick();
        text.setText("Mottatt, kjører til Nygårdsgaten 5 nå");
        send.performClick();
        // The input field is cleared after each send.
        assertEquals("", text.getText().toString());
        text.setText("Ferdig spylt kl. 13:40 – 2 kummer, alt OK");
        send.performClick();
        RecyclerView messages = chat.findViewById(R.id.chat_messages);
        // Three rows: the two new messages plus the one the channel already held. They show
        // locally within 5 s, before any backend round trip.
        waitFor(() -> messages.getAdapter().getItemCount() == 3, 5);
        assertEquals("Ferdig spylt kl. 13:40 – 2 kummer, alt OK", shownAt(messages, 0));

        // Waits for the later of the two sends; the earlier one is then expected at the backend
        // too.
        waitFor(() -> backendMessage("Ferdig spylt kl. 13:40 – 2 kummer, alt OK") != null, 30);
        JsonObject message = backendMessage("Mottatt, kjører til Nygårdsgaten 5 nå");
        assertEquals(KARI, message.get("user_id").getAsInt());
        assertEquals("Kari Nordmann", message.get("user_name").getAsString());
        // The sender is not in the unread list; only the other participant is.
        assertEquals(1, message.getAsJsonArray("unread_by_user_ids").size());
        assertEquals(OLA, message.getAsJsonArray("unread_by_user_ids").get(0).getAsInt());
        // The empty text sent nothing
        assertEquals(3, backendMessages().size());

        // Both office texts go up in one request and so share a created_at second; the order below
        // must still follow the order they were sent in.
        officeSends("Fint, neste er Bryggen.", "Ring kunden først.");
        // Starts a sync at once instead of waiting for the next scheduled one.
        app().getModelSyncManager().triggerModelSync();
        waitFor(() -> messages.getAdapter().getItemCount() == 5, 30);
        // Five rows, read bottom up: the second office text, the first office text, then the
        // user's later and earlier messages.
        assertEquals("Ring kunden først.", shownAt(messages, 0));
        assertEquals("Fint, neste er Bryggen.", shownAt(messages, 1));
        assertEquals("Ferdig spylt kl. 13:40 – 2 kummer, alt OK", shownAt(messages, 2));
        assertEquals("Mottatt, kjører til Nygårdsgaten 5 nå", shownAt(messages, 3));
    }
}
