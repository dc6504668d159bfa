package no.melmeren.apps.jtr.oppdrag.model;

import java.util.Map;

/**
 * A company the user works for, with the user's capabilities there, its modules (e.g. "chat",
 * "user_status", "work_logs", "norkart_integration") and its configuration.
 */
public class Tenant {
    public int id;
    public String name;
    public boolean user_admin;
    public boolean user_can_inspection;
    public boolean user_can_post_renewal;
    public boolean user_can_flushing;
    public boolean user_can_pumping;
    public boolean user_can_tank_report;
    public boolean user_is_online;
    public String[] modules;
    public Map<String, String> configuration;
}
