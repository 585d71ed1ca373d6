/*
 * Checks the authenticator setup from both ends. One test runs the full enrollment on screen,
 * decoding the shown QR code with ZXing and working out the TOTP code itself. Others call
 * AuthenticatorEnrollment, SetupQr and TrustedPeer directly to pin their state rules, input limits
 * and certificate check.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raldetia.portal.Portal;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AuthenticatorTest extends PhoneTest {
    @Test
    public void enrollmentRunsFromEmailStepToActive() throws Exception {
        signIn("member@agency.example");
        Host.press(app, "profile");
        Host.press(app, "Step 1 · Confirm by email");
        Host.until(() -> Host.shows(app, "Check your email to confirm this step."));
        open(Portal.lastLink("member@agency.example"));
        Host.until(() -> Host.shows(app, AuthenticatorEnrollment.LINK_TITLE));
        Bitmap qr = ((BitmapDrawable) ((ImageView) Host.find(app, "Setup QR code")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String setup = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The decoded text must be a DMA1 setup string with a base32 secret, the member's account
        // and the service, and nothing else.
        assertTrue(setup, setup.matches("DMA1:secret=[A-Z2-7]+&account=member@agency\\.example&service=Agency"));
        Host.press(app, AuthenticatorEnrollment.COPY_LABEL);
        assertEquals(setup, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // Enrollment offers only the QR code and the copy button, with no button that opens an
        // authenticator app.
        assertFalse(Host.shows(app, "Open in authenticator"));

        Host.press(app, AuthenticatorEnrollment.NEXT_LABEL);
        String code = totp(setup.replaceAll(".*secret=([A-Z2-7]+)&.*", "$1"));
        // Adding 500000 mod 1000000 always gives a different six-digit code, for example 123456
        // becomes 623456 and 700000 becomes 200000, so the first Verify must fail.
        Host.type(app, "6-digit code", String.format("%06d", (Integer.parseInt(code) + 500_000) % 1_000_000));
        Host.press(app, "Verify");
        Host.until(() -> Host.shows(app, "That code is not right. Check the time on your phone and try again."));
        assertTrue(Host.shows(app, AuthenticatorEnrollment.CODE_TITLE));
        Host.type(app, "6-digit code", code);
        Host.press(app, "Verify");
        Host.until(() -> Host.shows(app, "Your authenticator is on. Sign-in codes come from it."));
    }

    /** RFC 6238 from the setup's secret, worked out here rather than taken from the stand-in. */
    private static String totp(String base32) throws Exception {
        java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : base32.toCharArray()) {
            // Each base32 character adds 5 bits. Once 8 or more are pending, the top byte is
            // written and 8 are taken off the count. Trailing bits that never fill a byte are
            // dropped.
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((bits += 5) >= 8) key.write((buffer >> (bits -= 8)) & 255);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        // The counter is the count of 30-second steps since the epoch, written as 8 big-endian
        // bytes.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000L).array());
        // Dynamic truncation: the low 4 bits of the last byte of the 20-byte SHA-1 digest give an
        // offset from 0 to 15.
        int at = hash[19] & 15;
        // Four big-endian bytes are read at that offset with the sign bit cleared. Taking them mod
        // 1000000 and padding gives six digits, for example 1234 becomes "001234".
        return String.format("%06d", (ByteBuffer.wrap(hash, at, 4).getInt() & 0x7FFFFFFF) % 1_000_000);
    }

    @Test
    public void enrollmentStateFollowsTheAccountAndServer() {
        AuthenticatorEnrollment enrollment = new AuthenticatorEnrollment();
        // added is refused until bind has named an account and service.
        assertThrows(IllegalStateException.class, enrollment::added);
        enrollment.bind("mia@agency.example", "Agency");
        enrollment.added();
        // Binding the same account and service again keeps the code step visible, while a
        // different service hides it.
        enrollment.bind("mia@agency.example", "Agency");
        assertTrue(enrollment.codeVisible());
        enrollment.bind("mia@agency.example", "Other");
        assertFalse(enrollment.codeVisible());
        enrollment.added();
        // back returns from the code step, so the code is hidden again.
        enrollment.back();
        assertFalse(enrollment.codeVisible());
        enrollment.clear();
        assertThrows(IllegalStateException.class, enrollment::added);
        // Of these cases, only the first argument 2 with true counts as ready. 1 with true and 3
        // with false are both refused.
        assertTrue(AuthenticatorEnrollment.serverReady(2, true));
        assertFalse(AuthenticatorEnrollment.serverReady(1, true));
        assertFalse(AuthenticatorEnrollment.serverReady(3, false));
    }

    @Test
    public void setupQrTakesOnlySetupTextAndKeepsAQuietZone() throws Exception {
        // A DMAP1 text is accepted at the asked width of 200, and the corner pixel stays light as
        // the quiet zone.
        BitMatrix matrix = SetupQr.encode("DMAP1:secret=ABC", 200);
        assertEquals(200, matrix.getWidth());
        assertFalse(matrix.get(0, 0));
        // The longest accepted text is 2400 characters, and its matrix may come out wider than the
        // 100 asked.
        assertTrue(SetupQr.encode("DMA1:" + "A".repeat(2395), 100).getWidth() >= 100);
        // Null, a URI in another scheme, and one character over the limit are all rejected.
        for (String bad : new String[]{null, "otpauth://totp/x", "DMA1:" + "A".repeat(2396)})
            assertThrows(IllegalArgumentException.class, () -> SetupQr.encode(bad, 200));
    }

    @Test
    public void trustedPeerRefusesOtherPackagesAndCertificates() {
        PackageInfo peer = new PackageInfo();
        peer.packageName = TrustedPeer.PACKAGE;
        Signature other = new Signature(new byte[]{1, 2, 3, 4});
        // The foreign certificate is set on both signatures and signingInfo, so either way of
        // reading the signer sees the same bytes.
        peer.signatures = new Signature[]{other};
        peer.signingInfo = new SigningInfo();
        shadowOf(peer.signingInfo).setSignatures(new Signature[]{other});
        shadowOf(app().getPackageManager()).installPackage(peer);
        assertFalse(TrustedPeer.isTrusted(app(), TrustedPeer.PACKAGE));
        // This package name is not installed, so the check must fail for it as well.
        assertFalse(TrustedPeer.isTrusted(app(), "com.example.authenticator"));
        assertFalse(TrustedPeer.matchesCertificate(new byte[]{1, 2, 3, 4}));
        assertFalse(TrustedPeer.matchesCertificate(null));
        // The pinned digest is 32 bytes, the SHA-256 length, and its first byte is fixed here so a
        // swapped pin is caught.
        assertEquals(32, TrustedPeer.expectedDigest().length);
        assertEquals((byte) 0x08, TrustedPeer.expectedDigest()[0]);
    }

    /**
     * Robolectric's application, whose package manager shadow receives the installed peer.
     */
    private static android.app.Application app() { return org.robolectric.RuntimeEnvironment.getApplication(); }
}
