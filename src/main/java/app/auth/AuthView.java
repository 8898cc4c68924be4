/*
 * Hooks AuthPresenter calls to show and hide progress and to clear shown errors.
 */
package app.auth;

public interface AuthView {

    void showProgress();
    void hideProgress();
    void clearErrors();
}
