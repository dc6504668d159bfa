package no.melmeren.apps.jtr.oppdrag.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * A photo with its annotations. The original is kept as taken; the annotated copy (original with
 * the annotations drawn in, always JPEG) and its thumbnail sit next to it. Filenames are relative
 * to the images directory, e.g. "assignment_<a>/part_<p>/<uuid>.jpg".
 */
public class ImageAnnotated {

    /**
     * One annotation drawn on the image. The anchor is a fraction (0 to 1) of the image size.
     */
    public static class ImageAnnotation {
        /**
         * What is drawn, e.g. "text" or "arrow".
         */
        public String type;
        public double anchorX;
        public double anchorY;
        public int colorForegroundRGB;
        public String text;
    }

    /**
     * Writes and reads an annotation as a plain JSON object of its fields.
     */
    public static class ImageAnnotationGsonSerializer implements JsonSerializer<ImageAnnotation>, JsonDeserializer<ImageAnnotation> {

        @Override
        public JsonElement serialize(ImageAnnotation src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("type", src.type);
            object.addProperty("anchorX", src.anchorX);
            object.addProperty("anchorY", src.anchorY);
            object.addProperty("colorForegroundRGB", src.colorForegroundRGB);
            object.addProperty("text", src.text);
            return object;
        }

        @Override
        public ImageAnnotation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            ImageAnnotation annotation = new ImageAnnotation();
            annotation.type = getString(object, "type");
            annotation.anchorX = object.has("anchorX") ? object.get("anchorX").getAsDouble() : 0;
            annotation.anchorY = object.has("anchorY") ? object.get("anchorY").getAsDouble() : 0;
            annotation.colorForegroundRGB = object.has("colorForegroundRGB") ? object.get("colorForegroundRGB").getAsInt() : 0;
            annotation.text = getString(object, "text");
            return annotation;
        }

        private static String getString(JsonObject object, String name) {
            JsonElement element = object.get(name);
            return element != null && !element.isJsonNull() ? element.getAsString() : null;
        }
    }

    public String uuid;
    public String imageOriginalFilename;
    public String imageOriginalFileSha1;
    public String imageAnnotatedFileSha1;
    public String imageAnnotatedThumbnailFileSha1;
    public ImageAnnotation[] imageAnnotations = new ImageAnnotation[0];
    /**
     * Set when the image is a frame grabbed from a video, with its position in milliseconds.
     */
    public String videoUuid;
    public Long videoPos;

    /**
     * "a/b/photo.png" gives "a/b/photo_annotated.jpg".
     */
    public String getImageAnnotatedFilename() {
        return getFilenameWithoutExtension() + "_annotated.jpg";
    }

    /**
     * "a/b/photo.png" gives "a/b/photo_annotated_thumb.jpg".
     */
    public String getImageAnnotatedThumbnailFilename() {
        return getFilenameWithoutExtension() + "_annotated_thumb.jpg";
    }

    public File getImageOriginalFile(File imagesDirectory) {
        return new File(imagesDirectory, imageOriginalFilename);
    }

    public File getImageAnnotatedFile(File imagesDirectory) {
        return new File(imagesDirectory, getImageAnnotatedFilename());
    }

    public File getImageAnnotatedThumbnailFile(File imagesDirectory) {
        return new File(imagesDirectory, getImageAnnotatedThumbnailFilename());
    }

    /**
     * The "...#<sha1>" forms are for Picasso: JtrApplication's request handler fetches the file
     * from the backend by that hash when the local copy is missing or differs.
     */
    public File getImageOriginalFileWithSha1(File imagesDirectory) {
        return new File(imagesDirectory, imageOriginalFilename + "#" + imageOriginalFileSha1);
    }

    public File getImageAnnotatedFileWithSha1(File imagesDirectory) {
        return new File(imagesDirectory, getImageAnnotatedFilename() + "#" + imageAnnotatedFileSha1);
    }

    public File getImageAnnotatedThumbnailFileWithSha1(File imagesDirectory) {
        return new File(imagesDirectory, getImageAnnotatedThumbnailFilename() + "#" + imageAnnotatedThumbnailFileSha1);
    }

    /**
     * Reads the JSON list the image browser hands back under "jtr_images_annotated".
     */
    public static List<ImageAnnotated> deserializeImagesAnnotated(Gson gson, String serializedImagesAnnotated) {
        return gson.fromJson(serializedImagesAnnotated, new TypeToken<List<ImageAnnotated>>() {}.getType());
    }

    private String getFilenameWithoutExtension() {
        int slash = imageOriginalFilename.lastIndexOf('/');
        int dot = imageOriginalFilename.lastIndexOf('.');
        return dot > slash ? imageOriginalFilename.substring(0, dot) : imageOriginalFilename;
    }
}
