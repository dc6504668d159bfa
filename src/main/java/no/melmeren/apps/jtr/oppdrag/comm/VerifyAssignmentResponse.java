package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;

/**
 * SHA-1 digests of the assignment's images that the backend does not have yet.
 */
public class VerifyAssignmentResponse {
    public List<String> missingImageSha1s;
}
