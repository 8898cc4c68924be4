package app.auth;

import app.common.AppUtils;

/**
 * These are built once, when the interface is initialized. The trailing "?" lets callers append
 * query parameters directly.
 */
public interface AppUrls {

    String LEARN_MORE_URL = AppUtils.getWebBaseUrl() + "/learn-more",
            AI_URL = AppUtils.getWebBaseUrl() + "/ai?",
            CI_URL = AppUtils.getWebBaseUrl() + "/ci?",
            DELETE_ACCOUNT_URL = AppUtils.getWebBaseUrl() + "/user/account/delete/request?",
            FEEDBACK_URL = AppUtils.getWebBaseUrl() + "/app/feedback?";

}
