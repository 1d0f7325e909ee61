package validation;

public class StringValidator {

    /**
     * True for a string of at least one character.
     */
    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
