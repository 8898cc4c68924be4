package com.utilities.fonts;

import static org.junit.Assert.assertSame;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.common.AppUtils;
import app.db.DashboardDatabase;
import app.fragments.MyIdentityFragment;
import app.regions.Region;
import io.id123.responderid.R;
import prefs.SharedPreferenceData;
import region.RegionDomains;

/**
 * The layouts draw their text in the fonts the app ships: the dashboard's title in Roboto bold; on My Account,
 * opened as the settings open it, the labels and name fields in Roboto regular and the empty signature box's
 * prompt in the signature font.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontViewsTest {

    private org.robolectric.android.controller.ActivityController<DashboardNativeActivity> controller;
    private DashboardNativeActivity dashboard;

    @Before
    public void startDashboard() {
        // The dashboard's requests go to a closed port on this machine and fail there.
        System.setProperty("responderid.server", "http://127.0.0.1:9");
        controller = Robolectric.buildActivity(DashboardNativeActivity.class).setup();
        dashboard = controller.get();
    }

    @After
    public void clearServer() {
        controller.pause().stop().destroy();
        System.clearProperty("responderid.server");
    }

    @Test
    public void dashboardTitleIsRobotoBold() {
        assertSame(font(R.font.roboto_bold), ((TextView) dashboard.findViewById(R.id.top_header_text)).getTypeface());
    }

    @Test
    public void myAccountLabelIsRobotoRegular() {
        assertSame(font(R.font.roboto_regular), ((TextView) openMyAccount().findViewById(R.id.tv_profile_data)).getTypeface());
    }

    @Test
    public void myAccountNameFieldIsRobotoRegular() {
        assertSame(font(R.font.roboto_regular), ((TextView) openMyAccount().findViewById(R.id.first_name_text)).getTypeface());
    }

    @Test
    public void emptySignatureBoxPromptIsInSignatureFont() {
        ViewGroup box = openMyAccount().findViewById(R.id.linear_add_signature);
        assertSame(font(R.font.brittany_signature), ((TextView) box.getChildAt(0)).getTypeface());
    }

    /** Stores the signed-in region as the app does, then opens My Account the way the settings screen does. */
    private View openMyAccount() {
        Region region = new Region();
        region.setAbbr("us");
        region.setName("United States");
        region.setDomains(new RegionDomains("web.example", "api.example"));
        new DashboardDatabase(dashboard).saveRegions(Collections.singletonList(region));
        new SharedPreferenceData().putString(dashboard, "DEFAULT_REGION", "us");
        AppUtils.replaceFragment(new MyIdentityFragment(), dashboard, MyIdentityFragment.userProfileTag);
        ShadowLooper.idleMainLooper();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer).requireView();
    }

    private Typeface font(int id) {
        return ResourcesCompat.getFont(dashboard, id);
    }
}
