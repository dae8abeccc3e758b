/*
 * Keeps process-wide feature flags as public static booleans. They are all false until init turns
 * on the set for a named edition. Editions build on each other: Enterprise enables its own flags
 * plus the Professional and Basic ones, and Professional adds the Basic ones. Flags are only ever
 * set to true, so a later init with a lower edition does not clear what an earlier call granted.
 */
package com.briribex.kmpdfkit.rsa;

public class PermissionConfig {
    /**
     * Edition names that init matches exactly, including case.
     */
    public static final String Basic = "Basic";
    public static final String Professional = "Professional";
    public static final String Enterprise = "Enterprise";

    /**
     * Mutable and unsynchronized; the only writers shown are the open methods, which set flags to
     * true.
     */
    public static boolean allowsAddFreehand = false;
    public static boolean allowsAddNote = false;
    public static boolean allowsAddShape = false;
    public static boolean allowsAddFreeText = false;
    public static boolean allowsAddStandardStamp = false;
    public static boolean allowsSearchText = false;
    public static boolean allowsBookmark = false;
    public static boolean allowsOutline = false;
    public static boolean allowsAnnotations = false;
    public static boolean allowsAddCustomizedStamp = false;
    public static boolean allowsAddLink = false;
    public static boolean allowsAddImage = false;
    public static boolean allowsAddAudio = false;
    public static boolean allowsAddSignature = false;
    public static boolean allowsFillForms = false;
    public static boolean allowsFormWidget = false;
    public static boolean allowsFlatten = false;
    public static boolean allowsWatermark = false;
    public static boolean allowsSplit = false;
    public static boolean allowsMerge = false;
    public static boolean allowsEditPage = false;
    public static boolean allowsRotatePage = false;
    public static boolean allowsReadMode = false;
    public static boolean allowsFileProperties = false;
    public static boolean allowsEncryption = false;

    public PermissionConfig() {
    }

    /**
     * Returns true only when modules equals one of the three edition names; any other string
     * returns false and changes no flag. A null argument throws NullPointerException, because
     * Java's switch on a String rejects null.
     */
    public static boolean init(String modules) {
        switch (modules) {
            // Each tier lists its open calls explicitly rather than falling through. Their order
            // does not matter, because each open method sets its own separate group of flags.
            case Enterprise:
                openEnterprise();
                openProfessional();
                openBasic();
                return true;
            case Professional:
                openProfessional();
                openBasic();
                return true;
            case Basic:
                openBasic();
                return true;
            default:
                return false;
        }
    }

    private static void openBasic() {
        allowsAddFreehand = true;
        allowsAddNote = true;
        allowsAddShape = true;
        allowsAddFreeText = true;
        allowsAddStandardStamp = true;
        allowsSearchText = true;
        allowsBookmark = true;
        allowsOutline = true;
        allowsAnnotations = true;
    }

    private static void openProfessional() {
        allowsAddCustomizedStamp = true;
        allowsAddLink = true;
        allowsAddImage = true;
        allowsAddAudio = true;
        allowsAddSignature = true;
        allowsFillForms = true;
        allowsFormWidget = true;
        allowsFlatten = true;
        allowsWatermark = true;
        allowsSplit = true;
        allowsMerge = true;
        allowsEditPage = true;
        allowsRotatePage = true;
        allowsReadMode = true;
    }

    private static void openEnterprise() {
        allowsFileProperties = true;
        allowsEncryption = true;
    }

}
