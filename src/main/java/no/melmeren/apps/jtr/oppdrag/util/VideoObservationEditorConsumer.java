/*
 * Bundles the buttons, form container, scroll view, inspection, media player, texture view and
 * video of one video observation editor dialog. Each emitted event is passed, together with all of
 * them, to the adapter's onVideoObservationEditorDialogEvent. The raw Consumer accepts any item,
 * but accept casts it to Unit, so the stream must emit Unit.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import io.reactivex.rxjava3.functions.Consumer;

import kotlin.Unit;

import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Video;

import org.videolan.libvlc.MediaPlayer;

// Forwards events of the video observation editor dialog to the adapter.
public final class VideoObservationEditorConsumer implements Consumer {
    public final AssignmentPartPagerAdapter adapter;
    public final View addObservationButton;
    public final View editObservationButtons;
    public final View editObservationSaveButton;
    public final LayoutInflater inflater;
    public final ViewGroup editObservationFormContainer;
    public final ScrollView dialogView;
    public final Inspection inspection;
    /**
     * The player and texture view are passed together on every event, so the adapter works with
     * the same playback surface for the whole dialog.
     */
    public final MediaPlayer mediaPlayer;
    public final TextureView textureView;
    public final Video video;

    public VideoObservationEditorConsumer(AssignmentPartPagerAdapter adapter, View addObservationButton, View editObservationButtons, View editObservationSaveButton, LayoutInflater inflater, ViewGroup editObservationFormContainer, ScrollView dialogView, Inspection inspection, MediaPlayer mediaPlayer, TextureView textureView, Video video) {
        this.adapter = adapter;
        this.addObservationButton = addObservationButton;
        this.editObservationButtons = editObservationButtons;
        this.editObservationSaveButton = editObservationSaveButton;
        this.inflater = inflater;
        this.editObservationFormContainer = editObservationFormContainer;
        this.dialogView = dialogView;
        this.inspection = inspection;
        this.mediaPlayer = mediaPlayer;
        this.textureView = textureView;
        this.video = video;
    }

    /**
     * Exceptions from the adapter propagate to the subscribing stream, since accept declares
     * Throwable; a non-Unit item throws ClassCastException.
     */
    @Override
    public final void accept(Object unit) throws Throwable {
        this.adapter.onVideoObservationEditorDialogEvent(this.addObservationButton, this.editObservationButtons, this.editObservationSaveButton, this.inflater, this.editObservationFormContainer, this.dialogView, this.inspection, this.mediaPlayer, this.textureView, this.video, (Unit) unit);
    }
}
