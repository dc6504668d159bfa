/*
 * Holds a user's capability flags together with the tenant's module list and configuration map. It
 * is either left at default values by the empty constructor or copied field by field from a
 * Tenant.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.Tenant;

public class UserCapabilitiesResponse {

    public boolean user_admin;
    public boolean user_can_inspection;
    public boolean user_can_post_renewal;
    public boolean user_can_flushing;
    public boolean user_can_pumping;
    public boolean user_can_tank_report;
    public boolean user_is_online;
    public String[] tenant_modules;
    public Map<String,String> tenant_configuration;

    /**
     * Leaves every flag false and tenant_modules and tenant_configuration null.
     */
    public UserCapabilitiesResponse() {
    }

    /**
     * The booleans are copied by value, but the modules array and configuration map are shared
     * references. A change to them through the Tenant shows here too.
     */
    public UserCapabilitiesResponse(Tenant tenant) {
        user_admin = tenant.user_admin;
        user_can_inspection = tenant.user_can_inspection;
        user_can_post_renewal = tenant.user_can_post_renewal;
        user_can_flushing = tenant.user_can_flushing;
        user_can_pumping = tenant.user_can_pumping;
        user_can_tank_report = tenant.user_can_tank_report;
        user_is_online = tenant.user_is_online;
        tenant_modules = tenant.modules;
        tenant_configuration = tenant.configuration;
    }
}
