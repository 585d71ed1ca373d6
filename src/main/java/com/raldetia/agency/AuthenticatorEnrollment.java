/*
 * Tracks whether the user confirmed adding an account to an authenticator, and clears that
 * confirmation whenever the bound account or service changes. bind must run before added, which
 * throws while no identity is bound. codeVisible reports the confirmation, and serverReady needs
 * revision 2 or higher plus verification.
 */
package com.raldetia.agency;

final class AuthenticatorEnrollment {
    static final String REVISION = "QR2";
    static final int SERVER_REVISION = 2;
    static final String LINK_TITLE = "Step 2 · Add your account";
    static final String COPY_LABEL = "Copy setup";
    static final String NEXT_LABEL = "I added the account · continue";
    static final String CODE_TITLE = "Step 2 · Verify your new account";
    private String identity = "";
    private boolean added;

    void bind(String account, String serviceName) {
        // A newline joins account and service into one comparison key, so binding the same pair
        // again keeps the added flag.
        String nextIdentity = account + '\n' + serviceName;
        if (!nextIdentity.equals(identity)) {
            identity = nextIdentity;
            added = false;
        }
    }

    void added() {
        if (identity.isEmpty()) throw new IllegalStateException();
        added = true;
    }

    void back() { added = false; }
    boolean codeVisible() { return added; }

    void clear() {
        identity = "";
        added = false;
    }

    static boolean serverReady(int revision, boolean verified) {
        return revision >= SERVER_REVISION && verified;
    }
}
