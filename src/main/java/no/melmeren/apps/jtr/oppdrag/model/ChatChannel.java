package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatChannel {
    public String uuid;
    public String name;
    public List<Integer> user_participants = new ArrayList<>();
    public List<ChatMessage> messages = new ArrayList<>();

    /**
     * Merges channels from the backend into the local map. A new channel is added whole. For a
     * known channel the name and participants are taken from the incoming copy, and its messages
     * are merged by uuid: an incoming message replaces the local one with the same uuid, or is
     * put in front, in the incoming order, as the list holds the newest first. Returns true if
     * anything was added or replaced.
     */
    public static boolean mergeChatChannels(Map<String, ChatChannel> chatChannels, Map<String, ChatChannel> incomingChatChannels) {
        boolean changed = false;
        for (Map.Entry<String, ChatChannel> entry : incomingChatChannels.entrySet()) {
            ChatChannel incoming = entry.getValue();
            ChatChannel existing = chatChannels.get(entry.getKey());
            if (existing == null) {
                chatChannels.put(entry.getKey(), incoming);
                changed = true;
                continue;
            }
            existing.name = incoming.name;
            existing.user_participants = incoming.user_participants;
            if (incoming.messages == null)
                continue;
            int front = 0;
            for (ChatMessage message : incoming.messages) {
                int index = -1;
                for (int i = 0; i < existing.messages.size(); ++i) {
                    if (existing.messages.get(i).uuid.equals(message.uuid)) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0)
                    existing.messages.set(index, message);
                else
                    existing.messages.add(front++, message);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Counts the messages in all channels that the user has not read.
     */
    public static int countUnreadMessages(Map<String, ChatChannel> chatChannels, int userId) {
        int count = 0;
        for (ChatChannel chatChannel : chatChannels.values()) {
            if (chatChannel.messages == null)
                continue;
            for (ChatMessage message : chatChannel.messages) {
                if (message.unread_by_user_ids != null && message.unread_by_user_ids.contains(userId))
                    count++;
            }
        }
        return count;
    }
}
