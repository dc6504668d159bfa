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
    public final View firstView;
    public final View secondView;
    public final View thirdView;
    public final LayoutInflater inflater;
    public final ViewGroup parent;
    public final ScrollView scrollView;
    public final Inspection inspection;
    public final MediaPlayer mediaPlayer;
    public final TextureView textureView;
    public final Video video;

    /**
     * Holds the media player, the texture view and several views for as long as this consumer is
     * subscribed. The same instances reach the adapter on every event.
     */
    public VideoObservationEditorConsumer(AssignmentPartPagerAdapter assignmentPartPagerAdapter, View view, View view2, View view3, LayoutInflater layoutInflater, ViewGroup viewGroup, ScrollView scrollView, Inspection inspection, MediaPlayer mediaPlayer, TextureView textureView, Video video) {
        this.adapter = assignmentPartPagerAdapter;
        this.firstView = view;
        this.secondView = view2;
        this.thirdView = view3;
        this.inflater = layoutInflater;
        this.parent = viewGroup;
        this.scrollView = scrollView;
        this.inspection = inspection;
        this.mediaPlayer = mediaPlayer;
        this.textureView = textureView;
        this.video = video;
    }

    /**
     * The emitted item must be a Unit and carries no data. Any other type throws
     * ClassCastException inside the stream.
     */
    @Override
    public final void accept(Object obj) throws Throwable {
        // The argument order must match the adapter handler exactly.
        this.adapter.onVideoObservationEditorDialogEvent(this.firstView, this.secondView, this.thirdView, this.inflater, this.parent, this.scrollView, this.inspection, this.mediaPlayer, this.textureView, this.video, (Unit) obj);
    }
}
