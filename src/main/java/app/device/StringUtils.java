package app.device;

public class StringUtils {
    public static boolean isBlank(String string){
        boolean isBlank = false;

        // Null and whitespace-only strings both count as blank.
        if(string== null || string.trim().isEmpty()) {
            isBlank= true;
        }
        return isBlank;
    }
}
