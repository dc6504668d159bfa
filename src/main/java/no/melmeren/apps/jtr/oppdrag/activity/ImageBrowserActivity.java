/*
 * Browses annotated images passed in as JSON, one at a time. Each original is loaded with Picasso,
 * and one overlay view per annotation is layered in a container sized to the displayed image.
 * Edits work on copies held in annotations, so an ImageAnnotated only changes when saveImage
 * renders the overlays onto the full-size original, writes the annotated JPEG and thumbnail,
 * records their SHA-1 digests and queues the upload. showImage is the only method that moves
 * currentIndex and resets the edit state, and navigation and delete both go through it.
 * setImagesResult re-serializes the whole list after each save or delete.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding4.view.RxView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.util.BitmapUtil;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;
import no.melmeren.apps.jtr.oppdrag.util.ImageMaxSizeTransformation;
import no.melmeren.apps.jtr.oppdrag.view.imageeditor.ArrowAnnotationView;
import no.melmeren.apps.jtr.oppdrag.view.imageeditor.ImageAnnotationView;
import no.melmeren.apps.jtr.oppdrag.view.imageeditor.TextAnnotationView;

/**
 * Shows the images one at a time: the original with its annotations on top. When the assignment
 * is editable, annotations can be added, dragged and removed, and saving draws them into the
 * annotated image and its thumbnail and queues the upload. The images as they are after saves and
 * deletes go back under "jtr_images_annotated".
 */
public class ImageBrowserActivity extends BaseActivity {

    private JtrApplication application;

    /**
     * Changed in place by saves and deletes; setImagesResult serializes it as the activity result.
     */
    private List<ImageAnnotated> images;
    private int currentIndex;
    private boolean editable;

    /**
     * Copies of the current image's annotations, edited until saved.
     */
    private List<ImageAnnotated.ImageAnnotation> annotations = new ArrayList<>();
    /**
     * Target of the remove button. It is set by a touch on an overlay or by adding an annotation,
     * and cleared on an image change or a removal.
     */
    private ImageAnnotated.ImageAnnotation selectedAnnotation = null;

    /**
     * The size the current image is shown at, 0 until it is loaded.
     */
    private int shownWidth = 0;
    private int shownHeight = 0;

    /**
     * The available area; the container inside it is resized to the image's fitted size.
     */
    private FrameLayout imageFrame;
    /**
     * updateAnnotationViews keeps this container's first child and treats every later child as an
     * annotation overlay.
     */
    private FrameLayout imageContainer;
    private ImageView imageView;
    private TextView positionTextView;
    private View previousButton;
    private View nextButton;
    private View removeAnnotationButton;
    private View saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (JtrApplication) getApplication();

        // Parsed with ImageAnnotated's own deserializer, while setImagesResult writes the result
        // with a plain Gson toJson.
        images = ImageAnnotated.deserializeImagesAnnotated(application.getGson(), getIntent().getStringExtra("jtr_images_annotated"));
        // Defaults to 0; an out-of-range value is clamped by the first showImage call.
        currentIndex = getIntent().getIntExtra("initial_selected_index", 0);
        editable = getIntent().getBooleanExtra("assignment_editable", false);

        setContentView(R.layout.activity_image_browser);

        imageFrame = findViewById(R.id.image_frame);
        imageContainer = findViewById(R.id.image_container);
        imageView = findViewById(R.id.image_view);
        positionTextView = findViewById(R.id.position_textview);
        previousButton = findViewById(R.id.previous_button);
        nextButton = findViewById(R.id.next_button);
        removeAnnotationButton = findViewById(R.id.remove_annotation_button);
        saveButton = findViewById(R.id.save_button);

        // The edit controls are hidden for read-only assignments; updateAnnotationViews also makes
        // the overlays ignore touches in that case.
        findViewById(R.id.edit_bar).setVisibility(editable ? View.VISIBLE : View.GONE);

