/*
 * Binds lightweight assignments to the rows of a RecyclerView, turning epoch-second dates, two
 * address lines and the type and status enums into Norwegian display text. The owner pushes a
 * fresh list through updateAssignments, which copies it and redraws everything. Taps on a row and
 * on its edit button are passed on to subscribers through two subjects exposed as observables. The
 * editable and showOperator flags are fixed at construction and decide, for each row, whether the
 * edit button and the operator name are shown.
 */
package no.melmeren.apps.jtr.oppdrag.util;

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
import java.util.Date;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

/**
 * The main screen's assignment lists. A tap on a row and a tap on its edit button (shown when the
 * list is editable) are emitted with the row's assignment. The operator is shown when asked for,
 * since admins see everybody's assignments.
 */
public class AssignmentsAdapter extends RecyclerView.Adapter<AssignmentsAdapter.ViewHolder> {

    private final boolean editable;
    private final boolean showOperator;
    private final SimpleDateFormat dateFormat;
    /**
     * Starts empty, so getItemCount is 0 before the first update; only updateAssignments replaces
     * it, and always as a whole.
     */
    private List<LightweightAssignment> assignments = new ArrayList<>();

    /**
     * A PublishSubject emits only to subscribers present at the moment of the tap, so earlier taps
     * are not replayed to later subscribers.
     */
    private final PublishSubject<LightweightAssignment> viewClickedSubject = PublishSubject.create();
    private final PublishSubject<LightweightAssignment> itemEditSubject = PublishSubject.create();

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView displayIdTextView;
        final TextView dateTextView;
        final TextView addressTextView;
        final TextView typeTextView;
        final TextView statusTextView;
        final TextView operatorTextView;
        final View editButton;

        ViewHolder(View itemView) {
            super(itemView);
            displayIdTextView = itemView.findViewById(R.id.assignment_display_id);
            dateTextView = itemView.findViewById(R.id.assignment_date);
            addressTextView = itemView.findViewById(R.id.assignment_address);
            typeTextView = itemView.findViewById(R.id.assignment_type);
            statusTextView = itemView.findViewById(R.id.assignment_status);
            operatorTextView = itemView.findViewById(R.id.assignment_operator);
            editButton = itemView.findViewById(R.id.assignment_edit_button);
        }
    }

    public AssignmentsAdapter(JtrApplication application, boolean editable, boolean showOperator) {
        this.editable = editable;
        this.showOperator = showOperator;
        // Built once per adapter and reused for every row, formatting weekday, day, month and year
        // in the application's locale.
        this.dateFormat = new SimpleDateFormat("EEE dd. MMM yyyy", application.getLocale());
    }

    public void updateAssignments(List<LightweightAssignment> assignments) {
        // The copy means later changes to the caller's list are not seen until the next update, so
        // positions stay consistent with what was last notified.
        this.assignments = new ArrayList<>(assignments);
        // No item diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public Observable<LightweightAssignment> getViewClickedObservable() {
        return viewClickedSubject;
    }

    public Observable<LightweightAssignment> getItemEditObservable() {
        return itemEditSubject;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_assignment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LightweightAssignment assignment = assignments.get(position);
        holder.displayIdTextView.setText(assignment.display_id);
        // The date is in seconds
        holder.dateTextView.setText(dateFormat.format(new Date(assignment.date * 1000)));
        holder.addressTextView.setText(joinAddress(assignment.address1, assignment.address2));
        holder.typeTextView.setText(getTypeText(assignment.type));
        holder.statusTextView.setText(getStatusText(assignment.status));
        holder.operatorTextView.setText(assignment.operator);
        // Visibility is set on every bind because a recycled holder keeps whatever the previous
        // row set.
        holder.operatorTextView.setVisibility(showOperator ? View.VISIBLE : View.GONE);
        holder.editButton.setVisibility(editable ? View.VISIBLE : View.GONE);

        // The listeners are replaced on each bind and capture this row's assignment, so a recycled
        // view emits the item it now shows.
        holder.itemView.setOnClickListener(v -> viewClickedSubject.onNext(assignment));
        holder.editButton.setOnClickListener(v -> itemEditSubject.onNext(assignment));
    }

    @Override
    public int getItemCount() {
        return assignments.size();
    }

    /**
     * Null and empty count the same: ("A", "B") gives "A, B", (null, "B") gives "B", ("A", "")
     * gives "A", and two blanks give "Ingen adresse".
     */
    static String joinAddress(String address1, String address2) {
        if (address1 == null || address1.length() == 0) {
            return address2 != null && address2.length() > 0 ? address2 : "Ingen adresse";
        }
        return address2 == null || address2.length() == 0 ? address1 : address1 + ", " + address2;
    }

    /**
     * A null type and any value not listed map to an empty string, so the row shows blank text
     * instead of failing.
     */
    private static String getTypeText(LightweightAssignment.Type type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case inspection:
                return "Rørinspeksjon";
            case post_renewal:
                return "Sluttdokumentasjon rørfornying";
            case flushing:
                return "Spyling";
            case pumping:
                return "Slamtømming";
            case waste_disposal:
                return "Deponering";
            case tank_report:
                return "Avtaleoppdrag";
            default:
                return "";
        }
    }

    /**
     * Follows the same rule as getTypeText: a null or unlisted status gives empty text.
     */
    private static String getStatusText(LightweightAssignment.Status status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case draft:
                return "Kladd";
            case in_progress:
                return "Påbegynt";
            case completed:
                return "Fullført";
            case report_sent:
                return "Rapport sendt";
            default:
                return "";
        }
    }
}
