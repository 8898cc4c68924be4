/*
 * URL constants built once, when the interface is first initialized, by prefixing each path with
 * AppUtils.getRegionQuery(); later changes to that value do not reach them.
 */
package app.auth;

import app.common.AppUtils;

public interface AppUrls {

    String LEARN_MORE_URL = AppUtils.getRegionQuery() + "/learn-more",
            AI_URL = AppUtils.getRegionQuery() + "/ai?",
            CI_URL = AppUtils.getRegionQuery() + "/ci?",
            DELETE_ACCOUNT_URL = AppUtils.getRegionQuery() + "/user/account/delete/request?",
            FEEDBACK_URL = AppUtils.getRegionQuery() + "/app/feedback?";

}
