/*
 * Binds a list of work logs to rows of item_work_log and exposes the rows' clicks as four RxJava
 * streams. updateWorkLogs replaces the list and rebinds every row. For each row, onBindViewHolder
 * formats the address, date, execution order and status and attaches listeners, and each listener
 * pushes that row's work log into its own PublishSubject. Observers reach those subjects through
 * the four getters, typed as Observable so they cannot emit into them.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;

/**
 * The main screen's work-log list. A tap on a row and on its edit, info and refuse buttons are
 * emitted with the row's work log. Only an available work log can be refused.
 */
public class WorkLogsAdapter extends RecyclerView.Adapter<WorkLogsAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * SimpleDateFormat keeps mutable state, so sharing it is fine only because both formats are
     * used solely from onBindViewHolder on the UI thread.
     */
    private final SimpleDateFormat visualDateFormat;
    private final SimpleDateFormat fieldDateFormat;
    /**
     * Replaced, never mutated, by updateWorkLogs, so later changes to the caller's list do not
     * reach the adapter until the next update.
     */
    private List<LightweightWorkLog> workLogs = new ArrayList<>();

    /**
     * A PublishSubject keeps nothing and emits only to current subscribers, so a click made before
     * anyone subscribes is lost.
     */
    private final PublishSubject<LightweightWorkLog> viewClickedSubject = PublishSubject.create();
    private final PublishSubject<LightweightWorkLog> itemEditSubject = PublishSubject.create();
    private final PublishSubject<LightweightWorkLog> itemInfoSubject = PublishSubject.create();
    private final PublishSubject<LightweightWorkLog> itemRefuseSubject = PublishSubject.create();

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView addressTextView;
        final TextView dateTextView;
        final TextView orderTextView;
        final TextView statusTextView;
        final View editButton;
        final View infoButton;
        final View refuseButton;

        ViewHolder(View itemView) {
            super(itemView);
            addressTextView = itemView.findViewById(R.id.work_log_address);
            dateTextView = itemView.findViewById(R.id.work_log_date);
            orderTextView = itemView.findViewById(R.id.work_log_order);
            statusTextView = itemView.findViewById(R.id.work_log_status);
            editButton = itemView.findViewById(R.id.work_log_edit_button);
            infoButton = itemView.findViewById(R.id.work_log_info_button);
            refuseButton = itemView.findViewById(R.id.work_log_refuse_button);
        }
    }

    public WorkLogsAdapter(Context context, Locale locale) {
        this.inflater = LayoutInflater.from(context);
        this.visualDateFormat = new SimpleDateFormat("EEE dd. MMM", locale);
        this.fieldDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
    }

    public void updateWorkLogs(List<LightweightWorkLog> workLogs) {
        // The list is copied, and notifyDataSetChanged then rebinds all visible rows without item
        // animations.
        this.workLogs = new ArrayList<>(workLogs);
        notifyDataSetChanged();
    }

    public Observable<LightweightWorkLog> getViewClickedObservable() {
        return viewClickedSubject;
    }

    public Observable<LightweightWorkLog> getItemEditObservable() {
        return itemEditSubject;
    }

    public Observable<LightweightWorkLog> getItemInfoObservable() {
        return itemInfoSubject;
    }

    public Observable<LightweightWorkLog> getItemRefuseObservable() {
        return itemRefuseSubject;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_work_log, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LightweightWorkLog workLog = workLogs.get(position);
        holder.addressTextView.setText(AssignmentsAdapter.joinAddress(workLog.address1, workLog.address2));
        // A date that cannot be read is shown as it is
        String date = workLog.date != null ? workLog.date : "";
        try {
            // parse reads from the start and ignores trailing text, so both "2025-06-03" and
            // "2025-06-03T10:00" become a short weekday, a two-digit day with a dot and a short
            // month in the adapter's locale. A null date becomes "", which fails to parse and
            // stays empty.
            date = visualDateFormat.format(fieldDateFormat.parse(date));
        } catch (Exception e) {
        }
        holder.dateTextView.setText(date);
        holder.orderTextView.setText(getOrderText(workLog.execution_order));
        holder.statusTextView.setText(getStatusText(workLog.status));
        // Visibility is set both ways because a recycled holder may still show the refuse button
        // from a row with another status.
        holder.refuseButton.setVisibility(workLog.status == LightweightWorkLog.Status.available ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind, so a recycled row emits the work log it shows now
        // and not the one it was first bound to.
        holder.itemView.setOnClickListener(v -> viewClickedSubject.onNext(workLog));
        holder.editButton.setOnClickListener(v -> itemEditSubject.onNext(workLog));
        holder.infoButton.setOnClickListener(v -> itemInfoSubject.onNext(workLog));
        holder.refuseButton.setOnClickListener(v -> itemRefuseSubject.onNext(workLog));
    }

    @Override
    public int getItemCount() {
        return workLogs.size();
    }

    /**
     * executionOrder is a boxed Integer and the comparison with -1 unboxes it, so null has to be
     * handled first. For example, 3 gives "Nr. 3".
     */
    private static String getOrderText(Integer executionOrder) {
        if (executionOrder == null) {
            return "";
        }
        // -1 exempts the work log from the ordering
        return executionOrder == -1 ? "Fri rekkefølge" : "Nr. " + executionOrder;
    }

    private static String getStatusText(LightweightWorkLog.Status status) {
        if (status == null) {
            return "";
        }
        // A switch on a null enum throws NullPointerException, hence the check above; any status
        // other than these three shows as "".
        switch (status) {
            case available:
                return "Tilgjengelig";
            case in_progress:
                return "Påbegynt";
            case completed:
                return "Fullført";
            default:
                return "";
        }
    }
}
