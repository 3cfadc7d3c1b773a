/*
 * Drives the Home activity under Robolectric. The tests cover its start state, switching screens
 * from the navigation drawer, Google sign-in as shown in the drawer header, and the ad band, which
 * a stored flag or a premium account record hides. Each test gets a new activity from the field
 * initialiser. The pick and signIn helpers deliver a drawer choice or a sign-in result and then
 * idle the main looper, so posted work has landed before anything is asserted. The Firebase user
 * is shared across the process, so signOut runs after every test to keep one test's account out of
 * the next.
 */
package com.priravex.ponderatusnotas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity. setup()
     * takes it through create, start and resume, so its views exist when the test begins.
     */
    private final Home home = Robolectric.buildActivity(Home.class).setup().get();
    /**
     * Whether the login and logout items of this menu are visible is how these tests read the
     * sign-in state.
     */
    private final Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();

    @After
    public void signOut() {
        // Without this, a user signed in by one test would still be the current Firebase user in
        // the next test, and that test's header and menu checks would start from the wrong state.
        FirebaseAuth.getInstance().signOut();
    }

    private void pick(int id) {
        // Calls the selection listener directly with the menu item, so no drawer has to be opened
        // or animated.
        home.onNavigationItemSelected(menu.findItem(id));
        // Runs work the selection posted, such as fragment transactions, before the caller
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String uid, boolean ok) throws Exception {
        // The login item starts the sign-in activity for a result. Its recorded request is kept so
        // the fake result can be routed back to that same request.
        pick(R.id.nav_login);
        Intent req = shadowOf(home).getNextStartedActivityForResult().intent;
        // Clears the record so a later getNextStartedActivity returns the activity the test
        // expects rather than the sign-in request.
        shadowOf(home).clearNextStartedActivities();
        String claims = new JSONObject().put("sub", uid).put("email", uid + "@mail.cl").put("name", "Ana " + uid).toString();
        // A three-part dot-separated token whose middle part is the unpadded base64url form of the
        // claims JSON; the first and last parts are placeholders.
        String jwt = "h." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".s";
        JSONObject acct = new JSONObject().put("id", uid).put("tokenId", jwt).put("email", uid + "@mail.cl")
                .put("displayName", "Ana " + uid).put("expirationTime", "9999999999")
                .put("obfuscatedIdentifier", uid).put("grantedScopes", new JSONArray().put("email"));
        // The account and a success status go under the extra keys that the sign-in result is read
        // from.
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(acct.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // When ok is false the result is RESULT_OK with no data, so Home gets no account and must
        // stay signed out.
        shadowOf(home).receiveResult(req, Activity.RESULT_OK, ok ? data : null);
        // Lets the callbacks queued by handling the result finish before the header is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String header(int id) {
        // Reads a text view from the drawer's first header view, where the name and the email or
        // session state are shown.
        return ((TextView) ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id)).getText().toString();
    }

    private boolean ads() {
        // Only VISIBLE counts as shown, so GONE and INVISIBLE both read as hidden.
        return home.findViewById(R.id.layout_adView1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsAveragesAdsAndSignedOutHeader() {
        assertEquals(home.getString(R.string.titulo), home.getSupportActionBar().getTitle().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PromediosFragment);
        assertTrue(ads());
        assertEquals(home.getString(R.string.app_name), header(R.id.navHeaderNombre));
        assertEquals(home.getString(R.string.estado_sesion_cerrada), header(R.id.navHeaderCorreo));
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void premiumFlagHidesAdBandAtStart() {
        // commit() writes synchronously, so the activity built on the next line already sees the
        // flag.
        home.getSharedPreferences(home.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit().putBoolean("galleta", true).commit();
        // A second activity is needed because the flag matters at start, and the field's activity
        // was started before the flag was written.
        Home other = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.layout_adView1).getVisibility());
    }

    @Test
    public void drawerSwitchesScreensAndOpensGeneralSettings() {
        pick(R.id.nav_puntaje);
        assertEquals(home.getString(R.string.puntaje_name), home.getSupportActionBar().getTitle().toString());
        pick(R.id.nav_asignaturas);
        assertEquals(home.getString(R.string.title_activity_asignaturas), home.getSupportActionBar().getTitle().toString());
        pick(R.id.nav_ajustes);
        // The settings item opens a dialog rather than a screen. The txtDA_Maxima field marks it
        // as the general settings dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.txtDA_Maxima));
    }

    @Test
    public void googleSignInShowsAccountInHeader() throws Exception {
        signIn("u-home-1", true);
        assertEquals("Ana u-home-1", header(R.id.navHeaderNombre));
        assertEquals("u-home-1@mail.cl", header(R.id.navHeaderCorreo));
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_login).isVisible());
        // Being signed in alone does not hide the ads; only the premium case below does.
        assertTrue(ads());
    }

    @Test
    public void failedSignInKeepsSignedOutHeader() throws Exception {
        signIn("u-home-2", false);
        assertEquals(home.getString(R.string.estado_sesion_cerrada), header(R.id.navHeaderCorreo));
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
    }

    @Test
    public void premiumAccountHidesAdsAndOpensSubscribedScreen() throws Exception {
        // Seeds a premium record under USERS/uid/PREMIUM_ACCOUNT before signing in, so it already
        // exists when Home looks up the account after login.
        FirebaseDatabase.getInstance().getReference("USERS").child("u-home-3").child("PREMIUM_ACCOUNT").push()
                .setValue(new PremiumAccountDetails("u-home-3", "u-home-3@mail.cl", "GPA.1"));
        signIn("u-home-3", true);
        assertFalse(ads());
        // Besides hiding the band, finding the record sets the same "galleta" flag that
        // premiumFlagHidesAdBandAtStart shows hiding ads at start.
        assertTrue(home.getSharedPreferences(home.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getBoolean("galleta", false));
        pick(R.id.nav_subscripcion);
        // A premium account goes to Subscrito, whereas a plain signed-in account goes to
        // Subscripcion, as the next test shows.
        assertEquals(Subscrito.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscriptionItemChecksConnectionAndAccount() throws Exception {
        pick(R.id.nav_subscripcion);
        // Signed out, the subscription item only shows the disconnected-account toast.
        assertEquals(home.getString(R.string.error_cuenta_desconectada), ShadowToast.getTextOfLatestToast());
        signIn("u-home-4", true);
        pick(R.id.nav_subscripcion);
        assertEquals(Subscripcion.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Clearing the active network makes the connectivity check report no connection.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pick(R.id.nav_subscripcion);
        assertEquals(home.getString(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity on the line above the reset already consumed the Subscripcion
        // intent, so null here means the error case started nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
