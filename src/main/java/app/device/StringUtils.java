/*
 * Reports a string as blank when it is null, empty, or holds only characters that trim removes.
 */
package app.device;

public class StringUtils {
    public static boolean isBlank(String string){
        // For example, " \t" trims to "" and counts as blank.
        return string == null || string.trim().isEmpty();
    }
}
