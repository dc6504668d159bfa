package no.melmeren.apps.jtr.oppdrag.sync;

/**
 * Asks the backend to generate a guarantee certificate for a part from the template with the given
 * id. Nothing changes on the device: the certificate arrives as an attachment of the part with
 * guarantee_certificate_id set.
 */
public class GenerateGuaranteeCertificateMutation extends Mutation {

    public String assignmentUuid;
    public String assignmentPartUuid;
    public Integer guaranteeCertificateId;
    public String gnr;
    public String bnr;

    public GenerateGuaranteeCertificateMutation(String assignmentUuid, String assignmentPartUuid, Integer guaranteeCertificateId, String gnr, String bnr) {
        this.assignmentUuid = assignmentUuid;
        this.assignmentPartUuid = assignmentPartUuid;
        this.guaranteeCertificateId = guaranteeCertificateId;
        this.gnr = gnr;
        this.bnr = bnr;
    }
}
