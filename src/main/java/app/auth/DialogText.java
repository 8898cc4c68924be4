/*
 * Title and message pair for a dialog, set once through the package-private constructor and only
 * read afterwards.
 */
package app.auth;

public class DialogText {

    private String title;
    private String message;

    DialogText(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