        RxView.clicks(previousButton).compose(bindToLifecycle()).subscribe(o -> showImage(currentIndex - 1));
        RxView.clicks(nextButton).compose(bindToLifecycle()).subscribe(o -> showImage(currentIndex + 1));
        // Arrows carry no text, so null is passed; addAnnotation places them at the centre.
        RxView.clicks(findViewById(R.id.add_arrow_button)).compose(bindToLifecycle())
                .subscribe(o -> addAnnotation(ArrowAnnotationView.TYPE, null));
        RxView.clicks(findViewById(R.id.add_text_button)).compose(bindToLifecycle()).subscribe(o -> {
            EditText editText = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle("Tekst")
                    .setView(editText)
                    .setPositiveButton("OK", (dialog, which) -> {
                        // Empty input is ignored, so a blank text annotation is never added.
                        if (editText.getText().length() > 0) {
                            addAnnotation(TextAnnotationView.TYPE, editText.getText().toString());
                        }
                    })
                    .setNegativeButton("Avbryt", null)
                    .show();
        });
        // Removes only from the working copies; the stored image is unchanged until a save. The
        // button is only enabled while an annotation is selected.
        RxView.clicks(removeAnnotationButton).compose(bindToLifecycle()).subscribe(o -> {
            annotations.remove(selectedAnnotation);
            selectedAnnotation = null;
            onAnnotationsChanged();
        });
        RxView.clicks(saveButton).compose(bindToLifecycle()).subscribe(o -> saveImage());
        // The image is looked up when the dialog is confirmed, so the one current at that moment
        // is deleted.
        RxView.clicks(findViewById(R.id.delete_button)).compose(bindToLifecycle()).subscribe(o ->
                new AlertDialog.Builder(this)
                        .setTitle("Vil du slette bildet?")
                        .setPositiveButton("Slett", (dialog, which) -> deleteImage(images.get(currentIndex)))
                        .setNegativeButton("Avbryt", null)
                        .show());

