package main;

/**
 * In-memory flags of the account screens, kept for the life of the process: needsRefresh is set
 * when a screen leaves for a region switch or sign-in, so that the account-region screen reloads
 * the stored user and its regions when it is shown again; needsRegionReload asks it to fetch the
 * region registrations again. One instance (HomeState.Companion.getInstance()).
 */
public final class HomeState {

    public static final Companion Companion = new Companion();

    private static final HomeState instance = new HomeState();

    private boolean needsRefresh;
    private boolean needsRegionReload;

    private HomeState() {
    }

    public static final class Companion {
        private Companion() {
        }

        public HomeState getInstance() {
            return instance;
        }
    }

    public boolean needsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public boolean needsRegionReload() {
        return needsRegionReload;
    }

    public void setNeedsRegionReload(boolean needsRegionReload) {
        this.needsRegionReload = needsRegionReload;
    }
}
