// Stand-in for Firebase Auth's FirebaseAuth: signs in from the Google id token's claims, unverified.
package com.google.firebase.auth;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/**
 * Unlike Firebase, whose servers verify the Google id token, this stub just decodes the token's
 * middle part and takes its sub, email, name and picture claims unchecked.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken == null ? new String[0] : credential.idToken.split("\\.", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("Malformed id token");
            }
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String uid = claim(claims, "sub");
            if (uid == null || uid.isEmpty()) {
                throw new IllegalArgumentException("Id token has no sub");
            }
            currentUser = new FirebaseUser(uid, claim(claims, "email"), claim(claims, "name"), claim(claims, "picture"));
            return Tasks.forResult(new AuthResult(currentUser));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String claim(JSONObject claims, String name) {
        return claims.isNull(name) ? null : claims.optString(name);
    }
}