        showImage(currentIndex);
    }

    /**
     * Unsaved annotation changes on the image shown before are dropped.
     */
    private void showImage(int index) {
        // Clamps into range: with 4 images, 5 becomes 3 and -1 becomes 0. The list must be
        // non-empty.
        currentIndex = Math.max(0, Math.min(images.size() - 1, index));
        ImageAnnotated image = images.get(currentIndex);

        // Fresh copies for each image shown, so changes to the working list leave
        // image.imageAnnotations untouched until saveImage.
        annotations = new ArrayList<>();
        for (ImageAnnotated.ImageAnnotation imageAnnotation : image.imageAnnotations) {
            annotations.add(copyAnnotation(imageAnnotation));
        }
        selectedAnnotation = null;
        // A newly shown image has nothing selected and nothing to save.
        removeAnnotationButton.setEnabled(false);
        saveButton.setEnabled(false);

        positionTextView.setText((currentIndex + 1) + " / " + images.size());
        previousButton.setEnabled(currentIndex > 0);
        nextButton.setEnabled(currentIndex < images.size() - 1);

        // The old picture and size are cleared first, so overlays built now get 0×0 until the load
        // callback sizes the container and rebuilds them.
        imageView.setImageDrawable(null);
        shownWidth = 0;
        shownHeight = 0;
        updateAnnotationViews();
        // The transformation applies only to the displayed copy; saveImage decodes the original
        // file separately.
        Picasso.get()
                .load(image.getImageOriginalFileWithSha1(application.getFileLocationForImages()))
                .transform(ImageMaxSizeTransformation.from(2000, 2000))
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The drawable's intrinsic size is only known after a successful load, so
                        // the container is fitted here.
                        fitImageContainer(imageView.getDrawable());
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure shownWidth and shownHeight stay 0, and the overlays keep the
                        // size they were built with.
                        Log.e("ImageBrowserActivity", "Failed to load image", e);
                    }
                });
    }

    /**
     * The container gets the size the image is shown at, so the annotations' fractional anchors
     * are fractions of the image.
     */
    private void fitImageContainer(Drawable drawable) {
        // The scale fits the whole image inside the frame: a 4000×3000 drawable in a 1000×1000
        // frame gives min(0.25, 0.333) = 0.25, so it is shown at 1000×750.
        double scale = Math.min((double) imageFrame.getWidth() / drawable.getIntrinsicWidth(),
                (double) imageFrame.getHeight() / drawable.getIntrinsicHeight());
        shownWidth = (int) (drawable.getIntrinsicWidth() * scale);
        shownHeight = (int) (drawable.getIntrinsicHeight() * scale);
        // Centered in the frame with the image's fitted size, so overlays that fill the container
        // cover exactly the image.
        imageContainer.setLayoutParams(new FrameLayout.LayoutParams(shownWidth, shownHeight, Gravity.CENTER));
        updateAnnotationViews();
    }

    private void updateAnnotationViews() {
        // Every overlay is dropped and rebuilt from annotations on each call, so the views and the
        // list cannot drift apart.
        imageContainer.removeViews(1, imageContainer.getChildCount() - 1);
        for (ImageAnnotated.ImageAnnotation imageAnnotation : annotations) {
            // Overlays get the displayed size, which turns their fractional anchors into pixels on
            // screen.
            ImageAnnotationView annotationView = createAnnotationView(imageAnnotation, shownWidth, shownHeight);
            if (editable) {
                annotationView.setUpdateEventListener((view, transient_) -> {
                    // A touch selects the annotation; the drag itself changes the image
                    if (transient_) {
                        selectedAnnotation = imageAnnotation;
                        removeAnnotationButton.setEnabled(true);
                    } else {
                        saveButton.setEnabled(true);
                    }
                    // Only the touched overlay is redrawn; the set of views is not rebuilt during
                    // a drag.
                    view.invalidate();
                });
            } else {
                // Returning true consumes every touch, so read-only overlays cannot be moved.
                annotationView.setOnTouchListener((view, event) -> true);
            }
            // Each overlay fills the container, that is, the whole displayed image.
            imageContainer.addView(annotationView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private ImageAnnotationView createAnnotationView(ImageAnnotated.ImageAnnotation imageAnnotation, double width, double height) {
        // Any type other than the text type, including an unknown one, is drawn as an arrow.
        if (TextAnnotationView.TYPE.equals(imageAnnotation.type)) {
            return new TextAnnotationView(this, imageAnnotation, width, height);
        }
        return new ArrowAnnotationView(this, imageAnnotation, width, height);
    }

    /**
     * Field-by-field copy that shares the text string. A field added to ImageAnnotation must be
     * copied here, or it is lost on show and on save.
     */
    private ImageAnnotated.ImageAnnotation copyAnnotation(ImageAnnotated.ImageAnnotation imageAnnotation) {
        ImageAnnotated.ImageAnnotation copy = new ImageAnnotated.ImageAnnotation();
        copy.type = imageAnnotation.type;
        copy.anchorX = imageAnnotation.anchorX;
        copy.anchorY = imageAnnotation.anchorY;
        copy.colorForegroundRGB = imageAnnotation.colorForegroundRGB;
        copy.text = imageAnnotation.text;
        return copy;
    }

    /**
     * New annotations start in the middle of the image, in red.
     */
    private void addAnnotation(String type, String text) {
        ImageAnnotated.ImageAnnotation imageAnnotation = new ImageAnnotated.ImageAnnotation();
        imageAnnotation.type = type;
        // Anchors are fractions of the image, so 0.5, 0.5 is the centre at any size.
        imageAnnotation.anchorX = 0.5;
        imageAnnotation.anchorY = 0.5;
        imageAnnotation.colorForegroundRGB = Color.RED;
        imageAnnotation.text = text;
        annotations.add(imageAnnotation);
        // The new annotation is selected, so it can be removed right away.
        selectedAnnotation = imageAnnotation;
        onAnnotationsChanged();
    }

    /**
     * Shared by add and remove: both are unsaved changes, so save is enabled and the overlays are
     * rebuilt.
     */
    private void onAnnotationsChanged() {
        removeAnnotationButton.setEnabled(selectedAnnotation != null);
        saveButton.setEnabled(true);
        updateAnnotationViews();
    }

    /**
     * Draws the annotations into the full-size original and writes the annotated image (JPEG at
     * quality 85, as when the image was added) and its thumbnail. The original is already
     * uploaded, so only the annotated files are queued.
     */
    private void saveImage() {
        // Saves the image that is current now, with the working annotations.
        ImageAnnotated image = images.get(currentIndex);
        File imagesLocation = application.getFileLocationForImages();
        try {
            // The decoded bitmap is copied into a mutable ARGB_8888 one, because a Canvas can only
            // draw into a mutable bitmap.
            Bitmap bitmap = BitmapUtil.getBitmapFromFile(image.getImageOriginalFile(imagesLocation), 0)
                    .copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            // The stored annotations are copies again, so later edits in the browser do not change
            // what was saved.
            ImageAnnotated.ImageAnnotation[] savedAnnotations = new ImageAnnotated.ImageAnnotation[annotations.size()];
            for (int i = 0; i < savedAnnotations.length; i++) {
                savedAnnotations[i] = copyAnnotation(annotations.get(i));
                // The same overlay classes draw at the bitmap's full pixel size, so an anchor of
                // 0.5 on a 4000-pixel-wide original falls at x 2000.
                createAnnotationView(savedAnnotations[i], bitmap.getWidth(), bitmap.getHeight()).draw(canvas);
            }
            // try-with-resources closes the stream before the digest below reads the file.
            try (FileOutputStream out = new FileOutputStream(image.getImageAnnotatedFile(imagesLocation))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            BitmapUtil.writeBitmapThumbnailToFile(bitmap, image.getImageAnnotatedThumbnailFile(imagesLocation));
            // The model is only updated after both files are written; an IOException above skips
            // these updates and the result.
            image.imageAnnotations = savedAnnotations;
            // Digests are taken from the files as written, so they match what is queued for
            // upload.
            image.imageAnnotatedFileSha1 = FileUtil.getFileSha1Digest(image.getImageAnnotatedFile(imagesLocation));
            image.imageAnnotatedThumbnailFileSha1 = FileUtil.getFileSha1Digest(image.getImageAnnotatedThumbnailFile(imagesLocation));
            application.getModelSyncManager().applyImageUploadFromImageAnnotated(image, false);
            // Save stays disabled until the next change.
            saveButton.setEnabled(false);
            setImagesResult();
        } catch (IOException e) {
            Toast.makeText(this, "Kunne ikke lagre bildet", Toast.LENGTH_LONG).show();
            Log.e("ImageBrowserActivity", "Failed to save annotated image", e);
        }
    }

    private void deleteImage(ImageAnnotated image) {
        application.getModelSyncManager().applyImageDeleteFromImageBrowser(image);
        // Removes the image from the local list after its delete has been queued with the sync
        // manager.
        images.remove(image);
        setImagesResult();

        // Finishing on an empty list keeps showImage from indexing into nothing; otherwise the
        // same index is clamped, so deleting the last image shows the new last one.
        if (images.isEmpty()) {
            finish();
        } else {
            showImage(currentIndex);
        }
    }

    /**
     * Serializes the whole current list, so each save or delete replaces the previous result.
     */
    private void setImagesResult() {
        Intent result = new Intent();
        result.putExtra("jtr_images_annotated", application.getGson().toJson(images,
                new TypeToken<List<ImageAnnotated>>(){}.getType()));
        setResult(RESULT_OK, result);
    }
}
