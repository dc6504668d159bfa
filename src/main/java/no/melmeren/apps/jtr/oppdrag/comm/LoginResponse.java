package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Tenant;

/**
 * Session and user data from a successful login, with the capabilities of the user's tenant.
 */
public class LoginResponse extends UserCapabilitiesResponse {
    public String token;
    public int user_id;
    public int tenant_id;
    public List<Tenant> tenants;
    public String user_name;
    public String user_email;
    public String user_initials;
}
