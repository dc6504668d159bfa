/*
 * Shows chat messages with their author, formatted send time and text. Each row is aligned to the
 * end when its sender id equals the user id given at construction, and to the start otherwise.
 * updateChatMessages copies the list and redraws every row, and the rows keep whatever order the
 * caller supplies.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;

/**
 * The chat's messages in the given order. The user's own messages are placed to the right.
 */
public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder> {

    private final int userId;
    /**
     * No locale or time zone is passed, so the device defaults apply; the pattern gives
     * day.month.year followed by 24-hour hours:minutes.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private List<ChatMessage> chatMessages = new ArrayList<>();

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView authorTextView;
        final TextView timeTextView;
        final TextView messageTextView;

        ViewHolder(View itemView) {
            super(itemView);
            authorTextView = itemView.findViewById(R.id.chat_message_author);
            timeTextView = itemView.findViewById(R.id.chat_message_time);
            messageTextView = itemView.findViewById(R.id.chat_message_text);
        }
    }

    public ChatMessagesAdapter(int userId) {
        this.userId = userId;
    }

    public void updateChatMessages(List<ChatMessage> chatMessages) {
        // Because this is a copy, edits the caller makes afterwards appear only after the next
        // update.
        this.chatMessages = new ArrayList<>(chatMessages);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatMessage chatMessage = chatMessages.get(position);
        holder.authorTextView.setText(chatMessage.user_name);
        // created_at is in seconds
        holder.timeTextView.setText(timeFormat.format(new Date(chatMessage.created_at * 1000)));
        holder.messageTextView.setText(chatMessage.message);
        ((LinearLayout) holder.itemView).setGravity(chatMessage.user_id == userId ? Gravity.END : Gravity.START);
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }
}
