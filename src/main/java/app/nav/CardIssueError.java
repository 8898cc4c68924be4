/*
 * Event posted when a card request fails without a top-level message. It carries the server's
 * per-field errors and, as its message, the step that failed; status is stored but has no getter.
 */
package app.nav;

import app.card.model.CardResponse;

import java.util.List;

public class CardIssueError {

    private String status;
    private List<CardResponse.ErrorInfo> errors;
    private String message;

    CardIssueError(String status, List<CardResponse.ErrorInfo> errors, String message) {
        this.status = status;
        this.errors = errors;
        this.message = message;
    }

    public List<CardResponse.ErrorInfo> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }
}
