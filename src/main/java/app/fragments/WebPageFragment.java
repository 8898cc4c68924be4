/*
 * Loads either a card feedback page or a terms-and-conditions page into a WebView, choosing
 * feedback whenever the CARD_FEED_BACK_URL argument is non-empty. inflateView binds the activity
 * toolbar and the WebView, reads both URLs from the arguments and appends user and device tokens
 * taken from preferences. It then sets the toolbar title and passes the final URL plus a type tag
 * to setupWebView. setupWebView sets up caching and JavaScript and shows progress while pages
 * load. When the requested URL fails, it shows an error dialog whose OK button pops the back
 * stack; for terms it first retries once from the cache.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DateFormatter;
import app.common.DialogCallback;
import organizations.Organization;
import prefs.SharedPreferenceData;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WebPageFragment extends BaseFragment {

	public static final Companion Companion = new Companion(null);
	public static String TAG = "CardFeedBackTerms";
	private Toolbar toolbar;
	/**
	 * Starts empty, so without arguments inflateView takes the terms branch. readArguments sets it
	 * to null when the key is absent from a present bundle, and the checkNotNull in inflateView
	 * then throws.
	 */
	private String feedbackUrl = "";
	private String termsUrl = "";
	private WebView webView;
	/**
	 * When true, setupWebView loads an empty URL instead of the real one and resets the flag, so
	 * the effect lasts for a single load.
	 */
	private boolean clearOnLoad;
	private SharedPreferenceData preferences = new SharedPreferenceData();

	/**
	 * Copies both URLs only when arguments exist; otherwise the empty defaults stay. The Unit
	 * result is ignored by inflateView.
	 */
	private Unit readArguments() {
		if (getArguments() != null) {
			Bundle bundle = getArguments();
			Intrinsics.checkNotNull(bundle);
			feedbackUrl = bundle.getString("CARD_FEED_BACK_URL");
			Bundle bundle1 = getArguments();
			Intrinsics.checkNotNull(bundle1);
			termsUrl = bundle1.getString("CARD_TERMS_URL");
		}
		return Unit.INSTANCE;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(final WebView webView, String url, final String type) {
		Intrinsics.checkNotNull(webView);
		webView.getSettings();
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(AppUtils.createWebChromeClient());
		final String originalUrl = url;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Intrinsics.checkNotNullParameter(view, "view");
				Intrinsics.checkNotNullParameter(url, "url");
				hideProgress();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Intrinsics.checkNotNullParameter(view, "view");
				Intrinsics.checkNotNullParameter(url, "url");
				// Each page start shows a progress indicator the user may cancel; onPageFinished
				// hides it again.
				showProgress();
				setProgressCancelable(true);
			}

			@Override
			public void onReceivedError(final WebView viewWebViewError, int errorCode, String description, String failingUrl) {
				Intrinsics.checkNotNullParameter(viewWebViewError, "view");
				Intrinsics.checkNotNullParameter(description, "description");
				Intrinsics.checkNotNullParameter(failingUrl, "failingUrl");
			final WebPageFragment fragment = WebPageFragment.this;
				DialogCallback listener;
				// Cache mode 1 is the mode the terms retry below sets, and setupWebView starts
				// every load in the default mode. So this branch handles a failure of the
				// requested URL that happens while the cache mode is in place. The page is
				// blanked, a dialog is chosen by type, and the method returns without calling
				// super.
				if (viewWebViewError.getSettings().getCacheMode() == 1 && Intrinsics.areEqual(originalUrl, failingUrl)) {
					boolean check = (StringsKt.equals(type, "feedback", true));
					viewWebViewError.loadUrl("");
					boolean isNetworkNotAvailable = fragment.isAdded();
					// The dialog appears only when isAdded() returns true; otherwise the page is left
					// blank with no message.
					if (check) {
						if (isNetworkNotAvailable) {
							FragmentActivity fragmentActivity = fragment.getActivity();
							Activity contextMain = fragment.getActivity();
							Intrinsics.checkNotNull(contextMain);
							String title = contextMain.getResources().getString(io.id123.responderid.R.string.error_title);
							Activity contextMain2 = fragment.getActivity();
							Intrinsics.checkNotNull(contextMain2);
							String message = contextMain2.getResources().getString(io.id123.responderid.R.string.no_internet_connection_feedback);
							Activity contextMainOk = fragment.getActivity();
							Intrinsics.checkNotNull(contextMainOk);
							String action = contextMainOk.getResources().getString(android.R.string.ok);
							listener = new DialogCallback() {
								@Override
								public void onTextEntered(CharSequence input) {
									Intrinsics.checkNotNullParameter(input, "input");
								}

								@Override
								public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
									Intrinsics.checkNotNullParameter(selectData, "selectData");
									Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
									Intrinsics.checkNotNullParameter(organization, "organization");
								}

								@Override
								public void onNegativeButton() {
								}

								@Override
								public void onPositiveButton() {
									FragmentActivity fragmentActivity = fragment.getActivity();
									Intrinsics.checkNotNull(fragmentActivity);
									// OK leaves the screen by popping the back stack. It throws if
									// the fragment is no longer attached when the button is
									// pressed.
									fragmentActivity.getSupportFragmentManager().popBackStack();
								}
							};
							new AppDialogs(fragmentActivity, title, message, action, listener);
						}
					} else if (isNetworkNotAvailable) {
						FragmentActivity fragmentActivity = fragment.getActivity();
						Activity contextMain = fragment.getActivity();
						Intrinsics.checkNotNull(contextMain);
						String title = contextMain.getResources().getString(io.id123.responderid.R.string.error_title);
						Activity contextMain2 = fragment.getActivity();
						Intrinsics.checkNotNull(contextMain2);
						// The terms path uses its own message; the title, OK label and back-stack
						// behaviour are the same as for feedback.
						String message = contextMain2.getResources().getString(io.id123.responderid.R.string.cannot_load_terms_and_condition);
						Activity contextMainOk = fragment.getActivity();
						Intrinsics.checkNotNull(contextMainOk);
						String action = contextMainOk.getResources().getString(android.R.string.ok);
						listener = new DialogCallback() {
							@Override
							public void onTextEntered(CharSequence input) {
								Intrinsics.checkNotNullParameter(input, "input");
							}

							@Override
							public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
								Intrinsics.checkNotNullParameter(selectData, "selectData");
								Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
								Intrinsics.checkNotNullParameter(organization, "organization");
							}

							@Override
							public void onNegativeButton() {
							}

							@Override
							public void onPositiveButton() {
								FragmentActivity fragmentActivity = fragment.getActivity();
								Intrinsics.checkNotNull(fragmentActivity);
								fragmentActivity.getSupportFragmentManager().popBackStack();
							}
						};
						new AppDialogs(fragmentActivity, title, message, action, listener);
					}
					return;
				}
				// Handles the first failure of the requested URL. Feedback blanks the page and
				// shows the no-connection dialog at once. Terms switches to cache mode 1 and
				// reloads the same URL, so a second terms failure ends up in the branch above and
				// gets its dialog there.
				if (Intrinsics.areEqual(originalUrl, failingUrl)) {
					if (StringsKt.equals(type, "feedback", true)) {
						viewWebViewError.loadUrl("");
						if (fragment.isAdded()) {
							FragmentActivity fragmentActivity = fragment.getActivity();
							Activity contextMain = fragment.getActivity();
							Intrinsics.checkNotNull(contextMain);
							String title = contextMain.getResources().getString(io.id123.responderid.R.string.error_title);
							Activity contextMain2 = fragment.getActivity();
							Intrinsics.checkNotNull(contextMain2);
							String message = contextMain2.getResources().getString(io.id123.responderid.R.string.no_internet_connection_feedback);
							Activity contextMainOk = fragment.getActivity();
							Intrinsics.checkNotNull(contextMainOk);
							String action = contextMainOk.getResources().getString(android.R.string.ok);
							listener = new DialogCallback() {
								@Override
								public void onTextEntered(CharSequence input) {
									Intrinsics.checkNotNullParameter(input, "input");
								}

								@Override
								public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
									Intrinsics.checkNotNullParameter(selectData, "selectData");
									Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
									Intrinsics.checkNotNullParameter(organization, "organization");
								}

								@Override
								public void onNegativeButton() {
								}

								@Override
								public void onPositiveButton() {
									FragmentActivity fragmentActivity = fragment.getActivity();
									Intrinsics.checkNotNull(fragmentActivity);
									fragmentActivity.getSupportFragmentManager().popBackStack();
								}
							};
							new AppDialogs(fragmentActivity, title, message, action, listener);
						}
					} else {
						// Retry the page from the cache
						viewWebViewError.getSettings().setCacheMode(1);
						viewWebViewError.loadUrl(originalUrl);
					}
				}
				// Failures of any other URL, and the first-failure handling just above, fall
				// through to the default handler. Only the cache-mode branch returns before
				// reaching it.
				super.onReceivedError(viewWebViewError, errorCode, description, failingUrl);
			}
		});
		// 5242880 bytes is 5 × 1024 × 1024. The cache path uses the application's cache directory;
		// getActivity() must be non-null here, so setup has to run while the fragment is attached.
		webView.getSettings().setAppCacheMaxSize(5242880L);
		WebSettings settings = webView.getSettings();
		Activity activity = getActivity();
		Intrinsics.checkNotNull(activity);
		settings.setAppCachePath(activity.getApplicationContext().getCacheDir().getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Every setup resets to the default cache mode, so the cache-mode branch of
		// onReceivedError applies only after the terms retry has switched modes.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		if (clearOnLoad) {
			clearOnLoad = false;
			url = "";
		}
		webView.loadUrl(url);
	}
	/**
	 * Unlike the null-tolerant action bar handling elsewhere, every step here requires an attached
	 * AppCompatActivity with a support action bar, and checkNotNull throws otherwise. The title is
	 * also set as the toolbar's content description, and the toolbar becomes an accessibility
	 * heading.
	 */
	private void setupToolbar(String title) {
		AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
		Intrinsics.checkNotNull(compatActivity);
		ActionBar actionBar = compatActivity.getSupportActionBar();
		Intrinsics.checkNotNull(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		compatActivity = (AppCompatActivity) getActivity();
		Intrinsics.checkNotNull(compatActivity);
		actionBar = compatActivity.getSupportActionBar();
		Intrinsics.checkNotNull(actionBar);
		actionBar.setDisplayShowHomeEnabled(true);
		compatActivity = (AppCompatActivity) getActivity();
		Intrinsics.checkNotNull(compatActivity);
		actionBar = compatActivity.getSupportActionBar();
		Intrinsics.checkNotNull(actionBar);
		actionBar.setTitle(title);
		ViewGroup viewGroup = toolbar;
		if (viewGroup == null) {
			Intrinsics.throwUninitializedPropertyAccessException("toolbar");
			viewGroup = null;
		}
		viewGroup.setContentDescription(title);
		Toolbar toolbar = this.toolbar;
		if (toolbar == null) {
			Intrinsics.throwUninitializedPropertyAccessException("toolbar");
			toolbar = null;
		}
		ViewCompat.setAccessibilityHeading(toolbar, true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears menu items inherited from the activity or other fragments so the page shows no
		// options. The callback only runs because inflateView calls setHasOptionsMenu(true).
		Intrinsics.checkNotNullParameter(menu, "menu");
		Intrinsics.checkNotNullParameter(inflater, "inflater");
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View inflateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
		Intrinsics.checkNotNull(layoutInflater);
		View inflate = layoutInflater.inflate(io.id123.responderid.R.layout.fragment_card_feed_back_terms, container, false);
		View view = requireActivity().findViewById(io.id123.responderid.R.id.toolbar);
		Intrinsics.checkNotNullExpressionValue(view, "requireActivity().findViewById(R.id.toolbar)");
		toolbar = (Toolbar) view;
		view = inflate.findViewById(io.id123.responderid.R.id.web_view_feedback_terms);
		Intrinsics.checkNotNullExpressionValue(view, "rootView.findViewById(R.….web_view_feedback_terms)");
		webView = (WebView) view;
		resetState();
		readArguments();
		String str = "&ut=" + preferences.getString(getActivity(), "USER_TOKEN") + "&dt=" + preferences.getString(getActivity(), "DEVICE_TOKEN");
		DateFormatter dateFormatter = new DateFormatter();
		String str2 = Intrinsics.stringPlus("&lastupdated=", dateFormatter.getLastUpdated());
		String str3 = feedbackUrl;
		Intrinsics.checkNotNull(str3);
		String str4;
		WebView webView;
		// A non-empty feedbackUrl selects the feedback page even when termsUrl is also set;
		// otherwise the terms page is used.
		if (str3.length() > 0) {
			str3 = getResources().getString(io.id123.responderid.R.string.card_feedback);
			Intrinsics.checkNotNullExpressionValue(str3, "resources.getString(R.string.card_feedback)");
			setupToolbar(str3);
			webView = this.webView;
			if (webView == null) {
				Intrinsics.throwUninitializedPropertyAccessException("mWebView");
				webView = null;
			}
			// Order is base, lastupdated, tokens, app, suffix. For example, base
			// "…/feedback?card=7" becomes
			// "…/feedback?card=7&lastupdated=<date>&ut=<user>&dt=<device>&app=responderid123",
			// followed by buildUrlSuffix().
			str3 = feedbackUrl + str2 + str + "&app=responderid123" + AppUtils.buildUrlSuffix();
			str4 = "feedback";
		} else {
			str3 = getResources().getString(io.id123.responderid.R.string.terms_and_conditions_amp);
			Intrinsics.checkNotNullExpressionValue(str3, "resources.getString(R.st…terms_and_conditions_amp)");
			setupToolbar(str3);
			webView = this.webView;
			if (webView == null) {
				Intrinsics.throwUninitializedPropertyAccessException("mWebView");
				webView = null;
			}
			// The terms URL gets only the token string, with no lastupdated, app or suffix parts.
			// For example, "…/terms?x=1" with tokens u1 and d2 becomes "…/terms?x=1&ut=u1&dt=d2".
			// The empty type sends any load error down the terms path.
			str3 = Intrinsics.stringPlus(termsUrl, str);
			str4 = "";
		}
		setupWebView(webView, str3, str4);
		setHasOptionsMenu(true);
		return inflate;
	}

	/**
	 * Holds no members. The public constructor ignores its marker argument and delegates to the
	 * private one, and the static Companion field passes null for that marker.
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
