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

import java.util.ArrayList;

import no.melmeren.apps.jtr.oppdrag.activity.ChatMessagesActivity;
import no.melmeren.apps.jtr.oppdrag.activity.MainActivity;

/** Reading (J54) and sending (J55) chat messages in the tenant's channel, against the stand-in backend. */
public class ChatTest extends AppTestCase {

    private static final String CHANNEL = "eac24429-03cc-4a89-9965-1a48188e8df8";
    private static final int KARI = 2;
    private static final int OLA = 1;

    @BeforeClass
    public static void backendUp() throws Exception {
        startBackend();
    }

    private static JsonArray backendMessages() {
        synchronized (backend) {
            return backend.tenantState(1).getAsJsonObject("chat").getAsJsonObject(CHANNEL).getAsJsonArray("messages").deepCopy();
        }
    }

    private static JsonObject backendMessage(String text) {
        for (JsonElement m : backendMessages()) {
            if (m.getAsJsonObject().get("message").getAsString().equals(text)) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    /** Kari opens the chat from the main screen's badge; the unread message is marked read at the backend and the badge goes. */
    @Test
    public void readingTheChannelMarksItsUnreadMessagesRead() {
        login(USER_EMAIL, USER_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View chatButton = main.findViewById(R.id.chat_messages_button);
        TextView badge = main.findViewById(R.id.chat_messages_button_badge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE, 30);
        assertEquals(View.VISIBLE, chatButton.getVisibility());
        assertEquals("1", badge.getText().toString());

        chatButton.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessagesActivity.class.getName(), started.getComponent().getClassName());
        ChatMessagesActivity chat = Robolectric.buildActivity(ChatMessagesActivity.class, started).setup().get();

        assertEquals("Driftssentral", ((TextView) chat.findViewById(R.id.chat_channel_name)).getText().toString());
        RecyclerView messages = chat.findViewById(R.id.chat_messages);
        assertEquals(backendMessages().size(), messages.getAdapter().getItemCount());
        ArrayList<View> shown = new ArrayList<>();
        messages.findViewsWithText(shown, "Husk sjekklisten på Bryggen i dag.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        waitFor(() -> backendMessage("Husk sjekklisten på Bryggen i dag.").getAsJsonArray("unread_by_user_ids").isEmpty(), 30);
        waitFor(() -> badge.getVisibility() == View.INVISIBLE, 30);
    }

    /** Kari writes to the channel; the message reaches the backend, unread by Ola, the other participant. */
    @Test
    public void sentMessageReachesTheOtherParticipantUnread() {
        login(USER_EMAIL, USER_PASSWORD);
        ActivityController<ChatMessagesActivity> controller = Robolectric.buildActivity(ChatMessagesActivity.class).setup();
        ChatMessagesActivity chat = controller.get();
        waitFor(() -> "Driftssentral".equals(((TextView) chat.findViewById(R.id.chat_channel_name)).getText().toString()), 30);

        EditText text = chat.findViewById(R.id.message_edittext);
        View send = chat.findViewById(R.id.message_send_button);
        text.setText("");
        send.performClick();
        text.setText("Sjekklisten er levert.");
        send.performClick();
        assertEquals("", text.getText().toString());

        waitFor(() -> backendMessage("Sjekklisten er levert.") != null, 30);
        JsonObject message = backendMessage("Sjekklisten er levert.");
        assertEquals(KARI, message.get("user_id").getAsInt());
        assertEquals("Kari Nordmann", message.get("user_name").getAsString());
        assertEquals(1, message.getAsJsonArray("unread_by_user_ids").size());
        assertEquals(OLA, message.getAsJsonArray("unread_by_user_ids").get(0).getAsInt());
        // The empty text sent nothing
        assertEquals(2, backendMessages().size());
        RecyclerView messages = chat.findViewById(R.id.chat_messages);
        assertEquals(2, messages.getAdapter().getItemCount());
    }
}
