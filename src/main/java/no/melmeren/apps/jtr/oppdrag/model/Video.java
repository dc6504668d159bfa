package no.melmeren.apps.jtr.oppdrag.model;

/**
 * A recorded video. The file is "<uuid>.<extension>" in the videos directory; extension has no
 * dot.
 */
public class Video {
    public String uuid;
    public String name;
    public String sha1;
    public String extension;
}
