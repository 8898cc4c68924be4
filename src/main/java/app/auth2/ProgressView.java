package app.auth2;

/**
 * Progress indicator that the dashboard drives through setRefreshing and setLoading, and the host
 * of the card pager: the pager moves it with setProgress or scrollToCard and reports an opened
 * inner page through setInnerPageOpen.
 */
public interface ProgressView {
    void showProgress(boolean visible);

    void setProgress(int progress);

    void setRefreshing(boolean refreshing);

    void setLoading(boolean loading);

    /**
     * True while a page other than a card's first one is open.
     */
    void setInnerPageOpen(boolean open);

    /**
     * Moves the pager to the card at this position, like setProgress.
     */
    default void scrollToCard(int position) {
        setProgress(position);
    }
}
