/*
 * Shows a dialog of work-log details, with separate sections for order, sub-order, tank agreement
 * and tank. showOrderInfo fills each section's lines container through addOrderLineString and
 * addOrderLineAttachments. Each of these adds at most one row and returns 1 or 0, and a section
 * hides its outer container when the sum is 0 or its source object is null. Attachment rows hold
 * thumbnails or extension labels that open a larger image dialog or an outside viewer, with click
 * subscriptions that end when the row detaches.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.rxbinding4.view.RxView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class WorkLogUtil {

    /**
     * Info-only variant: a single "Lukk" positive button that only dismisses, and no negative
     * button.
     */
    public static void showOrderInfo (Activity act, TextTranslator textTranslator, WorkLog workLog) {
        showOrderInfo(act, textTranslator, workLog, "Lukk", null, null, null);
    }

    /**
     * Either label may be null to leave out that button; with both null the dialog has no buttons.
     * Each button dismisses the dialog before running its optional callback.
     */
    public static void showOrderInfo (Activity act, TextTranslator textTranslator, WorkLog workLog, String positiveLabel, Runnable positiveClick, String negativeLabel, Runnable negativeClick) {
        // Inflated without a parent because the view becomes the dialog's content through setView
        // below.
        View view = act.getLayoutInflater().inflate(R.layout.dialog_order_info, null);

        View orderInfoContainer = view.findViewById(R.id.order_info_container);
        ViewGroup orderInfoLinesContainer = view.findViewById(R.id.order_lines_container);

        View subOrderInfoContainer = view.findViewById(R.id.sub_order_info_container);
        ViewGroup subOrdeInfoLinesContainer = view.findViewById(R.id.sub_order_lines_container);

        View tankAgreementInfoContainer = view.findViewById(R.id.tank_agreement_info_container);
        ViewGroup tankAgreementInfoLinesContainer = view.findViewById(R.id.tank_agreement_lines_container);

        View tankInfoContainer = view.findViewById(R.id.tank_info_container);
        ViewGroup tankInfoLinesContainer = view.findViewById(R.id.tank_lines_container);

        // Order
        if (workLog.order != null) {
            // Counts rows actually added, so the section can be hidden when every value was null
            // or empty.
            int ol = 0; // Lines

            // A null customer yields a null value, so no Kunde row is added.
            ol += addOrderLineString(act, orderInfoLinesContainer, "Kunde", workLog.order.customer != null ? workLog.order.customer.name : null);

            if (workLog.order.assignment_contacts != null) {
                // Each contact gets its own Kontakt row, with its non-empty name, phone and email
                // on separate lines; a contact with none of these yields null and adds no row.
                for (WorkLog.OrderContact contact : workLog.order.assignment_contacts.values()) {
                    ArrayList<String> contactLines = new ArrayList<>(4);
                    if (contact.name != null && contact.name.length() > 0) {
                        contactLines.add(contact.name);
                    }
                    if (contact.phone != null && contact.phone.length() > 0) {
                        contactLines.add(contact.phone);
                    }
                    if (contact.email != null && contact.email.length() > 0) {
                        contactLines.add(contact.email);
                    }
                    ol += addOrderLineString(act, orderInfoLinesContainer, "Kontakt", contactLines.size() > 0 ? String.join("\n", contactLines) : null);
                }
            }

            ol += addOrderLineString(act, orderInfoLinesContainer, "Oppdragsadresse", workLog.order.assignment_address);

            ol += addOrderLineString(act, orderInfoLinesContainer, "Kommentar", workLog.order.assignment_comment);

            if (ol == 0) { // No info
                orderInfoContainer.setVisibility(View.GONE);
            }
        } else {
            // A missing order hides the section outright, before any row is built.
            orderInfoContainer.setVisibility(View.GONE);
        }

        // Sub-order
        if (workLog.sub_order != null) {
            int sol = 0; // Lines

            // Values go through TextTranslator with a key per field; the row is skipped if the
            // returned text is null or empty.
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Type", textTranslator.translate("sub_order.type", workLog.sub_order.type_id));
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Underkategori", textTranslator.translate("sub_order.sub_category", workLog.sub_order.sub_category));
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Underkategori2", textTranslator.translate("sub_order.sub_category_2", workLog.sub_order.sub_category_2));
            // String concatenation never gives an empty value, so this row is always added,
            // showing the text null for a missing start or end date.
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Dato", workLog.sub_order.date + " - " + workLog.sub_order.date_end);
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Gjenta", textTranslator.translate("sub_order.repeat", workLog.sub_order.repeat));

            // Repeat code 1 lists the chosen weekdays, or the translated every-day text when
            // repeat_weekdays is null or empty.
            if ("1".equals(workLog.sub_order.repeat)) {
                if (workLog.sub_order.repeat_weekdays != null && workLog.sub_order.repeat_weekdays.length() > 0) {
                    sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Gjenta ukedager", String.join(", ", textTranslator.translatePipeSeparated("weekdays.short", workLog.sub_order.repeat_weekdays)));
                } else {
                    sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Gjenta ukedager", textTranslator.translate("sub_order.repeat_weekdays.every_day"));
                }
            }

            // Repeat code 14 adds a single Ukedag row only when weekdays are given; with none,
            // nothing is added.
            if ("14".equals(workLog.sub_order.repeat) && workLog.sub_order.repeat_weekdays != null && workLog.sub_order.repeat_weekdays.length() > 0) {
                sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Ukedag", String.join(", ", textTranslator.translatePipeSeparated("weekdays.short", workLog.sub_order.repeat_weekdays)));
            }

            // The translated list is joined with commas; if it is empty the joined string is empty
            // and addOrderLineString skips the row.
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Kartlegging av", String.join(", ", textTranslator.translatePipeSeparated("sub_order.mapping_of", workLog.sub_order.mapping_of)));
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Kartlegging - annet", workLog.sub_order.mapping_other_description);

            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Vil bruke", String.join(", ", textTranslator.translatePipeSeparated("sub_order.equipment", workLog.sub_order.equipment)));
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Vil bruke - annet", workLog.sub_order.equipment_other_description);

            // Boolean fields always produce Ja or Nei, so these rows are always added; together
            // with the date row this means the sub-order section is never hidden once sub_order is
            // non-null.
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Rapport", workLog.sub_order.should_send_report ? "Ja" : "Nei");
            sol += addOrderLineAttachments(act, subOrdeInfoLinesContainer, "Kart", workLog.sub_order.map_files);
            // The unknown flag takes precedence: Ukjent is shown even if dimension holds a value;
            // otherwise an empty dimension adds no row.
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Dimensjon", workLog.sub_order.is_dimension_unknown ? "Ukjent" : workLog.sub_order.dimension);
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Lengde", workLog.sub_order.is_length_unknown ? "Ukjent" : workLog.sub_order.length);
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Tilkomst", workLog.sub_order.access_instructions);
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Spyling", workLog.sub_order.flushing ? "Ja" : "Nei");
            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Spyling - annet", workLog.sub_order.flushing_instructions);

            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Spaltemåling", workLog.sub_order.gap_measurement ? "Ja" : "Nei");

            sol += addOrderLineString(act, subOrdeInfoLinesContainer, "Tilleggsinformasjon", workLog.sub_order.additional_information);
            sol += addOrderLineAttachments(act, subOrdeInfoLinesContainer, "Vedlegg", workLog.sub_order.additional_files);

            if (sol == 0) { // No info
                subOrderInfoContainer.setVisibility(View.GONE);
            }
        } else {
            subOrderInfoContainer.setVisibility(View.GONE);
        }

        // Tank agreement
        if (workLog.tank_agreement != null) {
            // Tank agreement and tank sections follow the same pattern: one row per non-empty
            // field, hidden when no row was added or the object is null.
            int tal = 0; // Lines

            tal += addOrderLineString(act, tankAgreementInfoLinesContainer, "Avtalenavn", workLog.tank_agreement.name);
            tal += addOrderLineString(act, tankAgreementInfoLinesContainer, "Kunde", workLog.tank_agreement.customer_name);
            tal += addOrderLineString(act, tankAgreementInfoLinesContainer, "Beskrivelse", workLog.tank_agreement.description);
            tal += addOrderLineString(act, tankAgreementInfoLinesContainer, "Kontakt", workLog.tank_agreement.contact);
            tal += addOrderLineString(act, tankAgreementInfoLinesContainer, "Epost", workLog.tank_agreement.email);
            tal += addOrderLineString(act, tankAgreementInfoLinesContainer, "Telefon", workLog.tank_agreement.phone);

            if (tal == 0) { // No info
                tankAgreementInfoContainer.setVisibility(View.GONE);
            }
        } else {
            tankAgreementInfoContainer.setVisibility(View.GONE);
        }

        // Tanks
        if (workLog.tank != null) {
            int tl = 0; // Lines

            tl += addOrderLineString(act, tankInfoLinesContainer, "Navn", workLog.tank.name);
            tl += addOrderLineString(act, tankInfoLinesContainer, "Beskrivelse", workLog.tank.description);
            tl += addOrderLineString(act, tankInfoLinesContainer, "Kode", workLog.tank.code);
            tl += addOrderLineString(act, tankInfoLinesContainer, "Adresse", workLog.tank.address);
            tl += addOrderLineString(act, tankInfoLinesContainer, "Volum", workLog.tank.volume);
            tl += addOrderLineString(act, tankInfoLinesContainer, "Kontakt", workLog.tank.contact);
            tl += addOrderLineString(act, tankInfoLinesContainer, "Epost", workLog.tank.email);
            tl += addOrderLineString(act, tankInfoLinesContainer, "Telefon", workLog.tank.phone);

            if (tl == 0) { // No info
                tankInfoContainer.setVisibility(View.GONE);
            }
        } else {
            tankInfoContainer.setVisibility(View.GONE);
        }

        // Title and content are fixed; buttons are added below only for non-null labels.
        AlertDialog.Builder builder = new AlertDialog.Builder(act)
                .setTitle("Oppdragsinformasjon")
                .setView(view);

        if (positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, (dialog, which) -> {
                dialog.dismiss();
                if (positiveClick != null) {
                    positiveClick.run();
                }
            });
        }

        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, (dialog, which) -> {
                dialog.dismiss();
                if (negativeClick != null) {
                    negativeClick.run();
                }
            });
        }

        builder.create().show();
    }

    /**
     * Adds one label/value row and returns 1, or adds nothing and returns 0 when value is null or
     * empty, letting callers count visible rows.
     */
    private static int addOrderLineString (Activity activity, ViewGroup parent, String label, String value) {
        if (value != null && value.length() > 0) {
            View ph = activity.getLayoutInflater().inflate(R.layout.item_order_line_string, parent, false);
            ((TextView) ph.findViewById(R.id.order_line_label)).setText(label);
            ((TextView) ph.findViewById(R.id.order_line_value)).setText(value);
            parent.addView(ph);

            return 1;
        }
        return 0;
    }

    /**
     * Adds one row holding every attachment in files and returns 1, or returns 0 for a null or
     * empty map; map keys are not shown.
     */
    private static int addOrderLineAttachments (Activity activity, ViewGroup parent, String label, Map<String, WorkLog.OrderAttachment> files) {
        if (files != null && files.size() > 0) {
            View ph = activity.getLayoutInflater().inflate(R.layout.item_order_line_list, parent, false);
            ((TextView) ph.findViewById(R.id.order_line_label)).setText(label);
            ViewGroup lh = ph.findViewById(R.id.order_line_list);

            for (Map.Entry<String, WorkLog.OrderAttachment> file : files.entrySet()) {
                WorkLog.OrderAttachment att = file.getValue();

                // Lower-cases the extension for the MIME lookup and looks up an empty string when
                // ext is null; an unknown extension gives a null type and takes the non-image
                // branch.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(att.ext != null ? att.ext.toLowerCase() : "");

                // Example: with sha1 abc and ext PDF the URL is the app_backend string followed by
                // media/attachment/abc.PDF; the extension keeps its original case here.
                String url = activity.getResources().getString(R.string.app_backend) + "media/attachment/" + att.sha1 + "." + att.ext;

                // Only types starting with image get a thumbnail, loaded through
                // ImageMaxSizeTransformation.from(250, 250).
                if (mime != null && mime.startsWith("image")) { // Image, show thumbnail
                    ImageView preview = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_line_list_image, lh, false);

                    // Picasso loads asynchronously into the ImageView, which is added to the list
                    // right away below.
                    Picasso.get()
                            .load(url)
                            .transform(ImageMaxSizeTransformation.from(250, 250))
                            .into(preview);

                    // takeUntil on the row's detach ends this click subscription once the row view
                    // leaves its window.
                    RxView.clicks(preview)
                            .takeUntil(RxView.detaches(ph))
                            .subscribe(e -> {
                                // Attachment preview
                                ImageView img = new ImageView(activity);
                                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                // The preview reloads the same URL with a 2000 by 2000 limit
                                // instead of reusing the thumbnail.
                                Picasso.get()
                                        .load(url)
                                        .transform(ImageMaxSizeTransformation.from(2000, 2000))
                                        .into(img);

                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setTitle(att.original_filename)
                                        .setNegativeButton("Lukk", (dialog1, which) -> dialog1.dismiss())
                                        .setView(img)
                                        .create();

                                dialog.show();
                                // Applied after show() so the preview dialog's window is sized to
                                // the full screen.
                                dialog.getWindow().setLayout(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                            });

                    lh.addView(preview);
                } else { // Not image, show extension
                    // Non-image attachments show their extension text; tapping opens the URL with
                    // ACTION_VIEW, leaving it to whatever app handles that link.
                    TextView ext = (TextView) activity.getLayoutInflater().inflate(R.layout.item_order_line_list_extension, lh, false);
                    ext.setText(att.ext);

                    RxView.clicks(ext)
                            .takeUntil(RxView.detaches(ph))
                            .subscribe(e -> {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                activity.startActivity(browserIntent);
                            });

                    lh.addView(ext);
                }
            }

            // The row is added to the section only after all its attachment views are in place.
            parent.addView(ph);
            return 1;
        }
        return 0;
    }

}
