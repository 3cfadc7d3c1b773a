// Stand-in for Firebase Auth's FirebaseUser: the profile read from a Google id token.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String name;
    private final String picture;

    FirebaseUser(String uid, String email, String name, String picture) {
        this.uid = uid;
        this.email = email;
        this.name = name;
        this.picture = picture;
    }

    /**
     * Here the Google sub claim, whereas Firebase assigns its own uid.
     */
    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return name;
    }

    public Uri getPhotoUrl() {
        return picture == null ? null : Uri.parse(picture);
    }
}
