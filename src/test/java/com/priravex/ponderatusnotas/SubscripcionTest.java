/*
 * Checks the subscription activity for signed-in and signed-out users, and its purchase callbacks.
 * start signs a user into Firebase with a placeholder Google token when a uid is given, builds the
 * activity, and runs the main looper for 300 ms. A completed purchase is expected to show a
 * success toast, finish the activity, and leave a record that a later Home uses to hide its ads.
 * signOut after each test clears the shared Firebase user.
 */
package com.priravex.ponderatusnotas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SubscripcionTest {

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private Subscripcion start(String uid) throws Exception {
        // A null uid skips sign-in, so the activity starts with no current user.
        if (uid != null) {
            String claims = new JSONObject().put("sub", uid).put("email", uid + "@mail.cl").put("name", "Ana").toString();
            // The task that signInWithCredential returns is not awaited here; the activity is
            // built right after it.
            FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                    "h." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".s", null));
        }
        Subscripcion s = Robolectric.buildActivity(Subscripcion.class).setup().get();
        // idleFor moves the clock forward as well as running queued work, so callbacks delayed by
        // up to 300 ms also run before the test checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return s;
    }

    @Test
    public void signedInShowsPlanWithoutPrice() throws Exception {
        Subscripcion s = start("u-sub-1");
        assertFalse(s.isFinishing());
        // The button text equals the plain plan string, so no price has been added to it.
        assertEquals(s.getString(R.string.subscripcion_unano), ((Button) s.findViewById(R.id.btnSubscripcionUA)).getText().toString());
    }

    @Test
    public void signedOutFinishesAtStart() throws Exception {
        assertTrue(start(null).isFinishing());
    }

    @Test
    public void purchaseMakesAccountPremium() throws Exception {
        Subscripcion s = start("u-sub-2");
        // Purchase JSON in the shape PurchaseInfo reads: order, package, product, time, state 0
        // and token.
        String json = new JSONObject().put("orderId", "GPA.7").put("packageName", s.getPackageName())
                .put("productId", "version.pro").put("purchaseTime", 1700000000000L)
                .put("purchaseState", 0).put("purchaseToken", "tok").toString();
        // Calls the billing callback directly, as the billing library would after a purchase.
        s.onProductPurchased("version.pro", new TransactionDetails(new PurchaseInfo(json, "sig")));
        assertEquals(s.getString(R.string.transaccion_exito), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        // A new Home started after the purchase finds the premium record for u-sub-2 and keeps its
        // ad band GONE.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.layout_adView1).getVisibility());
    }

    @Test
    public void purchaseWithoutDetailsShowsError() throws Exception {
        Subscripcion s = start("u-sub-3");
        s.onProductPurchased("version.pro", null);
        assertEquals(s.getString(R.string.transaccion_error_detalles), ShadowToast.getTextOfLatestToast());
        // With no details the activity stays open after the error toast.
        assertFalse(s.isFinishing());
    }

    @Test
    public void buttonWithoutConnectionShowsError() throws Exception {
        Subscripcion s = start("u-sub-4");
        // With no active network, pressing the plan button shows error_conexion.
        shadowOf((ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        s.findViewById(R.id.btnSubscripcionUA).performClick();
        assertEquals(s.getString(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
    }
}
