package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;

/**
 * Numbers of the chunks the backend still lacks for a file, counted from 0.
 */
public class FileChunkStatusResponse {
    public List<Integer> missingChunks;
}
