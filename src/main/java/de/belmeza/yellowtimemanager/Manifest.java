package de.belmeza.yellowtimemanager;

/**
 * Permissions lookup table for this application's Manifest.
 * <p>
 * These constants are used to identify the permissions the app asks for.
 */
public final class Manifest {
    /**
     * Package-qualified name of the custom permission; it must equal the name declared in the
     * manifest.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE="de.belmeza.yellowtimemanager.permission.MAPS_RECEIVE";
    }
}
