package app.auth2;

/**
 * Progress indicator that the dashboard drives through setRefreshing and setLoading.
 */
public interface ProgressView {
    void showProgress(boolean visible);

    void setProgress(int progress);

    void setRefreshing(boolean refreshing);

    void setLoading(boolean loading);
}
