/*
 * Routes incoming id123-scheme deep links to app screens. handleIncomingIntent checks the URI and
 * lock state, then resolveDeepLinkIntent branches on host, then on action, path or query values,
 * and on whether the SUCCESS_DASHBOARD and SUCCESS_TUTORIAL preferences are non-empty. It returns
 * an Intent for the caller to start, or null when it has already started an activity, handed off
 * to an invite or sign-in request answered through the AuthView callback, or matched nothing.
 * Region claims from link tokens are stored as CURRENT_REGION, which sendInvite and the sign-in
 * request later read.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.auth.AuthPresenter;
import app.auth.AuthView;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.db.DashboardDatabase;
import app.login.JwtHelper;
import app.navigation.IntentRouter;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import io.id123.responderid.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;





import app.token.ExpiringToken;


import app.util.SchemeMatcher;
import analytics.Analytics;
import analytics.SessionHelper;
import app.organisation.EmailSignUpRequester;
import model.Card;
import prefs.SharedPreferenceData;
import session.UserSession;

public class DeepLinkHandler {
   private final Context context;
   /**
    * Passed on to the invite and sign-in requests started here, which report their outcome through
    * it; this class never calls it directly.
    */
   private final AuthView callback;
   private final IntentRouter router;
   private final Activity activity;
   private final EmailSignUpRequester inviteSender;
   private final AuthPresenter registrationClient;
   /**
    * Sent as the install id by the create-card invite path; the /institute path sends the device
    * id instead.
    */
   private String installId = "";
   private final SharedPreferenceData prefs;
   private final DashboardDatabase cardRepo;

   /**
    * Set by the expired or invalid create-card branch and shown by showPendingMessage one second
    * later, after the next screen has started.
    */
   private String pendingMessage = "";
   /**
    * Replaced wholesale by loadCardsByCid or loadCardsByCtid; the card123 branch uses only its
    * emptiness and its first element.
    */
   private ArrayList<Card> cards = new ArrayList<>();
   /**
    * Forwards to AuthPresenter.registerUserAndStore, adding the callback and the stored
    * CURRENT_REGION, so the region must be saved before this is called, as the sso branch does.
    */
   private void sendSignInRequest(Context context, String model, String appType, String userType, String beId, String mode,
                                  String appName, String customUserAgent, String appVersion, String osVersion,
                                  String deviceId) {
      registrationClient.registerUserAndStore(context, model, appType, userType, beId, mode, appName, customUserAgent, appVersion,
              deviceId, osVersion, callback,prefs.getString(context, "CURRENT_REGION"));
   }
   private void loadCardsByCid(String cidValue) {
      cards = cardRepo.getCardById(cidValue);
   }
   private void loadCardsByCtid(String cidValue) {
      cards = cardRepo.getCardByTempId(cidValue);
   }
   /**
    * The context is cast to Activity, so passing any other Context throws ClassCastException here;
    * that activity is the one finished by the startActivityAndFinish calls.
    */
   public DeepLinkHandler(Context context,String installId, IntentRouter router, AuthView callback) {
      this.context = context;
      this.router = router;
      this.activity = (Activity) context;
      prefs = new SharedPreferenceData();
      cardRepo = new DashboardDatabase(context);
      inviteSender = new EmailSignUpRequester();
      registrationClient=new AuthPresenter();
      this.callback=callback;
      this.installId=installId;
   }

   /** Stores the OTP of an email change deep link (old-email / new-email parameters). */
   private void saveOtpCodes() {
      // The same otp value is stored under OLD_EMAIL_ID_OTP, NEW_EMAIL_ID_OTP or both, depending
      // on which email parameters are present; errors are printed and swallowed so routing
      // continues.
      try {
         if (AppUtils.getQueryParam(context, "old-email") != null) {
            prefs.putString(context,"OLD_EMAIL_ID_OTP", AppUtils.getQueryParam(context, "otp"));
         }
         if (AppUtils.getQueryParam(context, "new-email") != null) {
            prefs.putString(context,"NEW_EMAIL_ID_OTP", AppUtils.getQueryParam(context, "otp"));
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Keeps only the parameters after the iid one and stores them URL-decoded in UserSession.
    * Example: query token=a&iid=42&ctid=7&name=b%20c with iid 42 splits on "42&" into two parts,
    * and the second yields ctid=7 and name="b c". If iid is the last parameter, or a pair has no
    * '=', an index is out of range and the exception reaches the caller.
    */
   private void storeDeepLinkParams(final Uri uri) throws Exception {
      final String query = uri.getEncodedQuery();
      // Checked only when assertions are enabled; otherwise a null query fails at the split below
      // with NullPointerException.
      assert query != null;
      // String.split takes a regular expression, so the iid value is matched as a pattern, not as
      // literal text.
      final String[] split = query.split(AppUtils.getQueryParam(context, "iid") + "&")[1].split("&");
      final HashMap<String, String> getUrl = new HashMap<>();
      for (String s : split) {
         String[] json = s.split("=");
         // Only the text between the first and second '=' is kept as the value.
         getUrl.put(json[0], URLDecoder.decode(json[1], "utf-8"));
      }
      UserSession.getInstance().setDeepLinkParams(getUrl);
   }
   /**
    * Maps search type codes to account type names: "1" university, "2" high school, "3" business,
    * "5" membership; any other code, "4" included, gives null.
    */
   private String mapAccountType(String type){
      if (type.equalsIgnoreCase( "1")) {
         return "university";
      } else if (type.equalsIgnoreCase( "2")) {
         return "high school";
      } else if (type.equalsIgnoreCase( "3")) {
         return "business";
      } else if (type.equalsIgnoreCase( "5")) {
         return "membership";
      }else{
         return null;
      }
   }
  /**
   * Runs from the delayed Handler post, so it shows whatever pendingMessage holds at that moment.
   */
  private void showPendingMessage(){
     AppUtils.showToast(pendingMessage, context, true);
  }
   /**
    * A null result makes handleIncomingIntent start nothing, so branches that need a screen either
    * return an Intent or start the activity themselves.
    */
   private Intent resolveDeepLinkIntent(Uri uri) throws Exception{
      assert uri.getHost() != null;
      String host = uri.getHost().toLowerCase();
      assert uri.getPath() != null;
      String path = uri.getPath().toLowerCase();

      if (host.equalsIgnoreCase("otp123")) {
         assert uri.getQueryParameter("action") != null;
         // An action not among the listed ones falls through to the final return null.
         if (uri.getQueryParameter("action").equalsIgnoreCase("restore")
                 || uri.getQueryParameter("action").equalsIgnoreCase("register")) {
            // A signed-in user may only continue with an email identifier and a stored non-empty
            // region; otherwise the toast below is shown and null is returned.
            if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
               if (prefs.contains("CURRENT_REGION") &&
                       !prefs.getString(context, "CURRENT_REGION").isEmpty()) {
                  assert uri.getQueryParameter("identifiertype") != null;
                  if (uri.getQueryParameter("identifiertype").equalsIgnoreCase("email")) {
                     return router.createIntent(context, uri, EmailVerifyCodeActivity.class);
                  }
               }
               AppUtils.showToast(context.getResources().getString(R.string.your_are_already_logged_in), context, false);

            }else {
               assert uri.getQueryParameter("identifiertype") != null;
               if (uri.getQueryParameter("identifiertype").equalsIgnoreCase("email")) {
                  return router.createIntent(context, uri, EmailVerifyCodeActivity.class);
               } else if (uri.getQueryParameter("identifiertype").equalsIgnoreCase("phone")) {
                  return router.createIntent(context, uri, PhoneVerifyCodeActivity.class);
               }
            }
         } else if (uri.getQueryParameter("action").equalsIgnoreCase("add-credential")
                 || uri.getQueryParameter("action").equalsIgnoreCase("unlink-credential")) {
           // Actions that change credentials need a completed dashboard; without it the user gets
           // a toast and the WelcomeAddIdCard screen instead.
           if(prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()){
               AppUtils.showToast(context.getResources().getString(R.string.sorry_unauthorized_access_perform_this_action), context, true);
               return router.createIntent(context, uri, WelcomeAddIdCard.class);
           }
           return router.createIntent(context, uri, PhoneVerifyCodeActivity.class);
         }else if (uri.getQueryParameter("action").equalsIgnoreCase("unlink-device")
                 || uri.getQueryParameter("action").equalsIgnoreCase("unlink-card")) {
            if(prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()){
               AppUtils.showToast(context.getResources().getString(R.string.sorry_unauthorized_access_perform_this_action), context, true);
               return router.createIntent(context, uri, WelcomeAddIdCard.class);
            }
            return router.createIntent(context, uri, EmailVerifyCodeActivity.class);
         } else if (uri.getQueryParameter("action").equalsIgnoreCase("update-credential")) {
            if(prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()){
               AppUtils.showToast(context.getResources().getString(R.string.sorry_unauthorized_access_perform_this_action), context, true);
               return router.createIntent(context, uri, WelcomeAddIdCard.class);
            }
            /*when user update the email send update credential deep link hit there for email, */
            saveOtpCodes();
            // saveOtpCodes runs first so the OTP preferences are in place before the dashboard
            // intent is built from the same link.
            return router.createDashboardIntent(context, uri, DashboardNativeActivity.class);
         }
      } else if (host.equalsIgnoreCase("profile123")) {
         if(prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()){
            AppUtils.showToast(context.getResources().getString(R.string.sorry_unauthorized_access_perform_this_action), context, true);
            return router.createIntent(context, uri, WelcomeAddIdCard.class);
         }
        return router.createDashboardIntent(context, uri, DashboardNativeActivity.class);
      } else if (host.equalsIgnoreCase("search123")) {
         // These values and the region are read before the path check because both the invite and
         // create-card paths use them.
         String idToken = AppUtils.getQueryParam(context, "token");
         String iid = AppUtils.getQueryParam(context, "iid");
         String ctid = AppUtils.getQueryParam(context, "ctid");
         String region = "";
         try {
            final JwtHelper helper = new JwtHelper();
            // A missing or unreadable token leaves region empty, and an empty region never
            // overwrites the stored CURRENT_REGION.
            region = helper.getClaim(idToken, "region");
         } catch (Exception ignored) {
         }
         if (!region.equals("")) {
            // Saved before sendInvite runs, which reads CURRENT_REGION unless
            // SEARCH_ORGANIZATION_REGION is set.
            prefs.putString(context,"CURRENT_REGION", region);
         }
         if (path.equalsIgnoreCase("/institute")) {
            /// id123://search123/institute?token={token}&iid={inviter iid}
            sendInvite(context, "responderid123", AppUtils.getVersionString(context, false),
                    context.getResources().getString(R.string.app_type), AppUtils.getQueryParam(context, "token"),
                    new DeviceIdProvider().getDeviceId(context), iid, ctid);
         } else if (path.equalsIgnoreCase("/institution/create-card")) {
            try{
               // A failure to parse the extra parameters is only logged; routing still continues.
               storeDeepLinkParams(uri);
            }catch (Exception ex){
               ex.printStackTrace();
            }

            // An empty token skips this branch and goes to the dashboard or invite path below.
            if (!AppUtils.isEmptyOrNull(idToken) && new JwtHelper().isExpired(idToken)) {
               try {
                  ExpiringToken token = new ExpiringToken(idToken);
                  // If verify succeeds the link is reported as expired, if it throws as invalid;
                  // either way the message is shown later.
                  token.verify(10L);
                  pendingMessage=context.getString(R.string.card_invitation_expired_link);
               } catch (Exception e) {
                  e.printStackTrace();
                  pendingMessage=context.getString(R.string.card_invitation_invalid_link);
               }
               if(!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                  // Signed-in users return to the dashboard and others to WelcomeAddIdCard, and
                  // the current activity is finished, so this branch returns null.
                  AppUtils.startActivityAndFinish(activity, DashboardNativeActivity.class, new Bundle(), true);
               }else{
                  AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class, null, true);
               }

               Handler h = new Handler();
               // The one-second delay lets the toast appear over the newly started screen; the
               // Handler uses the calling thread's looper.
               h.postDelayed(() -> showPendingMessage(), 1000);
            } else {
               // A signed-in user whose stored regions already include the link's region opens the
               // dashboard directly; a new or empty region, or no sign-in, sends an invite
               // instead.
               if ((!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) && cardRepo.getUserRegions().contains(region)) {
                  router.openWithExtras(context, DashboardNativeActivity.class, new Bundle(), null, null, null, null, null, uri);
                  return null;
               } else {
                  // This invite uses an empty token and the stored installId, unlike the
                  // /institute invite.
                  sendInvite(context, "responderid123",
                          AppUtils.getVersionString(context, false), context.getResources().getString(R.string.app_type), "",
                          installId, iid, ctid);
               }
            }
         } else if (path.equalsIgnoreCase("/institutes")) {
           /* id123://search123/institutes?zip=30033&radius=30&type=1or2or3or5&search-name=u*/
            if (!AppUtils.getQueryParam(context, "type").isEmpty()) {
               // A non-empty type opens a dashboard search built from type, account name,
               // search-name, zip, radius and the country code; an empty type returns null.
               return router.createSearchIntent(context, DashboardNativeActivity.class, new Bundle(),
                       IntentRouter.buildSearchParams(AppUtils.getQueryParam(context, "type"),
                       mapAccountType(AppUtils.getQueryParam(context, "type")),
                       AppUtils.getQueryParam(context, "search-name"), "", "",
                       "", AppUtils.getQueryParam(context, "zip"),  AppUtils.getQueryParam(context,"radius"),
                       AppUtils.getCountryCode(context),  AppUtils.getCountryCode(context), null), uri);
            }
         }
      } else if (host.equalsIgnoreCase("card123")) {
         // A ctid takes precedence over a cid; with neither, nothing is routed.
         if (!AppUtils.isEmptyOrNull(AppUtils.getQueryParam(context, "ctid"))) {
            loadCardsByCtid(AppUtils.getQueryParam(context, "ctid"));
            // With matching cards, signed-in users get the first card; otherwise a completed
            // tutorial leads to WelcomeAddIdCard.
            if (cards.size() != 0) {
               if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                  return router.createCardIntent(context, DashboardNativeActivity.class, new Bundle(), cards.get(0),
                          false, uri);
               } else if (!prefs.getString(context, "SUCCESS_TUTORIAL").isEmpty()) {
                  AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class, null, true);
                  return null;
               }
            } else {
               // With no stored card for this id, signed-in users go to the dashboard with a
               // session refresh and an analytics event, and tutorial-only users get a login
               // toast.
               if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                  AppUtils.startActivityAndFinish(activity, DashboardNativeActivity.class, null, true);
                  SessionHelper.refresh(activity, prefs);
                  Analytics.track(Analytics.tracker, "state", "User Already Logged in");
                  return null;
               } else if (!prefs.getString(context, "SUCCESS_TUTORIAL").isEmpty()) {
                  AppUtils.showToast(context.getResources().getString(R.string.you_must_have_logged_in), context, true);
                  AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class, null, true);
                  return null;
               }
            }
         } else if (!AppUtils.isEmptyOrNull(AppUtils.getQueryParam(context, "cid"))) {
            loadCardsByCid(AppUtils.getQueryParam(context, "cid"));
            if (cards.size() != 0) {
               if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                  // For a cid the dashboard intent carries the uri rather than the loaded card.
                  return  router.createDashboardIntent(context, uri, DashboardNativeActivity.class);
               } else if (!prefs.getString(context, "SUCCESS_TUTORIAL").isEmpty()) {
                  AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class, null, true);
                  return null;
               }
            } else {
               if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                  AppUtils.startActivityAndFinish(activity, DashboardNativeActivity.class, null, true);
                  SessionHelper.refresh(activity, prefs);
                  Analytics.track(Analytics.tracker, "state", "User Already Logged in");
                  return null;
               } else if (!prefs.getString(context, "SUCCESS_TUTORIAL").isEmpty()) {
                  AppUtils.showToast(context.getResources().getString(R.string.you_must_have_logged_in), context, true);
                  AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class, null, true);
                  return null;
               }
            }
         } else {
            return null;
         }
         // reached only when neither dashboard nor tutorial has been completed
         Analytics.track(Analytics.tracker, "state", "New Installation");
      } else if (host.equalsIgnoreCase("sso")) {
         // A claim that fails to parse skips the comparison; this method only ever sets the
         // changed flag to true, never back to false.
         String region="";
         try {
            final JwtHelper helper = new JwtHelper();
            region = helper.getClaim(AppUtils.getQueryParam(activity, "token"), "region");
            if(!Objects.equals(prefs.getString(context, "CURRENT_REGION"), region)){
               UserSession.getInstance().setRegionChanged(true);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         if (!region.equals("")) {
            prefs.putString(context,"CURRENT_REGION", region);
         }
         // Without a token nothing happens and null is returned.
         if (!AppUtils.isEmptyOrNull(AppUtils.getQueryParam(context, "token"))) {
            // Not yet signed in: sign in with the SSO token and store that token under
            // SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL.
            if (prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
               sendSignInRequest(context, Build.MODEL, context.getResources().getString(R.string.app_type),
                       Build.MANUFACTURER, AppUtils.getQueryParam(context, "token"),
                       "sso", context.getResources().getString(R.string.app_type),
                       "responderid123",
                       AppUtils.getVersionString(context, false),
                       new JwtHelper().getClaim(AppUtils.getQueryParam(context, "token"), "iid"),
                       new DeviceIdProvider().getDeviceId(context)
               );
               prefs.putString(context,"SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL",AppUtils.getQueryParam(context,"token"));
            } else if(UserSession.getInstance().isRegionChanged() && !cardRepo.getUserRegions().contains(region)) {
               //allow to this case ,user has dashboard success but Current region value not exist with db regions
               sendSignInRequest(context, Build.MODEL, context.getResources().getString(R.string.app_type),
                       Build.MANUFACTURER, AppUtils.getQueryParam(context, "token"),
                       "sso", context.getResources().getString(R.string.app_type),
                       "responderid123",
                       AppUtils.getVersionString(context, false),
                       new JwtHelper().getClaim(AppUtils.getQueryParam(context, "token"), "iid"),
                       new DeviceIdProvider().getDeviceId(context)
               );
               prefs.putString(context,"SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL",AppUtils.getQueryParam(context,"token"));
            } else {
               // Signed in with no new region: the link just opens the dashboard.
               return router.createDashboardIntent(context, uri, DashboardNativeActivity.class);
            }
         }
      }

      // Unmatched hosts, actions and paths end here, as do branches that sent a request or only
      // showed a toast.
      return null;
   }
   private void sendInvite(final Context context, final String scheme_id123, final String strAppVersion, final String applicationType, final String token, final String installId, final String iid, final String ctid) {
      // A pending SEARCH_ORGANIZATION_REGION overrides CURRENT_REGION and is removed, so it
      // applies to one invite only; with neither key the region is empty.
      String region = "";
      if (prefs.contains("CURRENT_REGION")) {
         region =prefs.getString(context, "CURRENT_REGION");
      }
      if (prefs.contains("SEARCH_ORGANIZATION_REGION")) {
         region =prefs.getString(context, "SEARCH_ORGANIZATION_REGION");
         prefs.remove(context,"SEARCH_ORGANIZATION_REGION");
      }

      // The request's result is delivered through the callback, not returned.
      inviteSender.requestInvite(context, scheme_id123, strAppVersion, applicationType, token, installId,iid,ctid,callback, region);
   }

   /**
    * Routes an incoming id123 deep link intent to the matching screen.
    */
   public void handleIncomingIntent(Intent intent) throws Exception {
      // A link with no data URI is rejected with IllegalArgumentException before anything else
      // runs.
      Uri uri = intent.getData();
      if (uri == null)
         throw new IllegalArgumentException("Uri cannot be null");

      assert uri.getScheme() != null;
      // The scheme is lower-cased first, so ID123 and id123 reach the matcher alike.
      String strScheme = uri.getScheme().toLowerCase();
      Intent activityIntent = null;
      if (SchemeMatcher.matches(strScheme, "id123")) {
         // The lock flag is set before routing so the screens started below can see it; this
         // method never clears it.
         if (prefs.getString(context,"KEY_IS_LOCKED").equalsIgnoreCase("IS_LOCKED")) {
            UserSession.getInstance().setLocked(true);
         }
         activityIntent = resolveDeepLinkIntent(uri);
      }
      // A null intent means the link was handled inside resolveDeepLinkIntent or ignored.
      if (activityIntent != null) {
         context.startActivity(activityIntent);
      }
   }
}
