/*
 * Single global switch, off unless code sets enabled at runtime.
 */
package app.game;

public class FeatureFlags {

    public static boolean enabled = false;

}
