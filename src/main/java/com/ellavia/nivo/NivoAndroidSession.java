/*
 * Turns a private-site invitation into a browser URL for the web layer. prepare hands its work to
 * a single background thread. There it checks the requested path and picks an invitation: first
 * the one passed in, then the one cached in memory, then one decrypted from private preferences.
 * It posts the invitation and target to the server and checks the ticket that comes back. Once the
 * server accepts it, the invitation is cached, and a newly passed invitation is also encrypted
 * with an Android Keystore AES-GCM key and saved. Each failure rejects the call with a code and a
 * Turkish message for the user.
 */
package com.ellavia.nivo;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "NivoAndroidSession")
public final class NivoAndroidSession extends Plugin {
  /**
   * A null or unlisted path throws IllegalArgumentException, which the catch-all turns into
   * NIVO_SESSION_UNAVAILABLE.
   */
  private static final List<String> TARGETS = Arrays.asList(
    "/fiyat-al", "/basvurum", "/hesabim", "/yardim", "/gizlilik", "/kullanim-sartlari"
  );

  /**
   * The system property "nivo.origin" can override this. It prefixes both the POST endpoint and
   * the URL returned to the caller.
   */
  private static final String ORIGIN = System.getProperty("nivo.origin", "https://portal.example");
  private static final String MOBILE = "/api/nivo-account/mobile/";
  /**
   * Keystore alias of the AES key that encrypts the saved invitation.
   */
  private static final String KEY = "com.ellavia.nivo.private-invitation";

  /**
   * Tasks run one at a time in submission order, so activeInvitation is only read or written from
   * this one thread.
   */
  private final ExecutorService requests = Executors.newSingleThreadExecutor();
  /**
   * Last invitation the server accepted. It lasts only as long as this plugin instance.
   */
  private String activeInvitation;

  @PluginMethod
  public void prepare(final PluginCall call) {
    final String target = call.getString("path");
    final String supplied = call.getString("inviteToken");

    requests.execute(() -> {
      try {
        if (target == null || !TARGETS.contains(target)) throw new IllegalArgumentException();

        String invitation = supplied != null ? supplied : activeInvitation;
        if (invitation == null) invitation = loadInvitation();
        if (invitation == null) {
          throw new AccessError("NIVO_INVITE_REQUIRED", "İlk giriş için özel site davetini ekle.");
        }
        // Needs exactly 64 lowercase hex characters, so an uppercase or shortened invitation is
        // rejected before any network call.
        if (!invitation.matches("[a-f0-9]{64}")) {
          throw new AccessError("NIVO_INVITE_INVALID", "Özel site davetinin tamamını ekle.");
        }

        final String ticket = requestBrowserTicket(target, invitation);
        // Cached only after the server accepts it, so a rejected invitation never replaces a
        // working one.
        activeInvitation = invitation;
        boolean stored = true;
        // Only a newly passed invitation is saved. A failed save still resolves the call and is
        // reported through storedOnDevice=false.
        if (supplied != null) {
          try {
            saveInvitation(invitation);
          } catch (Exception ignored) {
            stored = false;
          }
        }

        call.resolve(new JSObject()
          .put("url", ORIGIN + MOBILE + "browser-open?id=" + ticket)
          .put("storedOnDevice", stored));
      } catch (AccessError error) {
        call.reject(error.getMessage(), error.code);
      } catch (IOException error) {
        // AccessError is not an IOException, so only transport failures land here. A too-long
        // ticket throws IllegalStateException and falls to the catch-all.
        call.reject("Android, Nivo sunucusuna ulaşamadı. İnternet bağlantını kontrol edip yeniden dene.", "NIVO_NETWORK_UNAVAILABLE");
      } catch (Exception error) {
        call.reject("Site bağlantısı şu anda açılamıyor. Biraz sonra yeniden dene.", "NIVO_SESSION_UNAVAILABLE");
      }
    });
  }

  /**
   * Posts {"token","target"} as JSON to android-entry. A 200 reply must carry the ticket as its
   * whole body.
   */
  private String requestBrowserTicket(final String target, final String invitation) throws Exception {
    final byte[] body = new JSObject().put("token", invitation).put("target", target)
      .toString().getBytes(StandardCharsets.UTF_8);
    final HttpURLConnection connection = (HttpURLConnection)
      URI.create(ORIGIN + MOBILE + "android-entry").toURL().openConnection();

    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(15_000);
    // Redirects are not followed, so a 3xx reply ends as NIVO_SESSION_UNAVAILABLE with its status
    // shown.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setFixedLengthStreamingMode(body.length);
    connection.setDoOutput(true);

    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      final int status = connection.getResponseCode();
      if (status == 401) {
        throw new AccessError("NIVO_INVITE_INVALID", "Özel site daveti doğrulanamadı. Güncel daveti kullan.");
      }
      if (status == 429) {
        throw new AccessError("NIVO_SESSION_LIMIT", "Arka arkaya çok sayıda giriş denendi. Biraz sonra yeniden dene.");
      }
      if (status != 200) {
        throw new AccessError("NIVO_SESSION_UNAVAILABLE", "Nivo oturum servisi yanıt veremedi (HTTP " + status + ").");
      }

      final String ticket = readTicket(connection.getInputStream());
      // The ticket must be exactly 43 characters from A-Z, a-z, 0-9, '_' and '-'. A shorter body
      // fails here.
      if (!ticket.matches("[A-Za-z0-9_-]{43}")) throw new IllegalStateException();
      return ticket;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Stops a body over 43 bytes. For example, a 43-byte read followed by a 1-byte read gives 44,
   * which exceeds 43 and throws.
   */
  private String readTicket(final InputStream source) throws IOException {
    try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      final byte[] buffer = new byte[43];
      int count;
      while ((count = input.read(buffer)) != -1) {
        if (output.size() + count > 43) throw new IllegalStateException();
        output.write(buffer, 0, count);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences("nivo_private_site", Context.MODE_PRIVATE);
  }

  /**
   * Returns the existing key under KEY, or creates a 256-bit AES-GCM key there on first use. The
   * store must be loaded before it is queried.
   */
  private SecretKey deviceKey() throws Exception {
    final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY)) {
      return (SecretKey) store.getKey(KEY, null);
    }

    final KeyGenerator generator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
      KEY,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return generator.generateKey();
  }

  private void saveInvitation(final String invitation) throws Exception {
    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // In encrypt mode no IV is given, so the cipher generates one. It is saved next to the
    // ciphertext because decryption needs it.
    cipher.init(Cipher.ENCRYPT_MODE, deviceKey());
    final String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
    final String token = Base64.encodeToString(
      cipher.doFinal(invitation.getBytes(StandardCharsets.UTF_8)),
      Base64.NO_WRAP
    );
    // commit writes synchronously. A false result becomes an exception, so prepare reports
    // storedOnDevice=false.
    if (!preferences().edit().putString("iv", iv).putString("token", token).commit()) {
      throw new IllegalStateException();
    }
  }

  /**
   * Returns null when nothing is saved or decryption fails for any reason, such as a changed key
   * or altered ciphertext. prepare then asks for an invitation with NIVO_INVITE_REQUIRED.
   */
  private String loadInvitation() {
    try {
      final String token = preferences().getString("token", null);
      final String iv = preferences().getString("iv", null);
      if (token == null || iv == null) return null;

      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
        Cipher.DECRYPT_MODE,
        deviceKey(),
        new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
      );
      return new String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Carries the reject code separately from the message shown to the user.
   */
  private static final class AccessError extends Exception {
    final String code;

    AccessError(final String code, final String message) {
      super(message);
      this.code = code;
    }
  }
}
