/*
 * Holds the push SDK's settings as public static string fields: build labels, a version, server
 * endpoints and on/off flags. The last two flags are not final, so other code can reassign them
 * while running.
 */
package com.igexin.sdk;

public class PushConfig {
   
    public static final String   sdk_conf_branch                        = "open";
    public static final String   sdk_conf_channelid                     = "open";
    public static final String   sdk_conf_debug_level                   = "none";
    public static final String   sdk_conf_version                       = "2.1.0.0";
    /**
     * Only the array reference is final, so callers can still replace its elements.
     */
    public static final String[] sdk_conf_server_address_ip             = {"socket://sdk.open.talk.igexin.com:5224"};
    public static final String   sdk_conf_newurl                        = "http://sdk.open.phone.igexin.com/api.php";
    /**
     * Flags are strings holding "1" or "0" rather than booleans.
     */
    public static final String   sdk_conf_domain_switch_enable          = "1";
    public static final String   sdk_uploadapplist_enable               = "1";
    public static       String   sdk_conf_bilod_enable                  = "0";
    public static       String   sdk_conf_terminate_service_enable      = "0";
}
